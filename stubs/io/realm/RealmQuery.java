package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for Realm's query builder (Realm is not served for the JVM). Conditions name fields of
 * the stored class, read through reflection; an unknown field name throws
 * IllegalArgumentException, as Realm does. Conditions are joined by "and"; or() starts another
 * alternative of the current group.
 */
public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean test(Object object);
    }

    /**
     * Matches when all conditions of any one of its alternatives match.
     */
    private static final class Group implements Condition {
        final List<List<Condition>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<Condition>());
        }

        void add(Condition condition) {
            alternatives.get(alternatives.size() - 1).add(condition);
        }

        @Override
        public boolean test(Object object) {
            for (List<Condition> conditions : alternatives) {
                boolean all = true;
                for (Condition condition : conditions) {
                    all &= condition.test(object);
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Realm.Store store;
    private final Class<E> clazz;
    private final Group root = new Group();
    private final Deque<Group> open = new ArrayDeque<>();

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        open.push(root);
    }

    /**
     * A value whose type does not match the field gives no match here, whereas Realm throws
     * IllegalArgumentException for the mismatch.
     */
    public RealmQuery<E> equalTo(String fieldName, final Object value) {
        final Field field = field(fieldName);
        open.peek().add(new Condition() {
            @Override
            public boolean test(Object object) {
                return same(read(field, object), value);
            }
        });
        return this;
    }

    /**
     * On a primitive field this never matches, since the value read is boxed; Realm instead throws
     * IllegalArgumentException for a field that is not nullable.
     */
    public RealmQuery<E> isNull(String fieldName) {
        final Field field = field(fieldName);
        open.peek().add(new Condition() {
            @Override
            public boolean test(Object object) {
                return read(field, object) == null;
            }
        });
        return this;
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        final Field field = field(fieldName);
        open.peek().add(new Condition() {
            @Override
            public boolean test(Object object) {
                return read(field, object) != null;
            }
        });
        return this;
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        open.peek().add(group);
        open.push(group);
        return this;
    }

    public RealmQuery<E> or() {
        open.peek().alternatives.add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (open.size() == 1) {
            throw new IllegalStateException("endGroup() without beginGroup()");
        }
        open.pop();
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<>(this, field(fieldName), sortOrder);
    }

    public E findFirst() {
        List<E> found = run(null, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public Number max(String fieldName) {
        Field field = field(fieldName);
        Number max = null;
        for (E object : run(null, null)) {
            // A field that is not numeric fails here with ClassCastException, whereas Realm throws
            // IllegalArgumentException.
            Number value = (Number) read(field, object);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        return max;
    }

    public long count() {
        return run(null, null).size();
    }

    Realm.Store getStore() {
        return store;
    }

    /**
     * The stored objects of the class that match, in store order or sorted (nulls first when
     * ascending).
     */
    List<E> run(final Field sortField, Sort sortOrder) {
        List<E> found = new ArrayList<>();
        for (RealmObject object : store.snapshot()) {
            if (clazz.isInstance(object) && root.test(object)) {
                found.add(clazz.cast(object));
            }
        }
        if (sortField != null) {
            Comparator<E> comparator = new Comparator<E>() {
                @SuppressWarnings({"unchecked", "rawtypes"})
                @Override
                public int compare(E a, E b) {
                    Comparable x = (Comparable) read(sortField, a);
                    Comparable y = (Comparable) read(sortField, b);
                    if (x == null || y == null) {
                        return x == y ? 0 : (x == null ? -1 : 1);
                    }
                    return x.compareTo(y);
                }
            };
            Collections.sort(found, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(comparator) : comparator);
        }
        return found;
    }

    private Field field(String fieldName) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + clazz.getSimpleName());
    }

    static Object read(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean same(Object stored, Object value) {
        if (stored instanceof Number && value instanceof Number) {
            return ((Number) stored).doubleValue() == ((Number) value).doubleValue();
        }
        return stored == null ? value == null : stored.equals(value);
    }
}
