/*
 * Checks the schema migration. It writes an older store as JSON, runs application onCreate again
 * and reads the file back. The stored version is expected to be 3 afterwards. Fields added after
 * the written version get their defaults, and values the old store already had are kept. After the
 * migration the main list is expected to still show the message, and the removed-subscription
 * dialog is expected once.
 */
package com.zentetro.android

import android.support.v7.widget.RecyclerView
import com.zentetro.android.realm.ScheduledSettings
import com.zentetro.android.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import java.io.File

class MigrationTest : AppTest() {
    /** Writes a store of [version] and starts the app again; returns the stored message and settings. */
    private fun start(version: Int, message: String, settings: String): List<JSONObject> {
        // The test relies on the store being kept in this JSON file, which it both writes and
        // reads back.
        val file = File(app.filesDir, "default.realm.json")
        // The message and settings strings are spliced into the single message record and the
        // single settings record, so each must start with a comma or be empty; the date is one day
        // ahead, so the message stays upcoming.
        file.writeText("""{"version":$version,"tables":{"Message":[{"id":0,"message":"Hi","date":${System.currentTimeMillis() + 86_400_000},
            "recipients":[{"contactId":1,"displayName":"Ann","active":"+15550000"}]$message}],
            "ScheduledSettings":[{"id":1,"didFinishOnboarding":true$settings}]}}""")
        (app as ScheduledApplication).onCreate()
        val stored = JSONObject(file.readText())
        // Every start version ends at version 3.
        assertEquals(3, stored.getInt("version"))
        val tables = stored.getJSONObject("tables")
        return listOf("Message", "ScheduledSettings").map { tables.getJSONArray(it).getJSONObject(0) }
    }

    @Test
    fun storeOfSchemaZeroMigratesAndStaysListed() {
        // Schema 0 has none of the later fields, so all of them get defaults.
        val (message, settings) = start(0, "", "")
        assertEquals(false, message.getBoolean("didCopy"))
        assertEquals(false, settings.getBoolean("didShowRemovedSubscriptionDialog"))
        assertEquals(0, settings.getInt("timesAppOpened"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(1, main.findViewById<RecyclerView>(R.id.itemRecyclerView).adapter!!.itemCount)
        // Onboarding is finished and the flag defaulted to false, so the dialog shows once and the
        // flag is then stored.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(true, ScheduledSettings.getSettings().getDidShowRemovedSubscriptionDialog())
    }

    @Test
    fun schemasOneAndTwoGainOnlyTheirLaterFields() {
        // Schema 1 already has didCopy, so its true value survives; the settings fields come from
        // later schemas and get defaults.
        val (message, settings) = start(1, ""","didCopy":true""", "")
        assertEquals(true, message.getBoolean("didCopy"))
        assertEquals(false, settings.getBoolean("didShowRemovedSubscriptionDialog"))
        assertEquals(0, settings.getInt("timesAppOpened"))
        // Schema 2 already has the dialog flag, so only timesAppOpened is added.
        val (_, settings2) = start(2, "", ""","didShowRemovedSubscriptionDialog":true""")
        assertEquals(true, settings2.getBoolean("didShowRemovedSubscriptionDialog"))
        assertEquals(0, settings2.getInt("timesAppOpened"))
    }
}
