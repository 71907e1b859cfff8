/*
 * Keeps the archive query's live results across activity recreation; ArchiveActivity assigns them
 * in onCreate.
 */
package com.zentetro.android.ui

import android.arch.lifecycle.ViewModel
import com.zentetro.android.realm.Message
import io.realm.RealmResults

class ArchiveActivityViewModel: ViewModel() {
    lateinit var messages: RealmResults<Message>
}
