/*
 * Creates or edits a scheduled message. It keeps a detached copy of the message in
 * AddActivityViewModel, so edits survive a configuration change, and writes it back to Realm only
 * when the user saves. Every edit writes into model.message and then calls setTextFields, which
 * redraws the labels, refreshes the recipient chips and sets the floating button. The button
 * either saves (a check icon, enabled only when date, time, a recipient and text are all set) or
 * sends. Turning auto-send on first asks PremiumUtil about the ad-free purchase, may run a billing
 * flow, then needs the SMS permission. Each of those paths ends in handleAutoSendSwitch, which
 * keeps the switch, the media button and the model in step. The Realm instance opened in onCreate
 * is closed in onDestroy, which also sets hasFinished so late premium callbacks stop showing
 * dialogs.
 */
package com.zentetro.android.ui

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NavUtils
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.zentetro.android.R
import com.zentetro.android.realm.Message
import com.zentetro.android.realm.Recipient
import com.zentetro.android.utils.ConnectionListener
import com.zentetro.android.utils.MediaUtil
import com.zentetro.android.utils.Message.MessageUtil
import com.zentetro.android.utils.Message.arrayList
import com.zentetro.android.utils.Message.fromJson
import com.zentetro.android.utils.Message.toJson
import com.zentetro.android.utils.PremiumListener
import com.zentetro.android.utils.PremiumUtil
import com.zentetro.android.utils.buyAdFree
import com.zentetro.android.utils.connect
import com.zentetro.android.utils.contentView
import com.zentetro.android.utils.exists
import com.zentetro.android.utils.formatDate
import com.zentetro.android.utils.formatTime
import com.zentetro.android.utils.hasSmsPermission
import com.zentetro.android.utils.hide
import com.zentetro.android.utils.setBackArrow
import com.zentetro.android.utils.show
import com.zentetro.android.utils.toast
import com.zentetro.android.utils.notifications.NotificationUtil

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_add.*
import kotlinx.android.synthetic.main.layout_recipient.view.*
import kotlinx.android.synthetic.main.layout_recipient_popup.view.*
import kotlinx.android.synthetic.main.layout_recipient_popup_small.view.*

import java.util.Calendar
import java.util.Date

/**
 * Holds one Realm instance for its lifetime and keeps no message state of its own beyond what the
 * view model carries.
 */
class AddActivity : AppCompatActivity() {
    /**
     * These request codes tell apart the contact picker result in onActivityResult and the SMS
     * permission answer in onRequestPermissionsResult. Any other code reaching onActivityResult is
     * passed to MediaUtil, so its codes must differ from these.
     */
    private val CONTACT_REQUEST = 334
    private val SMS_PERMISSION_REQUEST = 121
    /**
     * The getter ignores the stored value and reads the system 12/24-hour setting on each access,
     * so the time picker follows the device setting at the moment it opens.
     */
    var is24HourFormat = false
        get() = DateFormat.is24HourFormat(this)

    /**
     * Survives rotation, so the message copy, the did-set flags and the MediaUtil reference
     * persist across recreated activities.
     */
    lateinit var model: AddActivityViewModel
    lateinit var realm: Realm
    /**
     * Set in onDestroy; the premium callback checks it so a result arriving after the screen is
     * gone does not build dialogs on a dead window.
     */
    var hasFinished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add)

        model = ViewModelProviders.of(this).get(AddActivityViewModel::class.java)
        realm = Realm.getDefaultInstance()

        // Only on first creation: after a configuration change the view model still holds the copy
        // being edited, so unsaved edits are kept and the database is not read again.
        if(model.message == null) {
            if(intent.hasExtra("message_id")) {
                val message = realm.where(Message::class.java).equalTo("id", intent.getIntExtra("message_id", 0)).findFirst()
                if(message != null) {
                    // copyFromRealm detaches the object, so later edits need no write transaction
                    // and stay unsaved until saveMessage writes them back.
                    model.message = realm.copyFromRealm(message)
                }
                // A stored message already has a date, time and repeat, so these flags make
                // setTextFields show its values instead of placeholders and let canSaveMessage
                // pass its date and time checks.
                model.didSetDate = true
                model.didSetTime = true
                model.didSetRepeat = true
            } else {
                // New messages start with all did-set flags false, so the save button stays
                // disabled until date and time are both picked.
                model.isNew = true
                model.message = Message()
            }
        }
        // The message may have been deleted since the link to it was made.
        if (model.message == null) {
            finish()
            return
        }

        // Rebuilt on every creation because it is handed the current activity, while the message
        // it attaches media to is the one kept in the view model.
        model.mediaUtil = MediaUtil(model.message!!, this)

        setTitle(R.string.add_event_nav_title)

        this.recipientsRecyclerView.setHasFixedSize(true)
        // Recipients are shown as a horizontal row of chips; fixed size means item changes do not
        // resize the list itself.
        this.recipientsRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        this.recipientsRecyclerView.adapter = RecipientsRecyclerAdapter()
        // A finger lifted over empty space in the list, where no chip is under it, opens the
        // contact picker and consumes the event. Over a chip it returns false, so the chip's own
        // click listener runs. Only ACTION_UP is acted on; down and move events pass through
        // untouched.
        this.recipientsRecyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onTouchEvent(rv: RecyclerView?, e: MotionEvent?) {

            }

            override fun onInterceptTouchEvent(rv: RecyclerView?, e: MotionEvent?): Boolean {
                if (e != null) {
                    when (e.action) {
                        MotionEvent.ACTION_UP -> {
                            if (rv?.findChildViewUnder(e.x, e.y) == null) {
                                val intent = Intent(this@AddActivity, ContactSelectActivity::class.java)
                                // The picker gets the current recipients as JSON, and its result
                                // replaces the whole list in onActivityResult.
                                intent.putExtra("contacts", model.message!!.recipients.arrayList().toJson())
                                startActivityForResult(intent, CONTACT_REQUEST)
                                return true
                            } else {
                                return false
                            }
                        }
                        else -> return false
                    }

                } else {
                    return false
                }
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

            }
        })

        setBackArrow(this)

        // The switch and the text are set before their listeners are attached further down. As a
        // result, restoring a saved message neither starts the premium and permission checks nor
        // rewrites the text into the model.
        if(!model.isNew) {
            setTextFields()
            this.editMessage.setText(model.message?.message)
            this.autosendSwitch.isChecked = model.message?.autoSend!!
        }

        // The date picker opens on the message's current date and assumes the message already has
        // one.
        this.editDate.setOnClickListener {
            val cal = Calendar.getInstance()
            cal.time = model.message!!.date!!

            val datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->
                cal.set(year, month, day)
                cal.set(Calendar.YEAR, year)
                cal.set(Calendar.MONTH, month)
                cal.set(Calendar.DATE, day)
                // Only year, month and day are replaced, so the hour and minute chosen earlier are
                // kept. For example, 14:30 on the 3rd becomes 14:30 on the 9th.
                model.message?.date = cal.time

                model.didSetDate = true

                setTextFields()
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))

            // Days before today are disabled in the picker; the time picker below has no such
            // limit.
            datePickerDialog.datePicker.minDate = Date().time
            datePickerDialog.show()
        }

        this.editTime.setOnClickListener {
            val cal = Calendar.getInstance()
            cal.time = model.message!!.date!!

            val timePickerDialog = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { timePicker, hour, minute ->
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                // Only hour and minute change; seconds and milliseconds stay as they were in the
                // previous date.
                model.message?.date = cal.time

                model.didSetTime = true

                setTextFields()
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), is24HourFormat)
            timePickerDialog.show()
        }

        this.editRepeat.setOnClickListener {
            // The position of each title becomes repeatType: the positive button stores
            // dialog.selectedIndex, and MessageUtil.getRepeatStringRes turns it back into a label.
            // The order of these seven titles must match that mapping; choosing the fifth title,
            // monthly, stores 4.
            MaterialDialog.Builder(this)
                    .items(listOf(getString(R.string.add_repeat_title_none), getString(R.string.add_repeat_title_daily),
                            getString(R.string.add_repeat_title_weekly), getString(R.string.add_repeat_title_everytwoweeks),
                            getString(R.string.add_repeat_title_monthly), getString(R.string.add_repeat_title_yearly),
                            getString(R.string.add_repeat_title_weekdays)))
                    .title(R.string.add_repeat_placeholder)
                    .itemsCallbackSingleChoice(-1) { dialog, view, which, text -> true }
                    .positiveText(R.string.ok_title)
                    .negativeText(R.string.cancel_title)
                    .onPositive { dialog, which ->
                        model.message?.repeatType = dialog.selectedIndex
                        model.didSetRepeat = true
                        setTextFields()
                    }
                    .onNegative { dialog, action ->
                        dialog.dismiss()
                        setTextFields()
                    }
                    .show().setSelectedIndex(model.message?.repeatType!!)
        }

        // Each keystroke copies the text into the model and recomputes the button, so saving
        // becomes possible as soon as the text is non-empty.
        this.editMessage.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                model.message?.message = s.toString()
                setTextFields()
            }
        })


        // The switch's new state is provisional. The real outcome is decided asynchronously, and
        // every path calls handleAutoSendSwitch, which sets the switch again. That re-enters this
        // listener only when the value actually changes, because CompoundButton notifies only on a
        // change, so a switch already off stays off without looping.
        this.autosendSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Local to one change event. It blocks a second billing flow, because
                // autoDismiss(false) keeps the dialog open after OK is pressed.
                var startedBuyingProcess = false
                PremiumUtil.hasAdFree(object: PremiumListener {
                    override fun onResult(hasAdFree: Boolean, isError: Boolean) {
                        // The ad-free answer arrives through a callback that can come after
                        // onDestroy, so nothing is shown once the screen has finished.
                        if(!hasFinished) {
                            if(isChecked) {
                                if(!hasAdFree) {
                                    // Without the purchase, this dialog offers to buy it and stays
                                    // open until the purchase succeeds, fails or the user
                                    // declines.
                                    MaterialDialog.Builder(this@AddActivity)
                                            .title(getString(R.string.alert_autosend_premium_title))
                                            .content(getString(R.string.alert_autosend_premium_message))
                                            .positiveText(R.string.yes_title)
                                            .negativeText(R.string.no_title)
                                            .autoDismiss(false)
                                            .onPositive { dialog, which ->
                                                if (!startedBuyingProcess) {
                                                    startedBuyingProcess = true

                                                    val client = BillingClient.newBuilder(this@AddActivity).setListener(object : PurchasesUpdatedListener {
                                                        override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
                                                            when (responseCode) {
                                                                // OK with a purchase list records the purchase,
                                                                // closes the dialog and turns auto-send on. OK
                                                                // without a list counts as a failure: cancel() runs
                                                                // the cancel listener, which turns the switch off.
                                                                BillingClient.BillingResponse.OK -> {
                                                                    if(purchases != null) {
                                                                        PremiumUtil.setHasAdFree(true)
                                                                        dialog.dismiss()

                                                                        handleAutoSendSwitch(true)
                                                                    } else {
                                                                        this@AddActivity.toast(getString(R.string.adfree_buy_error))
                                                                        dialog.cancel()
                                                                    }
                                                                }
                                                                // An already-owned item only records the flag; the
                                                                // dialog and the switch are left as they are.
                                                                BillingClient.BillingResponse.ITEM_ALREADY_OWNED -> {
                                                                    PremiumUtil.setHasAdFree(true)
                                                                }
                                                                BillingClient.BillingResponse.USER_CANCELED -> {

                                                                }
                                                                else -> {
                                                                    this@AddActivity.toast(getString(R.string.adfree_buy_error))
                                                                    dialog.cancel()
                                                                }
                                                            }
                                                        }
                                                    }).build()

                                                    // The purchase screen is launched from the setup
                                                    // callback because the client must be connected
                                                    // before buying.
                                                    client.startConnection(object : BillingClientStateListener {
                                                        override fun onBillingSetupFinished(responseCode: Int) {
                                                            client.buyAdFree(this@AddActivity)
                                                        }

                                                        override fun onBillingServiceDisconnected() {

                                                        }
                                                    })
                                                }
                                            }
                                            .onNegative { dialog, action ->
                                                dialog.dismiss()
                                                handleAutoSendSwitch(false)
                                            }
                                            .cancelListener(object : DialogInterface.OnCancelListener {
                                                // Back press, a tap outside or the dialog.cancel()
                                                // calls above all end here and switch auto-send off.
                                                override fun onCancel(dialog: DialogInterface?) {
                                                    handleAutoSendSwitch(false)
                                                }
                                            })
                                            .build()
                                            .show()
                                } else {
                                    // Owners of the purchase still need SMS permission. With it,
                                    // an explanation dialog asks for confirmation; without it, the
                                    // system request runs and the answer arrives in
                                    // onRequestPermissionsResult.
                                    if(this@AddActivity.hasSmsPermission()) {
                                        if(!isFinishing && !hasFinished) {
                                            MaterialDialog.Builder(this@AddActivity)
                                                    .title(getString(R.string.autosend_title))
                                                    .content(getString(R.string.autosend_explanation_message))
                                                    .positiveText(R.string.ok_title)
                                                    .negativeText(R.string.cancel_title)
                                                    .onPositive { dialog, which -> handleAutoSendSwitch(isChecked) }
                                                    .onNegative { dialog, which ->
                                                        dialog.dismiss()
                                                        handleAutoSendSwitch(false)
                                                    }
                                                    .cancelListener(object : DialogInterface.OnCancelListener {
                                                        override fun onCancel(dialog: DialogInterface?) {
                                                            handleAutoSendSwitch(false)
                                                        }
                                                    })
                                                    .build()
                                                    .show()
                                        }
                                    } else {
                                        requestAutoSendPermission()
                                    }
                                }
                            } else {
                                // Turning off needs no checks, but still waits for the ad-free
                                // callback because that call is made first.
                                handleAutoSendSwitch(false)
                            }
                        }
                    }
                })
            }

        })

        this.uploadMedia.setOnClickListener {
            // The picked media comes back through the else branch of onActivityResult.
            model.mediaUtil?.pickMedia()
        }

        this.fab.setOnClickListener {
            // Saves or sends, depending on model.shouldSave, and only while the button is enabled.
            saveMessage()
        }

        // When the launching screen reports that an ad was shown, a snackbar offers ad removal
        // once the shared billing client connects.
        if(intent != null && intent.hasExtra("didShowAd") && intent.getBooleanExtra("didShowAd", false)) {
            PremiumUtil.getBillingClient().connect(object : ConnectionListener {
                override fun onConnect() {
                    Snackbar.make(contentView, getString(R.string.snackbar_remove_ads), Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.snackbar_remove_ads_button), object : View.OnClickListener {
                                override fun onClick(view: View) {
                                    PremiumUtil.getBillingClient().buyAdFree(this@AddActivity)
                                }
                            })
                            .show()
                }
            })

        }

        // Tapping the backdrop around the contact popup closes it.
        this@AddActivity.contact_spinner_wrapper.setOnClickListener {
            this@AddActivity.contact_spinner_wrapper.hide()
        }

        // Media upload stays hidden for auto-send messages, matching what
        // handleAutoSendSwitch(true) does.
        if(model.message != null && model.message?.autoSend!!) {
            uploadMedia.hide()
        }

        setTextFields()
    }

    /**
     * Returns true only in save mode with date and time chosen, at least one recipient and
     * non-empty text. For example, with date, time and one recipient but empty text it returns
     * false. It also greys out and disables the button first; setTextFields then sets the final
     * state from the result.
     */
    private fun canSaveMessage(): Boolean {
        if(model.shouldSave) {
            fab.isEnabled = false
            fab.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorGrey))
            if(model.didSetDate) {
                if(model.didSetTime) {
                    if(model.message?.recipients?.size!! > 0) {
                        if(model.message?.message != null && model.message!!.message!!.isNotEmpty()) {
                            return true
                        }
                    }
                }
            }
            return false
        }
        return false
    }

    /**
     * Settles the auto-send state: on hides media upload and warns if files are already attached
     * (they stay on the message), off shows it again. The switch and model.autoSend are updated
     * together and the screen is redrawn.
     */
    fun handleAutoSendSwitch(on: Boolean) {
        if(on) {
            if(model.message!!.files.size > 0) {
                Snackbar.make(contentView, getString(R.string.snackbar_media_not_supported_autosend), Snackbar.LENGTH_LONG).show()
            }
            this.uploadMedia.hide()
        } else {
            this.uploadMedia.show()
        }

        // Setting a different value re-fires the switch listener; with on=false that path ends
        // back here with no further change.
        this.autosendSwitch.isChecked = on
        model.message?.autoSend = on

        this.setTextFields()
    }

    /**
     * The rationale dialog appears when the system says an explanation is due, typically after an
     * earlier denial; otherwise the system request runs directly. Cancelling or declining the
     * dialog turns auto-send off.
     */
    fun requestAutoSendPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)) {
            MaterialDialog.Builder(this)
                    .title(R.string.permission_alert_sms_title)
                    .content(R.string.permission_alert_content)
                    .positiveText(R.string.ok_title)
                    .negativeText(R.string.cancel_title)
                    .onPositive { dialog, which ->
                        ActivityCompat.requestPermissions(this@AddActivity, arrayOf(Manifest.permission.SEND_SMS), SMS_PERMISSION_REQUEST)
                        dialog.dismiss()
                    }
                    .cancelListener(object : DialogInterface.OnCancelListener {
                        override fun onCancel(dialog: DialogInterface?) {
                            handleAutoSendSwitch(false)
                        }
                    })
                    .onNegative { dialog, which ->
                        dialog.dismiss()
                        handleAutoSendSwitch(false)
                    }
                    .build()
                    .show()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), SMS_PERMISSION_REQUEST)
        }
    }

    /**
     * The switch still shows the user's choice while the request is open, so granting keeps it and
     * denying forces it off. For example, the user turns it on and grants, so
     * handleAutoSendSwitch(true) hides media upload.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if(requestCode == SMS_PERMISSION_REQUEST) {
            if(this.hasSmsPermission()) {
                handleAutoSendSwitch(this.autosendSwitch.isChecked)
            } else {
                handleAutoSendSwitch(false)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing Realm here ends the instance opened in onCreate; the message copy stays usable
        // because it is detached.
        realm.close()

        hasFinished = true
    }

    /**
     * In save mode it writes the copy in one transaction; in send mode it hands the message to
     * MessageUtil.sendMessage. Either way, it then schedules the message with NotificationUtil.
     */
    private fun saveMessage() {
        if(this.fab.isEnabled) {
            if (model.shouldSave) {
                if (model.message != null) {
                    realm.beginTransaction()
                    if (model.message!!.id != 0) {

                    }
                    // insertOrUpdate writes the detached copy back, replacing a stored object with
                    // the same primary key.
                    realm.insertOrUpdate(model.message!!)
                    realm.commitTransaction()

                    setTextFields()

                    // Only new messages close the screen after saving; edited ones stay open.
                    // Archived messages skip navigating up, so finish alone returns to the
                    // previous screen.
                    if (model.isNew) {
                        if (!model.message!!.isArchive) {
                            NavUtils.navigateUpFromSameTask(this)
                        }
                        finish()
                    }
                }
            } else {
                MessageUtil.sendMessage(model.message!!, supportFragmentManager)
            }

            if (model.message != null) {
                // Runs even after finish(), because finish only schedules the close and does not
                // stop this method.
                NotificationUtil.scheduleMessage(model.message!!)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == CONTACT_REQUEST) {
            if(resultCode == RESULT_OK) {
                // The picker returns the full selection as JSON under "contacts". The current list
                // is only the receiver for fromJson, and the parsed list replaces every recipient.
                // A cancelled picker leaves the recipients unchanged.
                val json = data?.extras?.getString("contacts")!!

                var contacts: ArrayList<Recipient>? = null
                if (model.message != null && model.message?.recipients != null) {
                    val list = model.message?.recipients?.arrayList()
                    if (list != null) {
                        contacts = list.fromJson(json)
                    }
                }

                // Clearing before adding means contacts deselected in the picker are dropped, not
                // kept alongside the new ones.
                model.message?.recipients?.clear()
                model.message?.recipients?.addAll(contacts!!)
            }
        } else {
            // Every other request code is treated as a media result.
            model.mediaUtil?.activityResult(requestCode, resultCode, data)
        }

        // Runs for every result, cancelled ones included, so chips and the button always reflect
        // the current list.
        setTextFields()
    }

    /**
     * Highlights one entry of the contact popup. It first paints the main and secondary views
     * white with dark text, then colours the given secondary view or, when it is null, the main
     * view. For example, tapping the second number turns that row primary and dims the main view's
     * remove icon to 0.3 alpha.
     */
    fun setSmallViewEnabled(largeView: View? = null, smallViews: List<View>, mainView: View) {
        mainView.setBackgroundColor(resources.getColor(R.color.colorWhite))
        mainView.recipientPopupImage.setBackgroundResource(R.drawable.no_image_background)
        mainView.recipientPopupLetter.setTextColor(resources.getColor(R.color.colorPrimary))
        mainView.recipientPopupName.setTextColor(Color.BLACK)
        mainView.recipientPopupInfo.setTextColor(Color.BLACK)
        mainView.recipientPopupRemove.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
        mainView.recipientPopupRemove.alpha = 0.3f

        for(view in smallViews) {
            view.setBackgroundColor(resources.getColor(R.color.colorWhite))
            view.numberDescription.setTextColor(Color.BLACK)
            view.number.setTextColor(Color.BLACK)
        }

        if(largeView != null) {
            largeView.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            largeView.numberDescription.setTextColor(Color.WHITE)
            largeView.number.setTextColor(Color.WHITE)
        } else {
            mainView.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            mainView.recipientPopupImage.setBackgroundResource(R.drawable.no_image_background_inverted)
            mainView.recipientPopupLetter.setTextColor(resources.getColor(R.color.colorWhite))
            mainView.recipientPopupName.setTextColor(Color.WHITE)
            mainView.recipientPopupInfo.setTextColor(Color.WHITE)
            mainView.recipientPopupRemove.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            mainView.recipientPopupRemove.alpha = 1.0f
        }

        setTextFields()
    }

    /**
     * Called after every change. It rebuilds the chips through notifyDataSetChanged, fills date,
     * time and repeat only once their flags are set, and picks the button icon and state. In send
     * mode the button is always enabled with the send icon.
     */
    fun setTextFields() {
        val count = model.message!!.recipients!!.size
        this.editRecipients.text = if(count > 0) { getString(R.string.to) } else { getString(R.string.add_contact_placeholder) }
        this.recipientsRecyclerView.adapter!!.notifyDataSetChanged()

        val selectedColor = resources.getColor(R.color.colorDark)

        // Until the flags are set, the placeholder text and colour from the layout remain.
        if(model.didSetDate) {
            this.editDate.text = model.message!!.date!!.formatDate()
            this.editDate.setTextColor(selectedColor)
        }

        if(model.didSetTime) {
            this.editTime.text = model.message!!.date!!.formatTime()
            this.editTime.setTextColor(selectedColor)
        }

        if(model.didSetRepeat) {
            this.editRepeat.setText(MessageUtil.getRepeatStringRes(model.message!!.repeatType!!))
            this.editRepeat.setTextColor(selectedColor)
        }

        if(model.shouldSave) {
            this.fab.setImageResource(R.drawable.ic_check_white_24dp)
            if(canSaveMessage()) {
                this.fab.isEnabled = true
                this.fab.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
            } else {
                this.fab.isEnabled = false
                this.fab.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorGrey))
            }
        } else {
            this.fab.setImageResource(R.drawable.ic_send_white_24dp)
            this.fab.isEnabled = true
            this.fab.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
        }
    }

    /**
     * Rebuilds the popup from scratch each time. The main row shows the name, the first phone
     * number (or the first email when there is none) and the initials. Each further phone number
     * becomes a small row. Tapping a row makes its value the recipient's active address and
     * highlights it.
     */
    fun showContactPopup(recipient: Recipient) {
        this.contact_spinner_content.removeAllViews()
        val smallViews = ArrayList<View>()

        val mainView = layoutInflater.inflate(R.layout.layout_recipient_popup, contact_spinner_content, false)
        mainView.recipientPopupName.text = recipient.displayName
        if(recipient.phoneNumbers!!.size > 0) {
            mainView.recipientPopupInfo.text = recipient.phoneNumbers!!.values.first()
        } else {
            if(recipient.emails!!.size > 0) {
                mainView.recipientPopupInfo.text = recipient.emails!!.values.first()
            }
        }

        mainView.recipientPopupLetter.text = recipient.firstLetters
        mainView.recipientPopupRemove.setOnClickListener {
            // Removes the first recipient with the same contactId, then hides the popup and
            // redraws.
            val selectedRecipient = model.message?.recipients?.find { results -> results.contactId == recipient.contactId }
            model.message?.recipients?.remove(selectedRecipient)

            recipientsRecyclerView.adapter!!.notifyDataSetChanged()
            contact_spinner_wrapper.hide()

            setTextFields()
        }
        mainView.setOnClickListener {
            // Tapping the main row makes the first phone number, or else the first email, active.
            if(recipient.phoneNumbers!!.size > 0) {
                recipient.active = recipient.phoneNumbers?.values?.first()
            } else {
                if(recipient.emails!!.size > 0) {
                    recipient.active = recipient.emails?.values?.first()
                }
            }
            setSmallViewEnabled(smallViews = smallViews, mainView = mainView)
        }
        contact_spinner_content.addView(mainView)

        // The first number is already shown in the main view
        var index = 0
        recipient.phoneNumbers?.forEach { number ->
            if(index > 0) {
                val smallView = layoutInflater.inflate(R.layout.layout_recipient_popup_small, contact_spinner_content, false)
                smallView.numberDescription.text = number.key
                smallView.number.text = number.value
                contact_spinner_content.addView(smallView)
                smallViews.add(smallView)

                smallView.setOnClickListener {
                    recipient.active = number.value
                    setSmallViewEnabled(smallView, smallViews, mainView)
                }

                // Only secondary numbers are highlighted when the popup opens. If the active value
                // is the first number or an email, the popup keeps the layout's own colours.
                if(recipient.active == number.value) {
                    setSmallViewEnabled(smallView, smallViews, mainView)
                }
            }

            index++
        }

        contact_spinner_wrapper.show()
    }

    /**
     * Reads straight from model.message.recipients and keeps no copy, so every change to that list
     * must be followed by notifyDataSetChanged, as setTextFields does.
     */
    inner class RecipientsRecyclerAdapter : RecyclerView.Adapter<RecipientsRecyclerAdapter.ViewHolder>() {
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
            return ViewHolder(layoutInflater.inflate(R.layout.layout_recipient, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
            val pos = holder?.layoutPosition
            // The recipient is looked up by the holder's layout position in the live list.
            val recipient = model.message?.recipients?.let { results -> results[pos!!] }

            // The item view itself is disabled, so taps go to the contact_chip listener below.
            holder?.itemView?.isEnabled = false
            holder?.itemView?.recipientName?.text = recipient?.displayName
            // The picture is shown only when its URI exists; otherwise the chip shows the first
            // character of the display name.
            if(recipient?.picture != null && Uri.parse(recipient?.picture).exists()) {
                holder?.itemView?.recipientImage?.setImageURI(Uri.parse(recipient?.picture))
                holder?.itemView?.recipientLetter?.visibility = View.GONE
                holder?.itemView?.recipientImage?.visibility = View.VISIBLE
            } else {
                holder?.itemView?.recipientImage?.setImageDrawable(null)
                holder?.itemView?.recipientImage?.visibility = View.GONE
                holder?.itemView?.recipientLetter?.visibility = View.VISIBLE
                holder?.itemView?.recipientLetter?.text = recipient?.displayName?.first().toString()
            }

            holder?.itemView?.contact_chip?.setOnClickListener {
                showContactPopup(recipient!!)
            }
        }

        override fun getItemCount(): Int {
            // The count comes from the same list onBindViewHolder indexes, so positions stay
            // within its bounds.
            return model.message!!.recipients!!.size
        }
    }
}
