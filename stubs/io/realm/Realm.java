package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm, the object database, which is not served for the JVM. It really stores: each
 * Realm file is a file in the app's files dir holding the Java serialization of its objects,
 * written on every commit and read on the first open. All instances on one file share one store.
 */
public class Realm {
    private static final Map<String, Store> STORES = new HashMap<>();
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return applicationContext;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return getInstance(defaultConfiguration);
    }

    /**
     * Each call makes a new handle with its own closed flag, while Realm hands a thread back its
     * cached, reference-counted instance.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        String path = configuration.getFile().getAbsolutePath();
        Store store = STORES.get(path);
        if (store == null) {
            store = new Store(configuration);
            STORES.put(path, store);
        }
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * Write transactions of all threads take turns, as in Realm.
     */
    public void beginTransaction() {
        store.writeLock.lock();
    }

    public void commitTransaction() {
        try {
            store.commit();
        } finally {
            store.writeLock.unlock();
        }
    }

    /**
     * Stores the object itself and hands it back. An object whose primary key is taken is refused.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        // Unlike Realm, nothing checks that a write transaction is open, and no managed copy is
        // made.
        if (store.findByKey(object) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyOf(object));
        }
        store.add(object);
        return object;
    }

    /**
     * Stores the object, replacing the one with the same primary key.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        RealmObject existing = store.findByKey(object);
        if (existing != object) {
            if (existing != null) {
                store.remove(existing);
            }
            store.add(object);
        }
        return object;
    }

    /**
     * Writes a copy of the whole Realm file to the destination.
     */
    public void writeCopyTo(File destination) {
        store.write(destination);
    }

    public void close() {
        // Only marks this handle: where and writes still work through it, unlike Realm, which
        // throws on a closed instance.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    static Object primaryKeyOf(RealmObject object) {
        for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    return RealmQuery.read(field, object);
                }
            }
        }
        return null;
    }

    /**
     * The objects of one Realm file, its version (bumped by each commit) and the live results
     * whose listeners hear of commits.
     */
    static final class Store {
        final ReentrantLock writeLock = new ReentrantLock();
        private final File file;
        private final long schemaVersion;
        private final List<RealmObject> objects = new ArrayList<>();
        private final List<WeakReference<RealmResults<?>>> listened = new ArrayList<>();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private volatile int version;

        @SuppressWarnings("unchecked")
        Store(RealmConfiguration configuration) {
            file = configuration.getFile();
            schemaVersion = configuration.getSchemaVersion();
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    long storedVersion = in.readLong();
                    objects.addAll((List<RealmObject>) in.readObject());
                    // A file whose stored version is above the configured one loads as it is,
                    // while Realm refuses such a file.
                    if (storedVersion < schemaVersion && configuration.getMigration() != null) {
                        configuration.getMigration().migrate(new DynamicRealm(), storedVersion, schemaVersion);
                    }
                } catch (IOException | ClassNotFoundException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
                for (RealmObject object : objects) {
                    object.store = this;
                }
            }
        }

        int getVersion() {
            return version;
        }

        synchronized List<RealmObject> snapshot() {
            return new ArrayList<>(objects);
        }

        synchronized void add(RealmObject object) {
            object.store = this;
            objects.add(object);
        }

        synchronized void remove(RealmObject object) {
            objects.remove(object);
            object.store = null;
        }

        synchronized RealmObject findByKey(RealmObject object) {
            Object key = primaryKeyOf(object);
            for (RealmObject stored : objects) {
                if (stored.getClass() == object.getClass() && key != null && Objects.equals(key, primaryKeyOf(stored))) {
                    return stored;
                }
            }
            return null;
        }

        synchronized void listen(RealmResults<?> results) {
            listened.add(new WeakReference<RealmResults<?>>(results));
        }

        /**
         * Saves the file, then tells the listeners on the main looper.
         */
        void commit() {
            version++;
            write(file);
            // Listeners always hear on the main looper, whatever thread made their results, while
            // Realm notifies each one on its own thread's looper.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<RealmResults<?>> alive = new ArrayList<>();
                    synchronized (Store.this) {
                        for (Iterator<WeakReference<RealmResults<?>>> it = listened.iterator(); it.hasNext(); ) {
                            RealmResults<?> results = it.next().get();
                            if (results == null) {
                                it.remove();
                            } else {
                                alive.add(results);
                            }
                        }
                    }
                    for (RealmResults<?> results : alive) {
                        results.notifyListeners();
                    }
                }
            });
        }

        synchronized void write(File destination) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(destination))) {
                out.writeLong(schemaVersion);
                out.writeObject(new ArrayList<>(objects));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + destination, e);
            }
        }
    }
}
