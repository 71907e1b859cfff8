/*
 * Tests reminder scheduling, alarms, notifications and automatic texting. PermissionSms stands in
 * for SmsManager: it records each multipart send, and while on is set it throws SecurityException
 * if SEND_SMS is not granted. on is set before every test and cleared after. store writes a
 * message, applies edits, saves it again and returns the stored copy. The tests run
 * reScheduleAllMessages, fire the scheduled alarm PendingIntents, and check the notifications and
 * stored messages.
 */
package com.zentetro.android

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.SmsManager
import com.zentetro.android.realm.Message
import com.zentetro.android.realm.ScheduledSettings
import com.zentetro.android.ui.AddActivity
import com.zentetro.android.ui.MainActivity
import com.zentetro.android.utils.notifications.AutosendReciever
import com.zentetro.android.utils.notifications.NotificationReceiver
import com.zentetro.android.utils.notifications.NotificationUtil
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.Date

/** Records texts in their parts; while [on], throws like the platform when SEND_SMS is not granted. */
@Implements(SmsManager::class)
class PermissionSms : ShadowSmsManager() {
    /**
     * Kept on the companion, so the state is shared across tests; enforce clears sent before each
     * one.
     */
    companion object {
        var on = false
        /**
         * Each entry holds the destination, the text parts and the last sent intent of one send
         * call.
         */
        val sent = ArrayList<Triple<String?, List<String>, PendingIntent?>>()

        /** A fresh manager: the cached default may carry Robolectric's own shadow from an earlier test. */
        @Implementation @JvmStatic
        fun getDefault(): SmsManager = ReflectionHelpers.callConstructor(SmsManager::class.java,
                ClassParameter.from(Context::class.java, null), ClassParameter.from(Int::class.javaPrimitiveType, -1))
    }

    /**
     * The check uses the permissions granted to the application, which tests set with
     * grantPermissions; callers must pass sent intents, only the last is kept, and the tests fire
     * it to play the outcome of the whole text.
     */
    @Implementation
    override fun sendMultipartTextMessage(to: String?, sc: String?, parts: ArrayList<String>, sentIntents: ArrayList<PendingIntent>?, delivery: ArrayList<PendingIntent>?) {
        if (on && RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) throw SecurityException()
        sent.add(Triple(to, parts, sentIntents!!.last()))
        super.sendMultipartTextMessage(to, sc, parts, sentIntents, delivery)
    }
}

/**
 * Installs the recording shadow for this class.
 */
@Config(shadows = [PermissionSms::class])
class RemindersTest : AppTest() {
    private val hour = 3600000L
    /**
     * A getter, so each read queries the scheduled alarms again.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun text(id: Int) = notices.getNotification(id).extras.getString(Notification.EXTRA_TEXT)
    /**
     * Fails the test if no message has that id.
     */
    private fun find(id: Int?) = Realm.getDefaultInstance().where(Message::class.java).equalTo("id", id).findFirst()!!

    /**
     * storeMessage saves first and edit runs afterwards, so insertOrUpdate writes the edits back;
     * find then returns the copy read from the store.
     */
    private fun store(text: String, inMs: Long, vararg names: String, edit: Message.() -> Unit = {}): Message {
        val m = storeMessage(text, Date(System.currentTimeMillis() + inMs), *names).apply(edit)
        Realm.getDefaultInstance().run { beginTransaction(); insertOrUpdate(m); commitTransaction() }
        return find(m.id)
    }

    @Before
    fun enforce() {
        PermissionSms.sent.clear()
        PermissionSms.on = true
    }

    @After
    fun relax() {
        PermissionSms.on = false
    }

    @Test
    fun alarmsCopyOfPassedRepeatAndFiring() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val note = store("Call", hour, "Ann")
        store("Old", hour, "Bob") { isArchive = true }
        // A daily message an hour in the past: rescheduling should make one copy at its next date
        // and mark the original as copied.
        val daily = store("Daily", -hour, "Cara") { repeatType = Message.REPEAT_DAILY }
        val auto = store("Auto", 2 * hour, "Dan") { autoSend = true }
        NotificationUtil.reScheduleAllMessages()
        // Run twice, so a second run must not add another copy; single below fails if it did.
        NotificationUtil.reScheduleAllMessages()
        val copy = messages().single { it.message == "Daily" && it.id != daily.id }
        assertTrue(find(daily.id).didCopy)
        assertEquals(NotificationUtil.getNextDate(daily), copy.date)
        // Only the upcoming note, the auto-send message and the copy get alarms; the archived and
        // past ones get none.
        assertEquals(listOf(note.date.time, auto.date.time, copy.date.time), alarms.map { it.triggerAtTime }.sorted())

        // Firing the note's alarm posts one notification whose tap opens the editor for that
        // message.
        alarms.single { it.triggerAtTime == note.date.time }.operation!!.send()
        idle()
        val open = shadowOf(notices.allNotifications.single().contentIntent).savedIntent
        assertEquals(AddActivity::class.java.name, open.component!!.className)
        assertEquals(note.id, open.getIntExtra("message_id", -1))

        alarms.single { it.triggerAtTime == auto.date.time }.operation!!.send()
        idle()
        assertEquals(listOf("Auto"), PermissionSms.sent.single().second)
        // The auto-send alarm sends one text and adds no notification yet; the single one is still
        // the earlier note.
        assertEquals(1, notices.allNotifications.size)
    }

    @Test
    fun nothingWhileNotificationsOff() {
        val m = store("Call", hour, "Ann")
        // Turned off after storing; neither rescheduling nor a direct broadcast to the receiver
        // yields alarms or notices.
        ScheduledSettings.getSettings().setNotificationsEnabled(false)
        NotificationUtil.reScheduleAllMessages()
        app.sendBroadcast(Intent(app, NotificationReceiver::class.java).putExtra("message_id", m.id))
        idle()
        assertTrue(alarms.isEmpty() && notices.allNotifications.isEmpty())
    }

    @Test
    fun autoSendTextsEachRecipientThenSentNoticeArchives() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // Long enough that each text is split into several parts.
        val long = "Hi all, see you at eight. ".repeat(8)
        val m = store(long, hour, "Ann", "Bob", "Cara") { autoSend = true }
        NotificationUtil.autoSendMessage(m)
        // One send per recipient, in recipient order.
        assertEquals(listOf("+15550000", "+15550001", "+15550002"), PermissionSms.sent.map { it.first })
        // Every text is split into more than one part, and the parts join back to the whole
        // message.
        assertTrue(PermissionSms.sent.all { it.second.size > 1 && it.second.joinToString("") == long })
        // A failure result on the last sent intent gives no notice and leaves the message
        // unarchived.
        PermissionSms.sent.last().third!!.send(SmsManager.RESULT_ERROR_NO_SERVICE)
        idle()
        assertTrue(notices.allNotifications.isEmpty() && !find(m.id).isArchive)
        PermissionSms.sent.last().third!!.send(Activity.RESULT_OK)
        idle()
        // Success gives a notice with the message's id naming all three recipients as "A, B and
        // C", and archives the message.
        assertEquals(app.getString(R.string.autosend_notification_body, "Ann, Bob and Cara"), text(m.id!!))
        assertTrue(find(m.id).isArchive)
    }

    @Test
    fun withoutSmsPermissionNoticeLeadsToMain() {
        // SEND_SMS is not granted here, so the shadow throws; the resulting notice is expected to
        // open the main screen asking for permissions.
        val m = store("Hi", hour, "Ann") { autoSend = true }
        NotificationUtil.autoSendMessage(m)
        val open = shadowOf(notices.getNotification(m.id!!).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("give_permissions", false))
        assertFalse(find(m.id).isArchive)
    }

    @Test
    fun sentNoticeNamesOneAndTwoRecipients() {
        for ((names, line) in listOf(arrayOf("Ann") to "Ann", arrayOf("Ann", "Bob") to "Ann and Bob")) {
            val m = store("Hi", hour, *names)
            // Sent as an ordered broadcast with initial result OK, the way a send result code
            // arrives; one name stands alone and two are joined by "and".
            app.sendOrderedBroadcast(Intent(app, AutosendReciever::class.java).putExtra("success", true).putExtra("message_id", m.id),
                    null, null, null, Activity.RESULT_OK, null, null)
            idle()
            assertEquals(app.getString(R.string.autosend_notification_body, line), text(m.id!!))
        }
    }
}
