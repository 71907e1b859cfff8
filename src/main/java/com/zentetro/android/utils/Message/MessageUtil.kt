/*
 * Holds the fixed set of message services and picks which ones to offer for a message, keeping the
 * services enabled in settings that yield a launchable intent. It also maps repeat types to title
 * strings, flattens phone numbers into one string, opens the send bottom sheet and adds Gson
 * helpers for recipient lists.
 */
package com.zentetro.android.utils.Message

import android.app.Activity
import android.support.annotation.StringRes
import android.support.v4.app.FragmentManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zentetro.android.R
import com.zentetro.android.realm.Message
import com.zentetro.android.realm.Recipient
import com.zentetro.android.realm.ScheduledSettings
import com.zentetro.android.ui.SendMessageBottomSheet
import com.zentetro.android.utils.Message.Services.Call
import com.zentetro.android.utils.Message.Services.Copy
import com.zentetro.android.utils.Message.Services.Email
import com.zentetro.android.utils.Message.Services.FacebookMessenger
import com.zentetro.android.utils.Message.Services.Other
import com.zentetro.android.utils.Message.Services.SmsService
import com.zentetro.android.utils.Message.Services.Telegram
import com.zentetro.android.utils.Message.Services.WhatsappService
import io.realm.RealmList

class MessageUtil {

    companion object {
        /**
         * Services are matched to the ids stored in settings by serviceId. An active id with no
         * entry here is dropped silently.
         */
        private var allServices: ArrayList<MessageService> = arrayListOf(
                SmsService(), WhatsappService(), FacebookMessenger(),
                Telegram(), Copy(), Call(), Email(), Other())

        /**
         * Puts a ';' after every entry, so the result ends in ';'. It is empty when there are no
         * recipients or no numbers.
         */
        fun getNumberList(message: Message): String {
            var numberList = ""
            message.recipients.forEach {
                // Each phone number entry is appended as "key=value;"
                it.phoneNumbers?.forEach {
                    numberList += "$it;"
                }
            }
            return numberList
        }

        @StringRes
        fun getRepeatStringRes(repeatType: Int): Int {
            // Any unknown repeat type gets the same title as REPEAT_NONE.
            return when(repeatType){
                Message.REPEAT_NONE -> R.string.add_repeat_title_none
                Message.REPEAT_DAILY -> R.string.add_repeat_title_daily
                Message.REPEAT_WEEKLY -> R.string.add_repeat_title_weekly
                Message.REPEAT_TWO_WEEKS -> R.string.add_repeat_title_everytwoweeks
                Message.REPEAT_MONTHLY -> R.string.add_repeat_title_monthly
                Message.REPEAT_YEARLY -> R.string.add_repeat_title_yearly
                Message.REPEAT_WEEKDAYS -> R.string.add_repeat_title_weekdays
                else -> R.string.add_repeat_title_none
            }
        }
        /**
         * With both arguments it returns a new list in the order of the active services in
         * settings. If either is missing it returns the shared allServices list itself, so
         * changing that list affects later calls.
         */
        fun getServices(activity: Activity? = null, message: Message? = null): ArrayList<MessageService> {
            return if(message != null && activity != null) {
                val array = arrayListOf<MessageService>()
                val services = ScheduledSettings.getSettings().getActiveServices()
                services?.forEach {
                    val service = allServices.find { s: MessageService -> s.serviceId == it.id }
                    service?.also {
                        // A null intent marks a service that acts without launching an app, such
                        // as Copy, so it is added without further checks.
                        if (it.getIntent(message, activity) != null) {
                            if(!it.isDisabled(message)){
                                val intent = it.getIntent(message, activity)
                                // The service is kept only if some installed activity handles its
                                // intent. A package-restricted intent therefore hides the service
                                // when that app is missing.
                                if (intent?.resolveActivity(activity.packageManager) != null) array.add(it)
                            }
                        }else{
                            array.add(it)
                        }
                    }
                }
                array
            } else {
                allServices
            }
        }

        fun sendMessage(message: Message, fragmentManager: FragmentManager){
            val bottomSheet = SendMessageBottomSheet.newInstance(message)
            bottomSheet.show(fragmentManager, bottomSheet.tag)
        }
    }
}

/**
 * Copies the Realm list's elements into a new ArrayList.
 */
fun RealmList<Recipient>.arrayList(): ArrayList<Recipient>{
    val recipients = arrayListOf<Recipient>()
    recipients.addAll(this)
    return recipients
}

/**
 * Ignores the receiver's contents and returns a newly parsed list. The TypeToken keeps the
 * Recipient element type that a plain class literal would lose.
 */
fun ArrayList<Recipient>.fromJson(json: String): ArrayList<Recipient> {
    return Gson().fromJson(json, object : TypeToken<ArrayList<Recipient>>() {}.getType())
}

fun ArrayList<Recipient>.toJson(): String {
    return Gson().toJson(this)
}
