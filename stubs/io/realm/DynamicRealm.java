// Stand-in for io.realm.DynamicRealm (Realm database): the store as seen by a migration, by class name.
package io.realm;

public class DynamicRealm {
    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return new RealmSchema();
    }
}
