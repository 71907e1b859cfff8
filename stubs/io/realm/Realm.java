// Stand-in for io.realm.Realm (Realm database): the object store itself. One store serves the whole
// process and all threads; it is kept in memory and written as JSON (default.realm.json in the app's
// files folder) at the end of each outermost write transaction. Objects are read and written through
// their fields by reflection, never through getters or setters. getDefaultInstance always hands out that
// one store, so close() has nothing to release.
package io.realm;

import android.content.Context;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {
    private static final Realm INSTANCE = new Realm();
    private static final ReentrantLock WRITE = new ReentrantLock();
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    // The store; every access holds the Realm.class monitor.
    private static File file;
    private static long version;
    private static RealmConfiguration config;
    private static String written;
    // Tables read from the file and not yet turned into objects, by class simple name: field -> value maps.
    static final Map<String, List<Map<String, Object>>> raw = new LinkedHashMap<>();
    private static final Map<String, List<RealmObject>> tables = new LinkedHashMap<>();
    private static final List<WeakReference<RealmResults<?>>> results = new ArrayList<>();

    private Realm() {
    }

    /**
     * Only loads the file. The configuration stays unset, unlike the library's init, which
     * installs a default configuration. commit reads config.schemaVersion while no file exists
     * yet, so setDefaultConfiguration must come before the first write.
     */
    public static void init(Context context) {
        load(new File(context.getFilesDir(), "default.realm.json"));
    }

    @SuppressWarnings("unchecked")
    static synchronized void load(File storeFile) {
        file = storeFile;
        version = 0;
        written = null;
        raw.clear();
        tables.clear();
        results.clear();
        if (file.exists()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                Map<String, Object> root = GSON.fromJson(in, Map.class);
                version = ((Number) root.get("version")).longValue();
                raw.putAll((Map<String, List<Map<String, Object>>>) root.get("tables"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        config = configuration;
    }

    public static Realm getDefaultInstance() {
        return INSTANCE;
    }

    public static void migrateRealm(RealmConfiguration configuration) throws FileNotFoundException {
        synchronized (Realm.class) {
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            if (version < configuration.schemaVersion) {
                configuration.migration.migrate(new DynamicRealm(), version, configuration.schemaVersion);
                version = configuration.schemaVersion;
                write(json());
            }
        }
    }

    @Override
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * Nesting is allowed, and only the outermost commit writes. The library throws
     * IllegalStateException when beginTransaction is called inside a write transaction.
     */
    public void beginTransaction() {
        WRITE.lock();
    }

    public void commitTransaction() {
        try {
            if (WRITE.getHoldCount() == 1) {
                commit();
            }
        } finally {
            WRITE.unlock();
        }
    }

    /**
     * Stores a deep copy of the object. A stored object of its class with the same primary key takes
     * the copy's field values in place; an object that is itself stored is already saved by the commit.
     */
    public void insertOrUpdate(RealmObject object) {
        // No write transaction is required here. The library throws IllegalStateException when
        // insertOrUpdate is called outside one.
        synchronized (Realm.class) {
            List<RealmObject> table = table(object.getClass());
            Field key = null;
            for (Field f : fields(object.getClass())) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    key = f;
                }
            }
            for (RealmObject stored : table) {
                if (stored == object) {
                    return;
                }
            }
            RealmObject copy = (RealmObject) copy(object);
            for (RealmObject stored : table) {
                if (key != null && Objects.equals(get(key, stored), get(key, copy))) {
                    for (Field f : fields(object.getClass())) {
                        set(f, stored, get(f, copy));
                    }
                    return;
                }
            }
            copy.managed = true;
            table.add(copy);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        // Any object is copied here, including one that was never stored. The library's
        // copyFromRealm throws IllegalArgumentException for unmanaged objects.
        synchronized (Realm.class) {
            return (E) copy(object);
        }
    }

    // Writes the store and refreshes the live results when the stored data changed.
    private static synchronized void commit() {
        if (!file.exists()) {
            version = config.schemaVersion;
        }
        String json = json();
        // A commit that leaves the JSON unchanged neither writes the file nor refreshes any live
        // results.
        if (json.equals(written)) {
            return;
        }
        write(json);
        for (Iterator<WeakReference<RealmResults<?>>> it = results.iterator(); it.hasNext(); ) {
            RealmResults<?> r = it.next().get();
            if (r == null) {
                it.remove();
            } else {
                r.refresh();
            }
        }
    }

    private static String json() {
        Map<String, Object> all = new TreeMap<>(raw);
        for (Map.Entry<String, List<RealmObject>> table : tables.entrySet()) {
            all.put(table.getKey(), toJson(table.getValue()));
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("version", version);
        root.put("tables", all);
        return GSON.toJson(root);
    }

    private static void write(String json) {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        written = json;
    }

    // The stored objects of a class, made from the file's maps on first use.
    static synchronized List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz.getSimpleName());
        if (table == null) {
            table = new ArrayList<>();
            List<Map<String, Object>> maps = raw.remove(clazz.getSimpleName());
            if (maps != null) {
                for (Map<String, Object> map : maps) {
                    RealmObject object = (RealmObject) fromJson(clazz, map);
                    object.managed = true;
                    table.add(object);
                }
            }
            tables.put(clazz.getSimpleName(), table);
        }
        return table;
    }

    static synchronized void delete(RealmObject object) {
        table(object.getClass()).removeIf(stored -> stored == object);
        object.managed = false;
    }

    static synchronized <E> RealmResults<E> register(RealmResults<E> live) {
        results.add(new WeakReference<>(live));
        return live;
    }

    static Object value(Object object, String name) {
        for (Field f : fields(object.getClass())) {
            if (f.getName().equals(name)) {
                return get(f, object);
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getSimpleName());
    }

    // Stored fields: not static, transient, synthetic or @Ignore, declared below RealmObject.
    private static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> list = new ArrayList<>();
            for (Class<?> k = c; k != RealmObject.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()
                            && !f.isAnnotationPresent(Ignore.class)) {
                        f.setAccessible(true);
                        list.add(f);
                    }
                }
            }
            return list;
        });
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject create(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // A deep, unmanaged copy: objects, lists and dates are new.
    private static Object copy(Object value) {
        if (value instanceof RealmObject) {
            RealmObject copy = create(value.getClass());
            for (Field f : fields(value.getClass())) {
                set(f, copy, copy(get(f, value)));
            }
            return copy;
        }
        if (value instanceof RealmList) {
            RealmList<Object> copy = new RealmList<>();
            for (Object element : (List<?>) value) {
                copy.add(copy(element));
            }
            return copy;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    // Objects become field -> value maps, lists become lists, dates epoch milliseconds.
    private static Object toJson(Object value) {
        if (value instanceof RealmObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Field f : fields(value.getClass())) {
                map.put(f.getName(), toJson(get(f, value)));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(toJson(element));
            }
            return list;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    // The reverse of toJson for a field's type; fields missing from a map keep the constructor's value.
    private static Object fromJson(Type type, Object value) {
        Class<?> clazz = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (value == null) {
            return null;
        }
        if (clazz == int.class || clazz == Integer.class) {
            return ((Number) value).intValue();
        }
        if (clazz == long.class || clazz == Long.class) {
            return ((Number) value).longValue();
        }
        if (clazz == Date.class) {
            return new Date(((Number) value).longValue());
        }
        if (clazz == RealmList.class) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            RealmList<Object> list = new RealmList<>();
            for (Object o : (List<?>) value) {
                list.add(fromJson(element, o));
            }
            return list;
        }
        if (RealmObject.class.isAssignableFrom(clazz)) {
            RealmObject object = create(clazz);
            Map<?, ?> map = (Map<?, ?>) value;
            for (Field f : fields(clazz)) {
                Object v = fromJson(f.getGenericType(), map.get(f.getName()));
                if (map.containsKey(f.getName()) && (v != null || !f.getType().isPrimitive())) {
                    set(f, object, v);
                }
            }
            return object;
        }
        return value;
    }
}
