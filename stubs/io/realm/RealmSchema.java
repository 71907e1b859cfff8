// Stand-in for io.realm.RealmSchema (Realm database): the stored classes of the file being migrated.
package io.realm;

import java.util.List;
import java.util.Map;

public class RealmSchema {
    RealmSchema() {
    }

    /** The schema of a class the file holds a table for (even an empty one), else null. */
    public RealmObjectSchema get(String className) {
        synchronized (Realm.class) {
            List<Map<String, Object>> objects = Realm.raw.get(className);
            return objects == null ? null : new RealmObjectSchema(objects);
        }
    }
}
