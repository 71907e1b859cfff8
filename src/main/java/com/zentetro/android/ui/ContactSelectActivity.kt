/*
 * Shows the device's contacts in a searchable list with letter headers and lets the user toggle
 * contacts on and off, then returns the selection as JSON under the "contacts" extra when the
 * screen finishes. The ViewModel holds three lists: the full list, the filtered list and the
 * selection. The adapter reads the filtered list directly, so loading and searching replace its
 * contents and then notify the adapter. Loading starts in onCreate if READ_CONTACTS is already
 * granted, or after the permission callback reports a grant. If a search matches nothing but looks
 * like a phone number or email, a typed-in recipient is offered.
 */
package com.zentetro.android.ui

import android.Manifest
import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.futuremind.recyclerviewfastscroll.FastScroller
import com.futuremind.recyclerviewfastscroll.SectionTitleProvider
import com.zentetro.android.R
import com.zentetro.android.realm.Recipient
import com.zentetro.android.utils.ContactUtil
import com.zentetro.android.utils.Message.fromJson
import com.zentetro.android.utils.Message.toJson
import com.zentetro.android.utils.exists
import com.zentetro.android.utils.hide
import com.zentetro.android.utils.setBackArrow
import com.zentetro.android.utils.show

class ContactSelectActivity : AppCompatActivity() {

    private var permissionGranted = false
    lateinit var model: ContactSelectActivityViewModel
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult,
     * so only this screen's contact request triggers loading.
     */
    private val contactRequestCode = 4
    var adapter : ContactRecyclerAdapter? = null

    /**
     * The getter asks the system on every read, so it reflects the current grant state rather than
     * any stored value.
     */
    var hasContactPermission: Boolean
        get() = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        set(value) {
            permissionGranted = value
        }

    /**
     * Each row is built from model.searchedContacts. As a SectionTitleProvider, the adapter also
     * supplies the fast-scroll bubble text for each position.
     */
    inner class ContactRecyclerAdapter : RecyclerView.Adapter<ContactRecyclerAdapter.ViewHolder>(), SectionTitleProvider {

        override fun getItemCount(): Int {
            return model.searchedContacts.size
        }

        /**
         * Bubble text is the uppercased first character, for example "anna" gives "A". A null or
         * empty name gives an empty title.
         */
        override fun getSectionTitle(position: Int): String {
            val contact = model.searchedContacts[position]
            val displayName = contact.displayName
            return if (displayName != null && displayName.isNotEmpty()) {
                displayName.substring(0,1).toUpperCase()
            } else {
                ""
            }
        }

        override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
            val layoutPosition = holder!!.getLayoutPosition()
            val contact = model.searchedContacts[layoutPosition]
            val previousContact = if (layoutPosition > 0) {
                model.searchedContacts[layoutPosition - 1]
            } else {
                null
            }
            // A header letter appears only where the lowercased first letter differs from the row
            // above. A previous contact with a null or empty name yields " ", which never equals a
            // letter, so the current row gets a header.
            val previousLetter = if (previousContact == null) {
                " "
            } else if (previousContact.displayName.isNullOrEmpty()) {
                " "
            } else {
                previousContact.displayName?.substring(0,1)?.toLowerCase()
            }
            val displayName = contact.displayName
            if (displayName != null && displayName.isNotEmpty()) {
                val letter = displayName.substring(0,1).toLowerCase()
                if (previousLetter != letter) {
                    holder.itemView.findViewById<TextView>(R.id.section_indicator_text).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.section_indicator_text).text = letter.toUpperCase()
                } else {
                    holder.itemView.findViewById<TextView>(R.id.section_indicator_text).text = ""
                    holder.itemView.findViewById<TextView>(R.id.section_indicator_text).visibility = View.INVISIBLE
                }
            } else {
                holder.itemView.findViewById<TextView>(R.id.section_indicator_text).visibility = View.INVISIBLE
            }

            // The checkbox is hidden here and shown again below if the contact is selected, so a
            // recycled row never keeps the previous contact's state.
            holder.itemView.findViewById<TextView>(R.id.contact_name).text = contact.displayName
            holder.itemView.findViewById<ImageView>(R.id.checkbox).visibility = View.GONE

            // Phone numbers are listed when there are any, otherwise emails. Both are assumed
            // non-null. Values are joined with ", " and the trailing two characters are cut off,
            // so "123" and "456" build "123, 456, " and display "123, 456".
            val numbers = contact.phoneNumbers!!
            if (numbers.isNotEmpty()) {
                var numberList = ""
                for (entry in numbers) {
                    numberList += entry.value + ", "
                }
                holder.itemView.findViewById<TextView>(R.id.contact_number).text = numberList.substring(0, numberList.length - 2)
            } else {
                val emails = contact.emails!!
                if (emails.isNotEmpty()) {
                    var emailList = ""
                    for (entry in emails) {
                        emailList += entry.value + ", "
                    }
                    holder.itemView.findViewById<TextView>(R.id.contact_number).text = emailList.substring(0, emailList.length - 2)
                } else {
                    holder.itemView.findViewById<TextView>(R.id.contact_number).text = ""
                }
            }
            // Tapping toggles membership in the selection. Removal looks the entry up by contactId
            // rather than by reference, so an entry restored from JSON in onCreate can still be
            // removed. notifyItemChanged then rebinds the row to update its checkbox.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (isSelected(contact)) {
                        model.selectedContacts.remove(model.selectedContacts.first { it.contactId == contact.contactId })
                    } else {
                        model.selectedContacts.add(contact)
                    }
                    notifyItemChanged(layoutPosition)
                }
            })

            if (isSelected(contact)) {
                holder.itemView.findViewById<ImageView>(R.id.checkbox).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<ImageView>(R.id.checkbox).visibility = View.GONE
            }
            // The image is set only when the picture URI exists, and the method returns there. In
            // every other case the image is cleared so a recycled row doesn't show another
            // contact's picture.
            if (contact.picture != null) {
                val path = Uri.parse(contact.picture)
                if (path.exists()) {
                    holder.itemView.findViewById<ImageView>(R.id.contact_image)?.setImageURI(Uri.parse(contact.picture))
                    return
                }
            }

            holder.itemView.findViewById<ImageView>(R.id.contact_image).setImageDrawable(null)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup?, type: Int): ViewHolder {
            // Inflated with the parent but not attached, then forced to full width and content
            // height.
            val view = layoutInflater.inflate(R.layout.layout_contact_item, viewGroup, false)
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return ViewHolder(view)

        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    }

    /**
     * Contacts are read off the main thread. The lists are replaced, the adapter notified and the
     * progress bar hidden back on the UI thread.
     */
    private fun loadContacts() {
        if (hasContactPermission) {
            findViewById<View>(R.id.progressbar).show()
            // ContactUtil is called on a background executor, and the model and views are only
            // touched inside runOnUiThread.
            AsyncTask.execute(object : Runnable {
                override fun run() {
                    val contacts = ContactUtil.getContactsWithPhoneNumberAndMail()
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            model.contacts = contacts
                            // The filtered list is refilled with every loaded contact, so any
                            // earlier search result is replaced by the full list.
                            model.searchedContacts.clear()
                            model.searchedContacts.addAll(model.contacts)
                            adapter?.notifyDataSetChanged()
                            findViewById<View>(R.id.progressbar).hide()

                        }
                    })
                }
            })
        }
    }

    /**
     * Only asks when no rationale should be shown. If the system says a rationale is due, no
     * request is made and the list stays empty.
     */
    private fun requestPermission() {
        if (!hasContactPermission) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.READ_CONTACTS), contactRequestCode)
            }
        }
    }

    /**
     * Every way out of the screen that reaches finish(), including the toolbar's home button,
     * returns RESULT_OK with the current selection serialized under "contacts". An empty selection
     * still produces a result.
     */
    override fun finish() {
        val intent = Intent()
        intent.putExtra("contacts", model.selectedContacts.toJson())
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }

    /**
     * Membership is decided by contactId, not object identity. This matters for selections
     * restored from JSON and for typed-in recipients.
     */
    fun isSelected(contact: Recipient): Boolean {
        return model.selectedContacts.any { it.contactId == contact.contactId }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_contact)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The provider hands back the same ViewModel when the activity is recreated, which is why
        // the loaded and selected lists survive rotation.
        model = ViewModelProviders.of(this).get(ContactSelectActivityViewModel::class.java)

        // The same "contacts" key that finish() writes is read here, so a caller can pass back an
        // earlier result to preselect those contacts. A recreated screen keeps the model's selection.
        if (intent.hasExtra("contacts") && savedInstanceState == null) {
            model.selectedContacts.addAll(model.selectedContacts.fromJson(intent.getStringExtra("contacts")))
        }

        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(Color.WHITE)
        findViewById<Toolbar>(R.id.toolbar).navigationIcon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        adapter = ContactRecyclerAdapter()
        findViewById<RecyclerView>(R.id.contacts_recyclerview).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.contacts_recyclerview).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.contacts_recyclerview).adapter = adapter
        findViewById<FastScroller>(R.id.fastscroll).setRecyclerView(findViewById<RecyclerView>(R.id.contacts_recyclerview))
        findViewById<FastScroller>(R.id.fastscroll).setHandleColor(resources.getColor(R.color.colorDarkGrey))
        findViewById<FastScroller>(R.id.fastscroll).setBubbleColor(resources.getColor(R.color.colorPrimary))
        findViewById<FastScroller>(R.id.fastscroll).setBubbleTextAppearance(R.style.ScrollBubbleTextAppearance)
        setTitle(getString(R.string.contacts))
        setBackArrow(this)
        // Without permission, the progress bar is hidden at once. Contacts are then loaded only
        // from onRequestPermissionsResult.
        if (hasContactPermission) {
            loadContacts()
        } else {
            requestPermission()
            findViewById<View>(R.id.progressbar).hide()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.contact_search_items, menu)
        var searchItem = menu!!.findItem(R.id.app_bar_search)

        val searchView = searchItem.getActionView() as SearchView

        // The action bar turns white while the search field is expanded and goes back to the
        // primary color when it collapses.
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {

                supportActionBar?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorWhite)))
                return true
            }
            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                supportActionBar?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorPrimary)))
                return true
            }

        })

        searchView.setQueryHint(getString(R.string.contact_search_hint))

        // Runs on every keystroke and rebuilds model.searchedContacts from model.contacts, then
        // redraws the whole list.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null) {
                    model.searchedContacts.clear()
                    // A contact matches if the lowercased query appears in its name, or in the
                    // string forms of its phone numbers or emails. Contacts with a null name are
                    // always skipped. For example, "ann" matches "Anna" and "JoANNe".
                    for (contact in model.contacts.filter { it.displayName!=null && (it.displayName!!.toLowerCase().contains(newText!!.toLowerCase())
                            || it.phoneNumbers.toString().toLowerCase().contains(newText!!.toLowerCase()) || it.emails.toString().toLowerCase().contains(newText!!.toLowerCase()))}) {
                        model.searchedContacts.add(contact)
                    }
                    // When nothing matched, the raw query is offered as a custom recipient if it
                    // matches the platform PHONE pattern or the EMAIL_ADDRESS pattern. The entry's
                    // contactId is the current time in milliseconds, so it can be selected and
                    // toggled like a loaded contact.
                    if (model.searchedContacts.size == 0 ) {
                        if (Patterns.PHONE.matcher(newText).matches()) {
                            val recipient = Recipient()
                            recipient.contactId = System.currentTimeMillis()
                            recipient.isCustom = true
                            recipient.displayName = newText
                            model.searchedContacts.add(recipient)
                        }
                        if (Patterns.EMAIL_ADDRESS.matcher(newText).matches()) {
                            val recipient = Recipient()
                            recipient.contactId = System.currentTimeMillis()
                            recipient.isCustom = true
                            recipient.displayName = newText
                            model.searchedContacts.add(recipient)
                        }
                    }
                } else {
                    // A null query shows the full loaded list again.
                    model.searchedContacts = model.contacts
                }

                findViewById<RecyclerView>(R.id.contacts_recyclerview).adapter.notifyDataSetChanged()
                return true
            }

            // Returning false leaves submit handling to SearchView, since filtering already
            // happens as text changes.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The toolbar's back arrow goes through finish(), so the selection is returned instead
            // of being discarded.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            contactRequestCode -> {
                // Loading needs the result for this request to be a grant and the live permission
                // check to pass as well. A denied or empty result loads nothing.
                if (hasContactPermission && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadContacts()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
