/*
 * Turns a delivery report for an auto-sent text into a "sent" notification and archives the
 * message. The message is reloaded from Realm by the id in the intent, and its recipients' names
 * are joined into the notification text. A tap on the notification opens AddActivity for that
 * message. Setting isArchive keeps scheduleMessage from arming a new alarm for it.
 */
package com.zentetro.android.utils.notifications

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zentetro.android.R
import com.zentetro.android.ScheduledApplication
import com.zentetro.android.realm.Message
import com.zentetro.android.ui.AddActivity
import io.realm.Realm

/**
 * Receives the sent-status broadcast that autoSendMessage attaches to each text. Only an intent
 * carrying "success" = true, delivered with the result code RESULT_OK of a text that went out,
 * leads to a notification and archiving.
 */
class AutosendReciever : BroadcastReceiver() {

    override fun onReceive(c: Context?, i: Intent?) {
        if (i == null) {
            return
        }
        // Both checks are needed: the extra marks the broadcast as coming from autoSendMessage's
        // sentIntent, and resultCode is what the SMS layer reports for that part.
        if (i.getBooleanExtra("success", false) && resultCode == Activity.RESULT_OK) {
            // Returning here, before Realm is opened, leaves no instance to close.
            val manager = c?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return

            val messageId = i.getIntExtra("message_id", 0)
            val realm = Realm.getDefaultInstance()
            val message = realm.where(Message::class.java).equalTo("id", messageId).findFirst()
            if (message != null) {
                // Names build up as "A, B, " and, at the last one, the trailing ", " is cut and
                // the R.string.and text plus the last name is added, so A, B, C gives "A, B and
                // C".
                val contentString = if (message.recipients.size > 1) {
                    var names = ""
                    message.recipients.forEachIndexed { index, element ->
                        names = if (index + 1 == message.recipients.size) {
                            names.substring(0, names.length - 2) +
                            " ${ScheduledApplication.appContext.getString(R.string.and)} ${element.displayName}"
                        } else {
                            names + "${element.displayName}, "
                        }
                    }
                    ScheduledApplication.appContext.getString(R.string.autosend_notification_body, names)
                } else {
                    ScheduledApplication.appContext.getString(R.string.autosend_notification_body, message.recipients[0]?.displayName!!)
                }

                val builder = NotificationUtil.getBuilder()
                        .setContentTitle(ScheduledApplication.appContext.getString(R.string.autosend_notification_title))
                        .setContentText(contentString)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_scheduledicon)

                val intent = Intent(ScheduledApplication.appContext, AddActivity::class.java)
                intent.putExtra("message_id", message.id)
                intent.putExtra("date_message", message.date)
                // A unique action keeps this PendingIntent from matching an older one with the
                // same request code.
                intent.action = System.currentTimeMillis().toString()

                builder.setContentIntent(PendingIntent.getActivity(ScheduledApplication.appContext, message.id!!, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                builder.setAutoCancel(true)

                // The message id is the notification id, so a later notice for the same message
                // replaces this one.
                manager.notify(message.id!!, builder.build())
                // Archiving here means a later scheduleMessage call finds isArchive set and sets
                // no alarm for this message.
                realm.beginTransaction()
                message.isArchive = true
                if (!message.isManaged) {
                    realm.insertOrUpdate(message)
                }
                realm.commitTransaction()
            }
            realm.close()
        }
    }
}
