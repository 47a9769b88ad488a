package com.bignerdranch.expandablerecyclerview.Model;

import java.util.List;

/**
 * Stand-in for the parent row type of the expandable RecyclerView library, whose versions that
 * hold this type are not served: a parent row and the child rows it expands to.
 */
public interface ParentObject {
    List<Object> getChildObjectList();

    void setChildObjectList(List<Object> list);
}
