/*
 * Holds the message results and the last known ad-free state that MainActivity reads and writes.
 */
package com.zentetro.android.ui

import android.arch.lifecycle.ViewModel

import com.zentetro.android.realm.Message

import io.realm.RealmResults

class MainActivityViewModel: ViewModel() {
    lateinit var messages: RealmResults<Message>
    var hasAdFree: Boolean? = false
}
