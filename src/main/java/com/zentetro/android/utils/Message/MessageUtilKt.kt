@file:JvmName("MessageUtilKt")

package com.zentetro.android.utils.Message

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zentetro.android.realm.Recipient
import io.realm.RealmList

/**
 * Copies into a plain ArrayList; the RealmList itself is left unchanged.
 */
fun RealmList<Recipient>.arrayList(): ArrayList<Recipient>{
    val recipients = arrayListOf<Recipient>()
    recipients.addAll(this)
    return recipients
}

/**
 * The receiver is ignored; a new list is parsed. TypeToken keeps the Recipient element type.
 */
fun ArrayList<Recipient>.fromJson(json: String): ArrayList<Recipient> {
    return Gson().fromJson(json, object : TypeToken<ArrayList<Recipient>>() {}.getType())
}

fun ArrayList<Recipient>.toJson(): String {
    return Gson().toJson(this)
}
