// Stand-in for io.realm.OrderedCollectionChangeSet (Realm database): passed to change listeners; the
// app reads nothing from it.
package io.realm;

public class OrderedCollectionChangeSet {
    OrderedCollectionChangeSet() {
    }
}
