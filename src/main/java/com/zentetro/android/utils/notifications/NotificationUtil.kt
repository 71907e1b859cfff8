/*
 * Schedules, sends and announces stored messages. scheduleMessage arms a wall-clock alarm that
 * fires NotificationReceiver, and for a repeating message whose date has passed it stores a copy
 * dated by getNextDate. When the alarm fires, autoSendMessage texts the message with
 * AutosendReciever as its sent callback, or showNotification posts a reminder. Notifications are
 * built through getBuilder, which supplies the channel on newer Android versions. Both the
 * notification and its content PendingIntent are keyed by the message id, so a message must have a
 * non-null id before it is notified.
 */
package com.zentetro.android.utils.notifications

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.telephony.SmsManager
import com.zentetro.android.R
import com.zentetro.android.ScheduledApplication
import com.zentetro.android.realm.Message
import com.zentetro.android.realm.ScheduledSettings
import com.zentetro.android.ui.AddActivity
import com.zentetro.android.ui.MainActivity
import io.realm.Realm
import java.util.Calendar
import java.util.Date

class NotificationUtil {

    companion object {

        /**
         * Texts the message to each recipient's active number, in as many parts as its length
         * needs. One shared sentIntent reports "success" to AutosendReciever for each part. Without SMS permission, sendTextMessage
         * throws SecurityException, and a notification leads the user to MainActivity to grant it.
         */
        fun autoSendMessage(message: Message) {
            if (message.autoSend) {
                val manager = SmsManager.getDefault()
                val intent = Intent(ScheduledApplication.appContext, AutosendReciever::class.java)
                intent.putExtra("success", true)
                intent.putExtra("message_id", message.id)
                // The action joins the id and the current time, so this intent differs from any
                // earlier one. All messages share request code 0, so without a distinct action
                // FLAG_UPDATE_CURRENT would rewrite another pending message's extras.
                intent.action = "" + message.id + System.currentTimeMillis()
                val sentIntent = PendingIntent.getBroadcast(ScheduledApplication.appContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)
                val notificationManager: NotificationManager = ScheduledApplication.appContext
                        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                try {
                    // divideMessage splits the body into SMS-sized parts, and the same list is
                    // sent to every recipient.
                    val parts = manager.divideMessage(message.message)
                    message.recipients.forEach {
                        val active = it.active
                        // Recipients with no active number are skipped without notice.
                        if (active != null) {
                            // The sent-intent list needs one entry per part, so the single
                            // PendingIntent is repeated parts.size times. No delivery intents are
                            // requested.
                            manager.sendMultipartTextMessage(active, null, parts, ArrayList(parts.map { sentIntent }), null)
                        }
                    }
                } catch (e: SecurityException) {
                    val builder = NotificationUtil.getBuilder()
                            .setContentTitle(ScheduledApplication.appContext.getString(R.string.autosend_error_noticication_title))
                            .setContentText(ScheduledApplication.appContext.getString(R.string.autosend_permission_error_noticication_body))
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setSmallIcon(R.drawable.ic_scheduledicon)

                    // Only SecurityException reaches this path; the intent carries a
                    // give_permissions flag and the message id to MainActivity.
                    val intent = Intent(ScheduledApplication.appContext, MainActivity::class.java)
                    intent.putExtra("give_permissions", true)
                    intent.putExtra("message_id", message.id)
                    intent.action = System.currentTimeMillis().toString()

                    builder.setContentIntent(PendingIntent.getActivity(ScheduledApplication.appContext, message.id!!, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    builder.setAutoCancel(true)

                    notificationManager.notify(message.id!!, builder.build())
                }
            }
        }

        fun getBuilder(): NotificationCompat.Builder {
            // From API 26 on, a notification needs a channel. Creating the same channel id again
            // doesn't make a duplicate, so this runs for every builder.
            if (Build.VERSION.SDK_INT >= 26) {
                val notificationManager: NotificationManager = ScheduledApplication.appContext
                        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val name = ScheduledApplication.appContext.getString(R.string.main_channel_name)
                val mChannel = NotificationChannel("scheduled.main-channel", name, NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(mChannel)

                return NotificationCompat.Builder(ScheduledApplication.appContext, "scheduled.main-channel")
            } else {
                // Older versions use the constructor without a channel.
                return NotificationCompat.Builder(ScheduledApplication.appContext)
            }
        }

        /**
         * Gives the next occurrence by adding one repeat step to message.date, for the copy that
         * scheduleMessage stores. For weekdays, Friday +3 and Saturday +2 both land on Monday, and
         * any other day +1. REPEAT_NONE matches no branch and returns message.date unchanged.
         */
        fun getNextDate(message: Message): Date {
            val calendarDate = Calendar.getInstance()
            calendarDate.time = message.date

            when (message.repeatType) {
                Message.REPEAT_DAILY -> calendarDate.add(Calendar.DAY_OF_MONTH, 1)
                Message.REPEAT_WEEKLY -> calendarDate.add(Calendar.DAY_OF_MONTH, 7)
                Message.REPEAT_TWO_WEEKS -> calendarDate.add(Calendar.DAY_OF_MONTH, 14)
                Message.REPEAT_MONTHLY -> calendarDate.add(Calendar.MONTH, 1)
                Message.REPEAT_YEARLY -> calendarDate.add(Calendar.YEAR, 1)
                Message.REPEAT_WEEKDAYS -> {
                    if (calendarDate.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                        calendarDate.add(Calendar.DAY_OF_MONTH, 3)
                    } else if (calendarDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                        calendarDate.add(Calendar.DAY_OF_MONTH, 2)
                    } else {
                        calendarDate.add(Calendar.DAY_OF_MONTH, 1)
                    }
                }
            }

            return calendarDate.time
        }

        fun getRepeatDate(message: Message): Date {
            val repeatDate = Calendar.getInstance()
            val messageDate = Calendar.getInstance()
            messageDate.time = message.date
            // Starts from lastNotified but takes hour and minute from message.date, so the result
            // keeps the original time of day.
            repeatDate.time = message.lastNotified
            println("Last ${repeatDate.time} | Cal ${messageDate.time}")

            repeatDate.set(Calendar.HOUR_OF_DAY, messageDate.get(Calendar.HOUR_OF_DAY))
            repeatDate.set(Calendar.MINUTE, messageDate.get(Calendar.MINUTE))
            // Steps forward until the time is strictly after now. REPEAT_NONE returns on the first
            // pass, so it can give a past time.
            while (repeatDate.time.time <= Date().time) {
                when (message.repeatType) {
                    Message.REPEAT_NONE -> {
                        return repeatDate.time
                    }
                    Message.REPEAT_DAILY -> {
                        repeatDate.add(Calendar.DAY_OF_MONTH, 1)
                    }
                    Message.REPEAT_WEEKLY -> {
                        repeatDate.add(Calendar.DAY_OF_MONTH, 7)
                    }
                    Message.REPEAT_MONTHLY -> {
                        repeatDate.add(Calendar.MONTH, 1)
                        // The day is reset from message.date on each step because adding a month
                        // clamps. For a message on the 31st, January 31 becomes February 28 (29 in
                        // leap years) and then March 31, rather than staying on the 28th.
                        repeatDate.set(Calendar.DAY_OF_MONTH, Math.min(messageDate.get(Calendar.DAY_OF_MONTH), repeatDate.getActualMaximum(Calendar.DAY_OF_MONTH)))
                    }
                    Message.REPEAT_TWO_WEEKS -> {
                        repeatDate.add(Calendar.DAY_OF_MONTH, 14)
                    }
                    Message.REPEAT_YEARLY -> {
                        // Day and month come from message.date before the year is added, so a
                        // yearly repeat returns to the original calendar day.
                        repeatDate.set(Calendar.DAY_OF_MONTH, messageDate.get(Calendar.DAY_OF_MONTH))
                        repeatDate.set(Calendar.MONTH, messageDate.get(Calendar.MONTH))
                        repeatDate.add(Calendar.YEAR, 1)
                    }
                    Message.REPEAT_WEEKDAYS -> {
                        // Friday jumps 3 days and Saturday 2 to Monday; every other day steps 1.
                        if (repeatDate.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                            repeatDate.add(Calendar.DAY_OF_MONTH, 3)
                        } else if (repeatDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                            repeatDate.add(Calendar.DAY_OF_MONTH, 2)
                        } else {
                            repeatDate.add(Calendar.DAY_OF_MONTH, 1)
                        }
                    }
                }
            }

            return repeatDate.time
        }

        /**
         * Does nothing when notifications are disabled. Otherwise scheduleMessage runs for every
         * stored message, archived ones included, though only unarchived messages due in the
         * future get an alarm.
         */
        fun reScheduleAllMessages() {
            val prefs: ScheduledSettings = ScheduledSettings.getSettings()
            if (prefs.getNotificationsEnabled()) {
                val realm = Realm.getDefaultInstance()
                realm.where(Message::class.java).findAll().forEach { scheduleMessage(it) }
                realm.close()
            }
        }

        fun scheduleMessage(message: Message) {
            // Re-reads the message by id in a fresh Realm instance. The passed object supplies
            // only the id and the fields for the alarm check below.
            fun copyMessage(m: Message) {
                val realm = Realm.getDefaultInstance()
                val copied = realm.where(Message::class.java).equalTo("id", m.id).findFirst()

                if (copied != null) {
                    // A repeating message whose date has passed gets one follow-up copy; didCopy
                    // on the original stops a second copy on later calls.
                    if (copied.repeatType != Message.REPEAT_NONE && copied.date.time < Date().time && !copied.didCopy) {
                        println("${copied.date} - - - ${Date()} - - - ${copied.didCopy}")
                        // copyFromRealm gives an unmanaged copy, so changing its date, id and
                        // isArchive leaves the original untouched until insertOrUpdate stores it.
                        val nextMessage = realm.copyFromRealm(copied)
                        realm.beginTransaction()
                        nextMessage.date = NotificationUtil.getNextDate(copied)
                        println("New date: ${nextMessage.date}")
                        nextMessage.id = null
                        nextMessage.id
                        nextMessage.isArchive = false
                        copied.didCopy = true
                        realm.insertOrUpdate(nextMessage)
                        realm.commitTransaction()
                        // Runs scheduleMessage on the new copy so that its alarm is armed as well.
                        scheduleMessage(nextMessage)
                    }

                    if (!m.isArchive && m.date.time > Date().time) {
                        val intent = Intent(ScheduledApplication.appContext, NotificationReceiver::class.java)
                        intent.putExtra("message_id", m.id)
                        // The id as action keeps each message's intent distinct under the shared
                        // request code 0, so FLAG_CANCEL_CURRENT replaces only this message's
                        // earlier alarm.
                        intent.action = m.id.toString()
                        val pending = PendingIntent.getBroadcast(ScheduledApplication.appContext, 0, intent,
                                PendingIntent.FLAG_CANCEL_CURRENT)
                        val alarmManager = ScheduledApplication.appContext
                                .getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        // RTC_WAKEUP fires at the wall-clock time of m.date and wakes the device;
                        // set is inexact from API 19 on, so delivery may come late.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, m.date.time, pending)
                    }
                }
                realm.close()
            }

            copyMessage(message)
        }

        fun showNotification(context: Context, message: Message) {
            val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // joinToString separates the names with ", ".
            val names = message.recipients.joinToString { it!!.displayName!! }
            val builder = NotificationUtil.getBuilder()
                    .setContentTitle(context.getString(R.string.push_title_person, names))
                    .setContentText(message.message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.ic_scheduledicon)

            val intent = Intent(context, AddActivity::class.java)
            intent.putExtra("message_id", message.id)
            intent.putExtra("date_message", message.date)
            intent.action = System.currentTimeMillis().toString()

            // The message id as request code, together with a unique action, keeps each
            // notification's tap intent separate.
            builder.setContentIntent(PendingIntent.getActivity(context, message.id!!, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT))
            builder.setAutoCancel(true)

            // Uses the same notification id as AutosendReciever, so a later notice for this
            // message replaces this one.
            notificationManager.notify(message.id!!, builder.build())
        }
    }
}
