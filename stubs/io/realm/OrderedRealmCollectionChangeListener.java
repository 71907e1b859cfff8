// Stand-in for io.realm.OrderedRealmCollectionChangeListener (Realm database): called on the main
// thread after a commit changed the store.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
