package io.realm;

import java.io.Serializable;

/**
 * Stand-in for Realm's base class of stored objects (Realm is not served for the JVM). A stored
 * object is the very instance that the store holds, so changes to it are kept at the next commit.
 */
public abstract class RealmObject implements Serializable {
    transient Realm.Store store;

    /**
     * Removes this object from its Realm; only stored objects can be removed.
     */
    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("This object is not stored in a Realm");
        }
        store.remove(this);
    }
}
