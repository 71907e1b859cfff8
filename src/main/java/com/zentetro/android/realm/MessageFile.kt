/*
 * Stores one attachment of a message in Realm: a file path and a numeric type code.
 */
package com.zentetro.android.realm

import io.realm.RealmObject

open class MessageFile(path: String? = null, type: Int? = null) : RealmObject() {
    var type: Int? = null
    var path: String? = null

    init {
        this.path = path
        this.type = type
    }
}
