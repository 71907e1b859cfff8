// Stand-in for io.realm.RealmObject (Realm database): the base of stored model classes. An instance
// returned by a query is the stored ("managed") one itself.
package io.realm;

public abstract class RealmObject {
    // transient: not a stored field, and left out by Gson.
    transient boolean managed;

    public Realm getRealm() {
        return Realm.getDefaultInstance();
    }

    public final boolean isManaged() {
        return managed;
    }

    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
