package com.zentetro.android

import android.content.ContentValues
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.support.v4.content.FileProvider
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import com.zentetro.android.realm.Message
import com.zentetro.android.realm.Recipient
import com.zentetro.android.utils.PremiumUtil
import io.realm.Realm
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.contacts.ContactsProvider
import java.util.Date

/**
 * Base of the tests: Robolectric starts the manifest's Application (ScheduledApplication) for each
 * test. The billing stand-in answers unpaid unless a test gives it a purchase.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    /** FileProvider keeps the files folder of the first app it served; each test's app has its own. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun resetBilling() {
        BillingClient.resetForTest()
        PremiumUtil.setHasAdFree(false)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds, for work that doAsync runs in the background. */
    fun waitFor(done: () -> Boolean) {
        repeat(300) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    fun MaterialDialog.press(action: DialogAction) {
        getActionButton(action).performClick()
        idle()
    }

    fun messages(): List<Message> = Realm.getDefaultInstance().where(Message::class.java).findAll().toList()

    /** Stores a message as the editor would, with recipients of the given names. */
    fun storeMessage(text: String, date: Date, vararg names: String, archived: Boolean = false, edit: Message.() -> Unit = {}): Message {
        val message = Message()
        message.message = text
        message.date = date
        message.isArchive = archived
        names.forEachIndexed { index, name ->
            val recipient = Recipient()
            recipient.contactId = index + 1L
            recipient.displayName = name
            recipient.active = "+1555000$index"
            message.recipients.add(recipient)
        }
        message.id
        message.edit()
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.insertOrUpdate(message)
        realm.commitTransaction()
        return message
    }

    /** Registers the contacts stand-in and adds a contact with its numbers, e-mails and birthday. */
    fun addContact(name: String?, phones: List<String> = listOf(), emails: List<String> = listOf(), birthday: String? = null): Long {
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        val resolver = app.contentResolver
        val id = resolver.insert(ContactsContract.Contacts.CONTENT_URI,
                ContentValues().apply { put(ContactsContract.Contacts.DISPLAY_NAME, name) })!!.lastPathSegment!!.toLong()
        fun data(mimetype: String, value: String, type: Int) = resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.CONTACT_ID, id)
            put(ContactsContract.Data.MIMETYPE, mimetype)
            put(ContactsContract.Data.DATA1, value)
            put(ContactsContract.Data.DATA2, type)
        })
        phones.forEachIndexed { index, phone -> data(Phone.CONTENT_ITEM_TYPE, phone, if (index == 0) Phone.TYPE_MOBILE else Phone.TYPE_HOME) }
        emails.forEach { data(Email.CONTENT_ITEM_TYPE, it, Email.TYPE_HOME) }
        birthday?.let { data(Event.CONTENT_ITEM_TYPE, it, Event.TYPE_BIRTHDAY) }
        return id
    }
}
