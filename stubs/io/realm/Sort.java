package io.realm;

/**
 * Stand-in for Realm's sort order (Realm is not served for the JVM).
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
