/*
 * Upgrades an existing schema one step at a time from its stored version. Each block adds one
 * field and raises the local version, so the next block also runs. A version-0 database gets all
 * three fields in order, while a version-2 database gets only timesAppOpened.
 */
package com.zentetro.android.realm

import io.realm.DynamicRealm

class RealmMigration: io.realm.RealmMigration {

    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        var version: Long = oldVersion
        val schema = realm?.schema
        val messageSchema = schema?.get("Message")
        val settingsSchema = schema?.get("ScheduledSettings")

        if (version == 0L) {
            messageSchema!!.addField("didCopy", Boolean::class.java)
            version++
        }

        if (version == 1L) {
            settingsSchema?.addField("didShowRemovedSubscriptionDialog", Boolean::class.java)
            version++
        }

        if (version == 2L) {
            settingsSchema?.addField("timesAppOpened", Int::class.java)
            version++
        }

    }

}
