// Stand-in for io.realm.RealmResults (Realm database): the live result of a query. After each commit
// that changes the store it runs its query again and posts its change listeners to the main thread.
package io.realm;

import android.os.Handler;
import android.os.Looper;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    // Replaced, never changed, so an iteration keeps the list it started with.
    private volatile List<E> items;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
        items = query.run();
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    public void deleteAllFromRealm() {
        for (E object : items) {
            ((RealmObject) object).deleteFromRealm();
        }
        items = query.run();
    }

    void refresh() {
        items = query.run();
        if (!listeners.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : listeners) {
                    listener.onChange(this, new OrderedCollectionChangeSet());
                }
            });
        }
    }
}
