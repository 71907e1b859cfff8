/*
 * Small Kotlin extensions used across the app for view visibility, toasts, string checks, URI
 * existence, date formatting, permission checks and view lookup. Each one works on its own.
 */
package com.zentetro.android.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.zentetro.android.ScheduledApplication
import com.zentetro.android.realm.Message
import io.realm.RealmResults
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * GONE, so the view also stops taking layout space, unlike INVISIBLE.
 */
fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

infix fun Context.toast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun String.isEmailAddress(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

fun String.isPhoneNumber(): Boolean = Patterns.PHONE.matcher(this).matches()

/**
 * True when the file or content behind this URI can be opened.
 */
fun Uri.exists(): Boolean {
    // Opening a stream is the test: a null stream, or any exception thrown while opening, gives
    // false. An opened stream is closed at once.
    return try {
        val stream = ScheduledApplication.appContext.contentResolver.openInputStream(this)
        stream?.close()
        stream != null
    } catch (e: Exception) {
        false
    }
}

/**
 * Builds a new formatter on each call, using the given pattern in the default locale, for example
 * "HH:mm".
 */
fun Date.format(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(this)

/**
 * Medium date style in the default locale.
 */
fun Date.formatDate(): String = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(this)

/**
 * Follows the device's 12/24-hour setting.
 */
fun Date.formatTime(): String = android.text.format.DateFormat.getTimeFormat(ScheduledApplication.appContext).format(this)

/**
 * A snapshot of the results in a plain list holding the same objects, so later changes to the
 * query result do not change this list's size or order.
 */
fun RealmResults<Message>.copy(): ArrayList<Message> = ArrayList(this)

fun Activity.hasSmsPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

fun Activity.hasReadPhonePermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED

fun setBackArrow(activity: AppCompatActivity) {
    activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
}

/**
 * The first child of the window's content frame, which is the root of the layout passed to
 * setContentView.
 */
val Activity.contentView: View
    get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

/**
 * Unlike `view`, this never returns null: it throws when the fragment has no view, that is, before
 * onCreateView or after its view is destroyed.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
