/*
 * Reads phone numbers, e-mail addresses, contact lists and birthdays from the Contacts provider
 * through the application's content resolver, and turns the rows into Recipient and Message
 * objects. getPhoneNumbers and getEmails share one labelled query keyed by contact id. The list
 * query combines a set of e-mail owners with the contacts table. The birthday query builds yearly
 * messages whose dates come from nextBirthday. Nothing is kept between calls, and `use` closes
 * each cursor once it has been read.
 */
package com.zentetro.android.utils

import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import com.zentetro.android.R
import com.zentetro.android.ScheduledApplication
import com.zentetro.android.realm.Message
import com.zentetro.android.realm.Recipient
import io.realm.Realm
import java.util.Calendar

/**
 * Reads the device's contacts. A null cursor (no provider or no permission) gives empty results.
 */
object ContactUtil {
    /**
     * Hour of day, from 0 to 23, at which nextBirthday schedules each birthday message; minutes,
     * seconds and milliseconds are set to zero.
     */
    private const val BIRTHDAY_HOUR = 9

    /**
     * A getter, so the resolver is fetched from the application context on each use rather than
     * held.
     */
    private val resolver
        get() = ScheduledApplication.appContext.contentResolver

    /**
     * The contact's phone numbers, keyed by their type label.
     */
    fun getPhoneNumbers(recipient: Recipient): HashMap<String, String> =
            getLabelled(Phone.CONTENT_URI, Phone.NUMBER, recipient) { type, label ->
                Phone.getTypeLabel(ScheduledApplication.appContext.resources, type, label)
            }

    /**
     * Works like getPhoneNumbers, but over e-mail rows, keyed by the e-mail type label.
     */
    fun getEmails(recipient: Recipient): HashMap<String, String> =
            getLabelled(Email.CONTENT_URI, Email.ADDRESS, recipient) { type, label ->
                Email.getTypeLabel(ScheduledApplication.appContext.resources, type, label)
            }

    private fun getLabelled(uri: Uri, valueColumn: String, recipient: Recipient,
                            typeLabel: (Int, String?) -> CharSequence): HashMap<String, String> {
        // Insertion-ordered, so keys come back in cursor order even though the declared type is
        // HashMap. Two rows whose types give the same label keep only the later value; for
        // example, two Home numbers give one entry.
        val result = LinkedHashMap<String, String>()
        // The projection order fixes the indices read below: 0 is the value, 1 the type, 2 the
        // custom label. Phone and e-mail rows share the type and label column names.
        resolver.query(uri, arrayOf(valueColumn, Phone.TYPE, Phone.LABEL), "${Phone.CONTACT_ID} = ?",
                arrayOf(recipient.contactId.toString()), null)?.use { cursor ->
            while (cursor.moveToNext()) {
                result[typeLabel(cursor.getInt(1), cursor.getString(2)).toString()] = cursor.getString(0)
            }
        }
        return result
    }

    /**
     * Every contact with a phone number or an e-mail address, sorted by name.
     */
    fun getContactsWithPhoneNumberAndMail(): ArrayList<Recipient> {
        // Ids of contacts that own at least one e-mail row. Because it is a set, a contact with
        // several addresses counts once.
        val withEmail = HashSet<Long>()
        resolver.query(Email.CONTENT_URI, arrayOf(Email.CONTACT_ID), null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                withEmail.add(cursor.getLong(0))
            }
        }

        val contacts = ArrayList<Recipient>()
        // The provider sorts the rows by display name, ignoring case. Index 3 is HAS_PHONE_NUMBER.
        resolver.query(Contacts.CONTENT_URI, arrayOf(Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI, Contacts.HAS_PHONE_NUMBER),
                null, null, "${Contacts.DISPLAY_NAME} COLLATE NOCASE ASC")?.use { cursor ->
            while (cursor.moveToNext()) {
                // A contact is kept when it has a phone number or is in the e-mail set; a contact
                // with neither is dropped.
                if (cursor.getInt(3) > 0 || withEmail.contains(cursor.getLong(0))) {
                    contacts.add(recipient(cursor.getLong(0), cursor.getString(1), cursor.getString(2)))
                }
            }
        }
        return contacts
    }

    /**
     * A new yearly birthday message for each contact with a birthday, on the next coming one. Ids
     * count up from one past the stored maximum.
     */
    fun getBirthDays(): ArrayList<Message> {
        val messages = ArrayList<Message>()
        // The highest stored Message id plus one, or 0 when no messages are stored (max gives
        // null, so -1 + 1). Example: stored ids 3 and 7 give 8 for the first new message, then 9,
        // and so on.
        var nextId = (Realm.getDefaultInstance().use { it.where(Message::class.java).max("id")?.toInt() } ?: -1) + 1
        resolver.query(Data.CONTENT_URI, arrayOf(Event.CONTACT_ID, Data.DISPLAY_NAME, Data.PHOTO_URI, Event.START_DATE),
                "${Data.MIMETYPE} = ? AND ${Event.TYPE} = ?", arrayOf(Event.CONTENT_ITEM_TYPE, Event.TYPE_BIRTHDAY.toString()),
                null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val message = Message()
                message.id = nextId++
                message.isBirthday = true
                message.repeatType = Message.REPEAT_YEARLY
                // START_DATE is index 3 of the projection; see nextBirthday for the formats it
                // accepts.
                message.date = nextBirthday(cursor.getString(3))
                message.message = ScheduledApplication.appContext.getString(R.string.birthday_message)
                // Each message gets exactly one recipient: the contact whose birthday row produced
                // it.
                message.recipients.add(recipient(cursor.getLong(0), cursor.getString(1), cursor.getString(2)))
                messages.add(message)
            }
        }
        return messages
    }

    private fun recipient(contactId: Long, displayName: String?, picture: String?): Recipient {
        val recipient = Recipient()
        recipient.contactId = contactId
        recipient.displayName = displayName
        recipient.picture = picture
        return recipient
    }

    /**
     * startDate is "yyyy-MM-dd" or, without a year, "--MM-dd".
     */
    private fun nextBirthday(startDate: String): java.util.Date {
        // takeLast(5) keeps the month-day part of both formats: "1990-05-04" and "--05-04" both
        // give "05-04", which split turns into ["05", "04"].
        val monthDay = startDate.takeLast(5).split("-")
        val birthday = Calendar.getInstance()
        // Calendar months start at zero, so "05" becomes 4 (May); the year stays the current one.
        birthday.set(Calendar.MONTH, monthDay[0].toInt() - 1)
        birthday.set(Calendar.DAY_OF_MONTH, monthDay[1].toInt())
        birthday.set(Calendar.HOUR_OF_DAY, BIRTHDAY_HOUR)
        birthday.set(Calendar.MINUTE, 0)
        birthday.set(Calendar.SECOND, 0)
        birthday.set(Calendar.MILLISECOND, 0)
        // A birthday already past moves to next year, and so does today's if it is after 9:00.
        // Example: on 1 June, "05-04" gives 4 May of next year; on 4 May at 8:00 it stays today at
        // 9:00.
        if (birthday.timeInMillis < System.currentTimeMillis()) {
            birthday.add(Calendar.YEAR, 1)
        }
        return birthday.time
    }
}
