/*
 * Sets up process-wide services once the application starts. It stores the application context for
 * code that has no Context of its own, then starts crash reporting. It makes a Realm configuration
 * at schema version 3 the default and migrates any existing database file. Finally it starts
 * Intercom with an unidentified user.
 */
package com.zentetro.android

import android.content.Context
import android.support.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.zentetro.android.realm.RealmMigration
import io.fabric.sdk.android.Fabric
import io.intercom.android.sdk.Intercom
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.FileNotFoundException

class ScheduledApplication : MultiDexApplication() {

    companion object {
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        ScheduledApplication.appContext = this

        Fabric.with(this, Crashlytics())
        Realm.init(this)
        // Version 3 matches RealmMigration, whose steps raise a version-0 database through 1 and 2
        // to 3.
        val config = RealmConfiguration.Builder()
                .schemaVersion(3)
                .migration(RealmMigration())
                .build()

        Realm.setDefaultConfiguration(config)

        try {
            Realm.migrateRealm(config)
        } catch (e: FileNotFoundException) {
            // No realm file yet, so there is nothing to migrate
        }

        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID")
        Intercom.client().registerUnidentifiedUser()

    }
}
