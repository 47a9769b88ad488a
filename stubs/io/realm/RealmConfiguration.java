package io.realm;

import java.io.File;

/**
 * Stand-in for Realm's configuration (Realm is not served for the JVM): the Realm file in the
 * files dir of the context given to Realm.init, its schema version and its migration.
 */
public class RealmConfiguration {
    private final File file;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(File file, long schemaVersion, RealmMigration migration) {
        this.file = file;
        this.schemaVersion = schemaVersion;
        this.migration = migration;
    }

    File getFile() {
        return file;
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    public static class Builder {
        private long schemaVersion;
        private RealmMigration migration;

        public Builder schemaVersion(long schemaVersion) {
            // A negative version is stored unchecked here, whereas Realm's builder throws
            // IllegalArgumentException for it.
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            // Null is accepted here, unlike Realm, which throws IllegalArgumentException.
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(Realm.getApplicationContext().getFilesDir(), "default.realm"),
                    schemaVersion, migration);
        }
    }
}
