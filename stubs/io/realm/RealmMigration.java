package io.realm;

/**
 * Stand-in for Realm's migration hook (Realm is not served for the JVM). Called when a Realm file
 * written with an older schema version is opened with a newer one.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
