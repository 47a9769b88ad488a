/*
 * Holds one replaceable OnBaseAction; getAction returns null until setAction runs.
 */
package com.quaratia.film.fuji.camera.utils;

public class ChangeableAction {
    OnBaseAction action;

    public void setAction(OnBaseAction action) {
        this.action = action;
    }

    public OnBaseAction getAction() {
        return action;
    }
}
