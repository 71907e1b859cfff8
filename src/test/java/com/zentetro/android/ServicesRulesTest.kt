/*
 * Tests the rules that decide which send services a message offers, how repeat types map to
 * titles, when Call and Email are turned off, and how the WhatsApp and SMS intents are built. It
 * also tests what a custom recipient derives from its display name. Every case builds an unsaved
 * Message with message(). resolve() adds matching activities to Robolectric's package manager, so
 * the intents these services use can resolve.
 */
package com.zentetro.android

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.zentetro.android.realm.Message
import com.zentetro.android.realm.MessageFile
import com.zentetro.android.realm.Recipient
import com.zentetro.android.realm.ScheduledSettings
import com.zentetro.android.utils.Message.MessageUtil
import com.zentetro.android.utils.Message.Services.Call
import com.zentetro.android.utils.Message.Services.Email
import com.zentetro.android.utils.Message.Services.SmsService
import com.zentetro.android.utils.Message.Services.WhatsappService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ServicesRulesTest : AppTest() {
    /**
     * Built on first use, so tests that never pass an activity don't create one.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private fun message(vararg names: String, file: Boolean = false) = Message().apply {
        message = "hi & bye"
        // Each name becomes a custom recipient whose display name is also its address. Contact ids
        // count from 1, so message("x", "y") has ids 1 and 2, and message() has no recipients.
        names.forEachIndexed { i, name -> recipients.add(Recipient().apply { contactId = i + 1L; isCustom = true; displayName = name }) }
        // The attached file only has to exist on the message; the rules below look at whether a
        // file is present, never at its content.
        if (file) files.add(MessageFile(app.filesDir.path + "/images/a.jpg", Message.FILE_PICKED_IMAGE))
    }

    /**
     * CATEGORY_DEFAULT is needed because implicit activity intents only match filters that declare
     * it. Without it the fake activity would never be found.
     */
    private fun resolve(action: String, scheme: String) {
        val component = ComponentName("app.$scheme", "app.$scheme.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }

    @Test
    fun servicesListedWhenActiveResolvableAndEnabled() {
        // Gives SENDTO smsto and DIAL tel a handler, so services that need these intents can pass
        // getServices's resolvability check.
        resolve(Intent.ACTION_SENDTO, "smsto")
        resolve(Intent.ACTION_DIAL, "tel")
        fun ids(m: Message) = MessageUtil.getServices(activity, m).map { it.serviceId }
        // One phone gives ids 1, 5, 6 and 7. A second phone drops 6. No recipients lists the same
        // ids as one phone. After setActiveServices(5, -1, 7), only 6 and 7 are left.
        assertEquals(listOf(1, 5, 6, 7), ids(message("+15550123")))
        assertEquals(listOf(1, 5, 7), ids(message("+15550123", "+15550124")))
        assertEquals(listOf(1, 5, 6, 7), ids(message()))
        ScheduledSettings.getSettings().setActiveServices(arrayOf(5, -1, 7))
        assertEquals(listOf(6, 7), ids(message("+15550123")))
    }

    @Test
    fun repeatTitles() {
        // Values 0 to 6 map in order to none, daily, weekly, every two weeks, monthly, yearly and
        // weekdays. The out-of-range 7 falls back to the none title.
        assertEquals(listOf(R.string.add_repeat_title_none, R.string.add_repeat_title_daily, R.string.add_repeat_title_weekly,
                R.string.add_repeat_title_everytwoweeks, R.string.add_repeat_title_monthly, R.string.add_repeat_title_yearly,
                R.string.add_repeat_title_weekdays, R.string.add_repeat_title_none), (0..7).map { MessageUtil.getRepeatStringRes(it) })
    }

    @Test
    fun callAndEmailDisabled() {
        // Call stays enabled for a single phone recipient; an email recipient or two phones turn
        // it off.
        assertEquals(listOf(false, true, true), listOf(message("+15550123"), message("a@b.com"), message("+15550123", "+15550124")).map { Call().isDisabled(it) })
        // Email is turned off only in the phone-plus-file case here. A phone without a file and an
        // email address with a file both keep it on.
        assertEquals(listOf(false, true, false), listOf(message("+15550123"), message("+15550123", file = true), message("a@b.com", file = true)).map { Email().isDisabled(it) })
    }

    @Test
    fun whatsappLinksOnlyOnePhoneWithoutFilesAndSmsAddresses() {
        // A single phone number, however it is formatted, gives a direct chat link.
        val direct = WhatsappService().getIntent(message("+1 (555) 123-4567"), activity)
        assertEquals(Intent.ACTION_VIEW, direct.action)
        // The phone keeps only its digits: "+1 (555) 123-4567" becomes 15551234567. The text is
        // URL-encoded, so "hi & bye" becomes hi%20%26%20bye.
        assertEquals("https://api.whatsapp.com/send?phone=15551234567&text=hi%20%26%20bye", direct.dataString)
        assertEquals("com.whatsapp", direct.`package`)
        // Two phones, an email, a name that is no number, or an attached file all fall back to a
        // plain ACTION_SEND share. That share is still aimed at WhatsApp.
        for (m in listOf(message("+15550123", "+15550124"), message("a@b.com"), message("Bob"), message("+15550123", file = true))) {
            val share = WhatsappService().getIntent(m, activity)
            assertEquals(Intent.ACTION_SEND, share.action)
            assertEquals("hi & bye", share.getStringExtra(Intent.EXTRA_TEXT))
            assertEquals("com.whatsapp", share.`package`)
        }
        // Every address is followed by ";", so ["123", "456"] gives "smsto:123;456;", trailing
        // separator included.
        assertEquals("smsto:123;456;", SmsService().getIntent(message(), activity, listOf("123", "456")).dataString)
    }

    @Test
    fun recipientLettersAndCustomAddresses() {
        // First letters come from the first and last words only: "Ann Marie Lee" gives "AL". A
        // single word gives one letter, null and "" give "", and surrounding spaces are ignored.
        assertEquals(listOf("AL", "A", "AL", "", "", "A"), listOf("Ada Lovelace", "Ada", "Ann Marie Lee", null, "", " Ada ").map { Recipient().apply { displayName = it }.firstLetters })
        val email = message("a@b.com").recipients[0]!!
        val phone = message("+15550123").recipients[0]!!
        // A custom email address lands only in emails, under the key "Email", and its phoneNumbers
        // map stays empty. A phone number does the reverse, under "Phone number".
        assertEquals(mapOf("Email" to "a@b.com"), email.emails)
        assertEquals(mapOf<String, String>(), email.phoneNumbers)
        assertEquals(mapOf("Phone number" to "+15550123"), phone.phoneNumbers)
        assertEquals(mapOf<String, String>(), phone.emails)
    }
}
