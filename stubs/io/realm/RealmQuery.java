// Stand-in for io.realm.RealmQuery (Realm database): equality conditions on the stored objects of a class.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private String sortField;
    private Sort sortOrder;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /**
     * The field name is not checked here, unlike Realm, whose equalTo throws
     * IllegalArgumentException for a field the class lacks.
     */
    public RealmQuery<E> equalTo(String field, Boolean value) {
        fields.add(field);
        values.add(value);
        return this;
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        fields.add(field);
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        return Realm.register(new RealmResults<>(this));
    }

    public RealmResults<E> findAllSorted(String field) {
        return findAllSorted(field, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String field, Sort order) {
        sortField = field;
        sortOrder = order;
        return findAll();
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    /** The largest non-null value of the field among the matching objects, or null. */
    public Number max(String field) {
        Object max = null;
        for (E object : run()) {
            Object value = Realm.value(object, field);
            if (value != null && compare(value, max) > 0) {
                max = value;
            }
        }
        return (Number) max;
    }

    // The matching stored objects, in insertion order unless sorted.
    List<E> run() {
        // No thread check here, unlike Realm, which throws IllegalStateException when a query runs
        // on a thread other than its Realm's.
        synchronized (Realm.class) {
            List<E> found = new ArrayList<>();
            for (RealmObject object : Realm.table(clazz)) {
                boolean matches = true;
                for (int i = 0; i < fields.size(); i++) {
                    matches &= Objects.equals(Realm.value(object, fields.get(i)), values.get(i));
                }
                if (matches) {
                    found.add(clazz.cast(object));
                }
            }
            if (sortField != null) {
                found.sort((a, b) -> {
                    int c = compare(Realm.value(a, sortField), Realm.value(b, sortField));
                    return sortOrder == Sort.DESCENDING ? -c : c;
                });
            }
            return found;
        }
    }

    // null first
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
