/*
 * Holds three Recipient lists for contact selection so that they survive activity recreation.
 */
package com.zentetro.android.ui

import android.arch.lifecycle.ViewModel
import com.zentetro.android.realm.Recipient
import java.util.ArrayList

class ContactSelectActivityViewModel: ViewModel() {
    var selectedContacts = ArrayList<Recipient>()
    var contacts = ArrayList<Recipient>()
    var searchedContacts = ArrayList<Recipient>()
}
