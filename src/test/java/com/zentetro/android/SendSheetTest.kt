/*
 * Opens the add screen for a stored message and drives the send sheet reached from the floating
 * button. A fake activity is registered for SENDTO with the smsto scheme, and with it the sheet
 * lists exactly SMS, Copy and Other apps. tap opens a new sheet each time and clicks the entry
 * with the given label. The tests check the SMS intent, archiving, the clipboard copy with its
 * toast, and that a recreated sheet reloads its message.
 */
package com.zentetro.android

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.ListView
import com.zentetro.android.ui.AddActivity
import com.zentetro.android.ui.SendMessageBottomSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

class SendSheetTest : AppTest() {
    @Test
    fun unchangedMessageOffersResolvableServicesAndATapSendsAndArchives() {
        // A fake SMS activity with a default-category SENDTO filter for smsto, so that the SMS
        // option resolves.
        val sms = ComponentName("sms.app", "sms.app.Send")
        shadowOf(app.packageManager).addActivityIfNotPresent(sms)
        shadowOf(app.packageManager).addIntentFilterForActivity(sms, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("smsto") })
        // An unchanged message dated in the past.
        val id = storeMessage("Hello", Date(0), "Ann").id!!
        val add = Robolectric.buildActivity(AddActivity::class.java, Intent(app, AddActivity::class.java).putExtra("message_id", id)).setup().get()
        fun tap(name: String) {
            add.findViewById<android.view.View>(R.id.fab).performClick()
            idle()
            // Each tap opens another sheet, so the newest is the last fragment.
            val sheet = add.supportFragmentManager.fragments.filterIsInstance<SendMessageBottomSheet>().last()
            val list = sheet.dialog.findViewById<ListView>(R.id.bottomSheetListView)
            assertEquals(listOf("SMS", "Copy", "Other apps"), (0 until list.count).map { list.adapter.getItem(it) })
            // Clicks by the position of the label, so the test does not depend on list order.
            list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == name }, 0)
            idle()
        }
        tap("SMS")
        val sent = shadowOf(add).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        // Recipient numbers are listed in the smsto data, each followed by a semicolon.
        assertEquals("smsto:+15550000;", sent.dataString)
        assertEquals("Hello", sent.getStringExtra("sms_body"))
        assertTrue(messages().single().isArchive)
        // Copy still works after the message was archived, placing its text on the clipboard with
        // a toast.
        tap("Copy")
        val clip = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!
        assertEquals("Hello", clip.getItemAt(0).text)
        assertEquals("Message copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recreatedSheetFindsItsMessage() {
        val id = storeMessage("Hello", Date(0), "Ann").id!!
        val controller = Robolectric.buildActivity(AddActivity::class.java, Intent(app, AddActivity::class.java).putExtra("message_id", id)).setup()
        controller.get().findViewById<android.view.View>(R.id.fab).performClick()
        idle()
        // After recreation exactly one sheet is restored, and it reloads its message; single fails
        // if there is none or there are two.
        val sheet = controller.recreate().get().supportFragmentManager.fragments.filterIsInstance<SendMessageBottomSheet>().single()
        assertEquals("Hello", sheet.message!!.message)
    }
}
