// Stand-in for io.realm.RealmList (Realm database): a list field of a model; its objects are stored
// inside their owner.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
