package io.realm;

/**
 * Stand-in for Realm's change listener (Realm is not served for the JVM). Told on the main looper
 * after a commit.
 */
public interface RealmChangeListener<T> {
    void onChange(T element);
}
