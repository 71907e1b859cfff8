/*
 * Runs when a message's alarm fires and notifications are enabled. The message named by
 * "message_id" is auto-sent or shown as a notification, stamped with lastNotified, and scheduled
 * again, and then every message is rescheduled. With notifications off, nothing is sent and no
 * alarm is set.
 */
package com.zentetro.android.utils.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zentetro.android.realm.Message
import com.zentetro.android.realm.ScheduledSettings
import io.realm.Realm
import java.util.Date

class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val prefs: ScheduledSettings = ScheduledSettings.getSettings()
        if (prefs.getNotificationsEnabled()) {
            val realm = Realm.getDefaultInstance()
            val messageId = intent?.getIntExtra("message_id", 0)
            val message = realm.where(Message::class.java).equalTo("id", messageId).findFirst()
            if (message != null && context != null) {
                if (message.autoSend) {
                    NotificationUtil.autoSendMessage(message)
                } else {
                    NotificationUtil.showNotification(context, message)
                }
                realm.beginTransaction()
                message.lastNotified = Date()
                realm.commitTransaction()

                NotificationUtil.scheduleMessage(message)
            }
            realm.close()
            // Runs after realm.close() and opens its own instance to rearm alarms for all stored
            // messages.
            NotificationUtil.reScheduleAllMessages()
        }
    }
}
