/*
 * Realm calls migrate when the stored schema version is older than the configured one. The empty
 * body leaves the data unchanged for every pair of versions.
 */
package com.quaratia.film.fuji.camera.utils;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

/**
 * Runs when the database was written with an older schema version than RealmDB's. The object
 * store keeps whole Java objects whose classes carry their own fields, so there is no schema to
 * change and nothing to move.
 */
public class RealmMigrationClass implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    }
}
