// Stand-in for io.realm.RealmObjectSchema (Realm database): one stored class during a migration.
package io.realm;

import java.util.List;
import java.util.Map;

public class RealmObjectSchema {
    private final List<Map<String, Object>> objects;

    RealmObjectSchema(List<Map<String, Object>> objects) {
        this.objects = objects;
    }

    /** Gives every stored object of the class the field, set to false, 0 or null by its type. */
    public RealmObjectSchema addField(String name, Class<?> type) {
        Object value = type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? (Object) 0L : null;
        synchronized (Realm.class) {
            for (Map<String, Object> object : objects) {
                object.put(name, value);
            }
        }
        return this;
    }
}
