/*
 * Drives SettingsActivity under Robolectric through its four rows: birthday import, update and
 * delete (row 0), send services and notifications (row 1), support links and chat (row 2), and
 * ad-free (row 3). sub() scrolls to a row, expands it and finds a sub-item by its text, and
 * click() presses it. birthday() writes birthday messages straight into the Realm store. Billing
 * state comes from BillingClient's test calls, so a test is unpaid unless it calls
 * giveOwnedForTest. Several tests press dialogs in the order the app shows them, so each press has
 * to match the dialog currently on top.
 */
package com.zentetro.android

import android.Manifest
import android.app.AlarmManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction.NEGATIVE
import com.afollestad.materialdialogs.DialogAction.POSITIVE
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import com.zentetro.android.realm.Message
import com.zentetro.android.realm.Recipient
import com.zentetro.android.realm.ScheduledSettings
import com.zentetro.android.ui.SettingsActivity
import com.zentetro.android.utils.Message.MessageUtil
import com.zentetro.android.utils.PremiumUtil
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.Date

class SettingsTest : AppTest() {
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }
    private fun s(id: Int) = app.getString(id)
    private fun title() = latestDialog().titleView.text.toString()

    /** The visible sub-item [name] of settings row [row], expanding the row first. */
    private fun SettingsActivity.sub(row: Int, name: String): TextView? {
        // RecyclerView only lays out rows near the visible area, so the row must be scrolled into
        // view and laid out before findViewByPosition can return it.
        val list = findViewById<RecyclerView>(R.id.settingsRecyclerView).apply { scrollToPosition(row) }
        idle()
        val item = list.layoutManager!!.findViewByPosition(row)!!
        // The header click toggles the row, so it is pressed only while the sub-items are hidden.
        // A second sub() call on an open row would otherwise collapse it.
        if (item.findViewById<View>(R.id.subItems).visibility != View.VISIBLE) item.findViewById<View>(R.id.main_view).performClick()
        val found = ArrayList<View>()
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the name, ignoring case, so
        // other views with similar text can be found too.
        item.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT)
        // Keeping only settings_name views drops those other matches. A null result is how tests
        // check that a sub-item is not shown.
        return found.lastOrNull { it.id == R.id.settings_name } as TextView?
    }

    private fun SettingsActivity.click(row: Int, name: String) {
        sub(row, name)!!.performClick()
        idle()
    }

    private fun birthday(contact: Long, name: String, archived: Boolean = false, store: Boolean = true): Message {
        val m = Message().apply {
            // The id is the contact id plus 10, so contacts 1 and 2 get ids 11 and 12, which the
            // updateSkips test expects to survive.
            id = contact.toInt() + 10
            isBirthday = true
            isArchive = archived
            date = Date()
            recipients.add(Recipient().apply { contactId = contact; displayName = name })
        }
        // insertOrUpdate stores a copy, so later changes to the returned m do not reach the store
        // unless it is inserted again.
        if (store) Realm.getDefaultInstance().run { beginTransaction(); insertOrUpdate(m); commitTransaction() }
        return m
    }

    @Test
    fun importBirthdaysUnpaidThenUpdateAddsNone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        addContact("Cara Diaz", listOf("+15550100"), birthday = "1990-03-14")
        val a = open()
        // With no birthday message stored yet, the update button is not offered.
        assertNull(a.sub(0, s(R.string.settings_button_update_birthdays)))
        a.click(0, s(R.string.settings_button_birthdays_title_add))
        latestDialog().press(POSITIVE)
        // The import runs asynchronously, so the test waits until the autosend question is on top.
        waitFor { title() == s(R.string.autosend_birthdays_title) }
        // The progress dialog must have been shown and then dismissed by the time the autosend
        // question appears.
        assertTrue(ShadowDialog.getShownDialogs().any { (it as MaterialDialog).titleView.text == s(R.string.importing_birthdays_progress_title) && !it.isShowing })
        // Accepting autosend while unpaid brings up the premium dialog. Declining it keeps the
        // import but with autoSend off.
        latestDialog().press(POSITIVE)
        waitFor { title() == s(R.string.alert_autosend_premium_title) }
        latestDialog().press(NEGATIVE)
        assertEquals(s(R.string.alert_imported_single), latestDialog().contentView!!.text.toString())
        latestDialog().press(POSITIVE)
        val m = messages().single()
        val at = Calendar.getInstance().apply { time = m.date }
        // The 1990-03-14 birthday becomes a yearly message on month 2 (Calendar months count from
        // 0), day 14, at 9:00.
        assertEquals(listOf("Cara Diaz", Message.REPEAT_YEARLY, true, false, 2, 14, 9, 0), listOf(m.recipients[0]!!.displayName, m.repeatType,
                m.isBirthday, m.autoSend, at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
        // The date is the next occurrence, so it lies in the future and less than 366 days away.
        assertTrue(m.date.after(Date()) && m.date.time - System.currentTimeMillis() < 366 * 86400000L)
        // Once a birthday message exists, the row swaps the add button for update.
        assertNull(a.sub(0, s(R.string.settings_button_birthdays_title_add)))
        a.click(0, s(R.string.settings_button_update_birthdays))
        // Declining the first dialog of the update still leads to the premium question.
        latestDialog().press(NEGATIVE)
        assertEquals(s(R.string.alert_autosend_premium_title), title())
        latestDialog().press(NEGATIVE)
        // Cara already has an active birthday message, so the update adds nothing and the store
        // still holds one message.
        assertEquals(app.getString(R.string.alert_updated_birthdays_count, 0), ShadowToast.getTextOfLatestToast())
        assertEquals(1, messages().size)
    }

    @Test
    fun importWithoutBirthdaysSaysNoneFound() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        addContact("Ann", listOf("+15550100"))
        val a = open()
        // With no birthday messages, the delete sub-item is dimmed to half alpha.
        assertEquals(0.5f, a.sub(0, s(R.string.alert_birthdays_delete_title))!!.alpha)
        a.click(0, s(R.string.settings_button_birthdays_title_add))
        latestDialog().press(POSITIVE)
        // A contact without a birthday leads to the no-birthdays dialog and stores nothing.
        waitFor { title() == s(R.string.import_no_birthdays_title) }
        assertTrue(messages().isEmpty())
    }

    @Test
    fun deleteRemovesActiveBirthdayMessages() {
        // Ann has an active birthday message, Bob's is archived, and Cara has an ordinary message.
        birthday(1, "Ann")
        birthday(2, "Bob", archived = true)
        storeMessage("Hi", Date(), "Cara")
        val a = open()
        assertNull(a.sub(0, s(R.string.settings_button_birthdays_title_add)))
        a.click(0, s(R.string.alert_birthdays_delete_title))
        latestDialog().press(POSITIVE)
        // Delete removes only Ann's active birthday message; the archived one and the ordinary
        // message stay.
        assertEquals(listOf("Bob", "Cara"), messages().map { it.recipients[0]!!.displayName!! }.sorted())
        // With no active birthday message left, the add button is offered again.
        assertNotNull(a.sub(0, s(R.string.settings_button_birthdays_title_add)))
    }

    @Test
    fun updateSkipsContactsWithActiveBirthdayMessage() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // Owning ad-free here keeps the unpaid premium dialog out of the way.
        BillingClient.giveOwnedForTest(PremiumUtil.AD_FREE_SKU)
        birthday(1, "Ann")
        birthday(2, "Bob", archived = true)
        val settings = ScheduledSettings.getSettings()
        // The candidates are Ann (20), who already has active message 11, Bob (21), whose only
        // message 12 is archived, and a bare message (22) with no recipient.
        settings.setTempBdays(arrayListOf(birthday(1, "Ann", store = false).apply { id = 20 },
                birthday(2, "Bob", store = false).apply { id = 21 }, Message().apply { id = 22 }))
        // POSITIVE stands for the user having accepted autosend.
        settings.setTempWhich(POSITIVE)
        settings.handleUpdateBirthdays(open())
        assertEquals(app.getString(R.string.alert_updated_birthdays_single, 1), ShadowToast.getTextOfLatestToast())
        // Only Bob's candidate is added. Ann is skipped for her active message and 22 is not
        // stored, so the ids are 11, 12 and 21.
        assertEquals(listOf(11, 12, 21), messages().map { it.id!! }.sorted())
        assertTrue(messages().single { it.id == 21 }.autoSend)
    }

    @Test
    fun servicesChoiceDrivesSendSheetAndSwitchReschedules() {
        // The message lies an hour ahead, so it can still get an alarm.
        val m = storeMessage("Hi", Date(System.currentTimeMillis() + 3600000), "Ann")
        val a = open()
        assertTrue(MessageUtil.getServices(a, m).size > 1)
        a.click(1, s(R.string.settings_select_services_title))
        // Dialog index 4 becomes service id 5, the same position-to-id step as in
        // activeServicesStoredByPosition.
        latestDialog().apply { setSelectedIndices(arrayOf(4)) }.press(POSITIVE)
        assertEquals(listOf(5), ScheduledSettings.getSettings().getActiveServices()!!.map { it.id })
        assertEquals(listOf(5), MessageUtil.getServices(a, m).map { it.serviceId })
        // The switch sits in the same row view as the notifications label, so it is found through
        // the label's parent.
        val switch = (a.sub(1, s(R.string.notifications))!!.parent as View).findViewById<CompoundButton>(R.id.settingsSwitch)
        switch.isChecked = false
        assertEquals(false, ScheduledSettings.getSettings().getNotificationsEnabled())
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // With notifications off, no alarm is scheduled.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        switch.isChecked = true
        // Turning them back on schedules exactly one alarm, and asynchronously, so the test waits
        // for it. The stored message is the only one.
        waitFor { alarms.scheduledAlarms.size == 1 }
    }

    @Test
    fun activeServicesStoredByPosition() {
        ScheduledSettings.getSettings().setActiveServices(arrayOf(4, -1, 0))
        // Position 4 maps to id 5 and 0 to id 1. The -1 entry is dropped, and the order given is
        // kept.
        assertEquals(listOf(5, 1), ScheduledSettings.getSettings().getActiveServices()!!.map { it.id })
        // Positions come back as given, without the dropped -1.
        assertEquals(listOf(4, 0), ScheduledSettings.getSettings().getActiveServicePositions().toList())
    }

    @Test
    fun supportLinksChatBuyAndVersion() {
        val a = open()
        // Clicks a sub-item of row 2 and reports the next started activity as "action data".
        fun opened(name: String) = a.click(2, name).let { shadowOf(a).nextStartedActivity.let { "${it.action} ${it.dataString}" } }
        // The review link opens the Play store page for this app's own package name.
        assertEquals("android.intent.action.VIEW http://play.google.com/store/apps/details?id=${a.packageName}", opened(s(R.string.settings_write_review_title)))
        assertEquals("android.intent.action.VIEW mailto:support@planner-app.example", opened(s(R.string.settings_button_send_us_email)))
        assertEquals("android.intent.action.VIEW https://planner-app.example/", opened(s(R.string.settings_button_visit_our_website)))
        a.click(2, s(R.string.settings_chat_title))
        // The chat item is seen only through the Intercom log line.
        assertTrue(ShadowLog.getLogsForTag("Intercom").any { it.msg == "displayMessenger" })
        assertNull(a.sub(3, s(R.string.has_ad_free)))
        a.click(3, s(R.string.buy_ad_free))
        // Nothing was made buyable, so the purchase answers ITEM_UNAVAILABLE and the app shows its
        // buy error toast.
        assertEquals(s(R.string.adfree_buy_error), ShadowToast.getTextOfLatestToast())
        val version = a.packageManager.getPackageInfo(a.packageName, 0).versionName
        // The version text is built from the installed package's versionName.
        assertEquals(app.getString(R.string.settings_version, version), a.findViewById<TextView>(R.id.versionTextView).text.toString())
    }

    @Test
    fun ownedAdFreeShowsHasAdFreeRow() {
        BillingClient.giveOwnedForTest(PremiumUtil.AD_FREE_SKU)
        val a = open()
        // An owned ad-free sku shows the has-ad-free item in place of the buy item.
        assertNotNull(a.sub(3, s(R.string.has_ad_free)))
        assertNull(a.sub(3, s(R.string.buy_ad_free)))
    }
}
