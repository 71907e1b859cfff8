/*
 * A Realm-stored record that holds only an integer id, zero by default.
 */
package com.zentetro.android.realm

import io.realm.RealmObject

@Suppress("PropertyName")
open class ServiceSetting(id: Int = 0) : RealmObject() {

    var id: Int = id

}
