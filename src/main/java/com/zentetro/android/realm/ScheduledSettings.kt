/*
 * Stores the app's single settings record in Realm and runs the birthday import, update and delete
 * flows started from the settings screen. Persisted fields are written through setters that each
 * open and commit their own transaction. The @Ignore fields carry the fetched contacts, the dialog
 * answer, a follow-up runnable and a flow type from the confirmation dialog to the point where
 * they can be written. importBirthdays and updateBirthdays fill those fields and check
 * PremiumUtil.hasAdFree. They then show the premium screen, request SMS permission, or write at
 * once; after a permission result, handlePermissionResult reads tempType to resume the matching
 * handler.
 */
package com.zentetro.android.realm

import android.app.Activity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.zentetro.android.R
import com.zentetro.android.ScheduledApplication
import com.zentetro.android.ui.SettingsActivity
import com.zentetro.android.utils.ContactUtil
import com.zentetro.android.utils.Message.MessageUtil
import com.zentetro.android.utils.PremiumListener
import com.zentetro.android.utils.PremiumUtil
import com.zentetro.android.utils.notifications.NotificationUtil
import com.zentetro.android.utils.toast
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import org.jetbrains.anko.doAsync

/**
 * Realm model whose init block gives every new instance id 1, so inserting a new instance through
 * getSettings writes under the same primary key each time.
 */
open class ScheduledSettings() : RealmObject() {
    @PrimaryKey private var id : Int = 0
    fun getId() : Int {return id}
    fun setId(value : Int) {
        id = value
    }

    /**
     * Not persisted; holds the messages returned by ContactUtil.getBirthDays until
     * handleImportBirtdays or handleUpdateBirthdays writes them.
     */
    @Ignore private var tempBdays = ArrayList<Message>()
    fun getTempBdays() : ArrayList<Message> {return tempBdays}
    fun setTempBdays(value : ArrayList<Message>) {
        tempBdays = value
    }

    /**
     * Not persisted; the button pressed on the autosend question, and only POSITIVE lets the
     * handlers set autoSend.
     */
    @Ignore private var tempWhich: DialogAction? = null
    fun getTempWhich() : DialogAction? {return tempWhich}
    fun setTempWhich(value : DialogAction?) {
        tempWhich = value
    }

    /**
     * Not persisted; only importBirthdays sets it, and handleImportBirtdays runs it when its
     * summary dialog is confirmed.
     */
    @Ignore private var tempRunnable: Runnable? = null
    fun getTempRunnable() : Runnable? {return tempRunnable}
    fun setTempRunnable(value : Runnable?) {
        tempRunnable = value
    }

    // 1 = import birthdays, 2 = update birthdays; picked up again after the SMS permission result
    @Ignore private var tempType: Int? = null
    fun getTempType() : Int? {return tempType}
    fun setTempType(value : Int?) {
        tempType = value
    }

    private var didFinishOnboarding = false
    fun getDidFinishOnboarding() : Boolean {return didFinishOnboarding}
    fun setDidFinishOnboarding(value : Boolean) {
        // Writing a field of a managed RealmObject needs an open write transaction, so each
        // persisted setter wraps its write in one, on one instance that it then closes.
        val realm = realm
        realm.beginTransaction()
        didFinishOnboarding = value
        realm.commitTransaction()
        realm.close()
    }

    private var didShowRemovedSubscriptionDialog = false
    fun getDidShowRemovedSubscriptionDialog() : Boolean {return didShowRemovedSubscriptionDialog}
    fun setDidShowRemovedSubscriptionDialog(value : Boolean) {
        val realm = realm
        realm.beginTransaction()
        didShowRemovedSubscriptionDialog = value
        realm.commitTransaction()
        realm.close()
    }

    private var notificationsEnabled = true
    fun getNotificationsEnabled() : Boolean {return notificationsEnabled}
    fun setNotificationsEnabled(value : Boolean) {
        val realm = realm
        realm.beginTransaction()
        notificationsEnabled = value
        realm.commitTransaction()
        realm.close()
        // Started after the commit, so the reschedule reads the new value.
        doAsync {
            NotificationUtil.reScheduleAllMessages()
        }
    }

    private var timesAppOpened = 0
    fun getTimesAppOpened() : Int {return timesAppOpened}
    fun setTimesAppOpened(value : Int) {
        val realm = realm
        realm.beginTransaction()
        timesAppOpened = value
        realm.commitTransaction()
        realm.close()
    }

    /**
     * The persisted setters call beginTransaction, commitTransaction and close on what this returns.
     */
    override fun getRealm(): Realm {
        // Each call hands out a separate reference to the default instance, so the close in each
        // setter balances the getDefaultInstance it just triggered.
        return Realm.getDefaultInstance()
    }

    /**
     * Persisted list of ServiceSetting entries, one per active service id; null until assigned.
     */
    private var activeServices : RealmList<ServiceSetting>? = null
    /**
     * Maps each stored service id to its index in MessageUtil.getServices() to preselect dialog
     * items, e.g. services [A, B, C] with stored ids of C then A give [2, 0], and an id no longer
     * offered gives -1.
     */
    fun getActiveServicePositions() : Array<Int> {
        val services = MessageUtil.getServices()
        val actual = ArrayList<Int>()
        if(activeServices != null) {
            for (availableService in activeServices!!) {
                // index of the matching service, -1 if it is no longer available
                actual.add(services.indexOfFirst { it.serviceId == availableService.id })
            }
        }

        return actual.toTypedArray()
    }
    fun getActiveServices() : RealmList<ServiceSetting>? {return activeServices}
    fun setActiveServices(value : RealmList<ServiceSetting>?) {
        activeServices = value
    }
    /**
     * Rebuilds the active list from dialog indices inside one transaction; e.g. [0, 2] stores the
     * ids of services[0] and services[2], -1 entries are skipped, and if activeServices is null
     * the safe calls leave it null.
     */
    fun setActiveServices(ints : Array<Int>) {
        val services = MessageUtil.getServices()
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        activeServices?.clear()
        // An empty array gives the range 0..-1, which runs no iterations, so the list is just
        // cleared.
        for(i in 0 .. (ints.size - 1)) {
            val index = ints[i]
            if(index != -1) {
                activeServices?.add(ServiceSetting(services[index].serviceId))
            }
        }
        realm.commitTransaction()
        realm.close()
    }
    /**
     * Defaults for a freshly constructed object, applied before any setter can run.
     */
    init {
        tempBdays = ArrayList()
        //defaults
        id = 1
        notificationsEnabled = true
    }

    /**
     * True when at least one non-archived birthday message exists; also closes the instance only
     * after the size has been read.
     */
    fun hasBirthdays(): Boolean {
        val realm = Realm.getDefaultInstance()

        // Fields are named as strings, so they must match the Message properties exactly.
        var array = realm.where(Message::class.java)
                .equalTo("isBirthday",true)
                .equalTo("isArchive",false).findAll()

        return (array.size > 0).also { realm.close() }
    }

    /**
     * After confirmation, deletes every non-archived birthday message in one transaction and then
     * runs the optional runnable; cancelling changes nothing.
     */
    fun deleteBirthdays(context: Activity, runnable: Runnable? = null) {
        MaterialDialog.Builder(context)
                .title(R.string.alert_birthdays_delete_title)
                .content(R.string.alert_birthdays_delete_confirm)
                .positiveText(R.string.ok_title)
                .negativeText(R.string.cancel_title)
                .onPositive { dialog, which ->
                    val realm = Realm.getDefaultInstance()
                    realm.beginTransaction()
                    realm.where(Message::class.java)
                            .equalTo("isBirthday",true)
                            .equalTo("isArchive",false)
                            .findAll().deleteAllFromRealm()
                    realm.commitTransaction()
                    realm.close()
                    if (runnable != null) {
                        runnable.run()
                    }
                    dialog.dismiss()

                }
                .build()
                .show()
    }
    /**
     * Lists every available service by name and preselects the stored ones through
     * getActiveServicePositions.
     */
    fun manageServices(activity:Activity) {

        var availableServices = MessageUtil.getServices()

        var list : ArrayList<String> = ArrayList()
        for (service in availableServices) {
            list.add(service.name)
        }

        MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.settings_select_services_title))
                .items(list)
                .itemsCallbackMultiChoice(getActiveServicePositions(), { dialog, which, text
                    ->
                        setActiveServices(which)
                        // Returning true lets the dialog accept the selection that
                        // setActiveServices has just stored.
                        true
                })
                .positiveText(R.string.ok_title)
                .negativeText(R.string.cancel_title)
                .build()
                .show()
    }
    /**
     * Asks for confirmation, shows an indeterminate progress dialog, and reads contacts off the
     * main thread. Back on the UI thread it either asks about autosend or reports that no
     * birthdays were found.
     */
    fun importBirthdays(context:Activity,runnable: Runnable? = null) {
        MaterialDialog.Builder(context)
                .title(R.string.alert_imported_title)
                .content(R.string.alert_import_prompt)
                .positiveText(R.string.import_title)
                .negativeText(R.string.cancel_title)
                .onPositive { dialog, _ ->
                    val importingDialog = MaterialDialog.Builder(context)
                            .title(context.getString(R.string.importing_birthdays_progress_title))
                            .content(context.getString(R.string.importing_birthdays_progress_message))
                            .progress(true, 0)
                            .show()

                    // ContactUtil.getBirthDays runs on a background thread, so every dialog after
                    // it is posted back through runOnUiThread.
                    doAsync {
                        val bdays = ContactUtil.getBirthDays()
                        context.runOnUiThread {
                            importingDialog.dismiss()
                            if (bdays.size > 0) {
                                MaterialDialog.Builder(context)
                                        .title(R.string.autosend_birthdays_title)
                                        .content(R.string.autosend_birthdays_message)
                                        .positiveText(R.string.yes_title)
                                        .negativeText(R.string.no_title)
                                        .onAny { _: MaterialDialog, which: DialogAction ->
                                            setTempBdays(bdays)
                                            // The state is saved before the premium check so that
                                            // a later permission result can resume with tempType
                                            // 1, which routes to handleImportBirtdays.
                                            setTempRunnable(runnable)
                                            setTempWhich(which)
                                            setTempType(1)

                                            PremiumUtil.hasAdFree(object : PremiumListener {
                                                override fun onResult(hasAdFree: Boolean, error : Boolean) {
                                                    // Without ad-free nothing is written; only a
                                                    // SettingsActivity shows the premium screen, and any
                                                    // other activity gets no response.
                                                    if(!hasAdFree) {
                                                        if(context is SettingsActivity) {
                                                            context.showGetPremium()
                                                        }
                                                    }  else {
                                                        // When permission is missing the write waits for
                                                        // handlePermissionResult; activities that are not
                                                        // SettingsActivity skip the check and import at
                                                        // once.
                                                        if(context is SettingsActivity && !context.hasSmsPermission) {
                                                            context.requestSmsPermission()
                                                        } else {
                                                            handleImportBirtdays(context)
                                                        }
                                                    }
                                                }
                                            })
                                        }.build()
                                        .show()
                            } else {
                                // With no birthdays found, the runnable still runs once the user
                                // confirms.
                                MaterialDialog.Builder(context)
                                        .title(R.string.import_no_birthdays_title)
                                        .content(context.getString(R.string.import_no_birthdays))
                                        .positiveText(R.string.ok_title)
                                        .onPositive { noBirthdaysDialog, which ->
                                            if (runnable != null) {
                                                runnable.run()
                                            }
                                            noBirthdaysDialog.dismiss()
                                        }
                                        .build()
                                        .show()
                            }
                            // Dismisses the first confirmation dialog once a follow-up dialog is
                            // showing.
                            dialog.dismiss()

                        }
                    }
                }
                .build()
                .show()
    }
    /**
     * Same premium and permission routing as importBirthdays, but contacts are read on the calling
     * thread with no progress dialog, nothing appears when none are found, and tempRunnable is
     * left as it was.
     */
    fun updateBirthdays(context: Activity) {
        val bdays = ContactUtil.getBirthDays()
        if(bdays.size > 0) {
            MaterialDialog.Builder(context)
                    .title(R.string.autosend_birthdays_title)
                    .content(R.string.autosend_birthdays_message)
                    .positiveText(R.string.yes_title)
                    .negativeText(R.string.no_title)
                    .onAny { dialog: MaterialDialog, which: DialogAction ->
                        setTempWhich(which)
                        setTempBdays(bdays)
                        setTempType(2)
                        PremiumUtil.hasAdFree(object : PremiumListener {
                            override fun onResult(hasAdFree: Boolean, error : Boolean) {
                                if(!hasAdFree) {
                                    (context as? SettingsActivity)?.showGetPremium()
                                } else {
                                    if(context is SettingsActivity && !context.hasSmsPermission) {
                                        context.requestSmsPermission()
                                    } else {
                                        handleUpdateBirthdays(context)
                                    }
                                }
                            }
                        })
                    }.build()
                    .show()
        }
    }

    /**
     * Ignores the request code and grant results and resumes purely from tempType; null or any
     * other value does nothing. On denial the handlers still write, leaving autoSend unset because
     * hasSmsPermission is false.
     */
    fun handlePermissionResult(context: Activity,requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(tempType) {
            1  -> { handleImportBirtdays(context)}
            2 -> {handleUpdateBirthdays(context)}
        }
    }
    /**
     * Inserts only contacts without an active birthday message and counts them, e.g. three fetched
     * contacts where one already has a message gives two inserts and a toast for 2.
     */
    fun handleUpdateBirthdays(context: Activity) {
        val realm = Realm.getDefaultInstance()
        // This query also returns archived messages, which the inner check then filters out.
        val all = realm.where(Message::class.java).equalTo("isBirthday",true).findAll()
        var index = 0

        realm.beginTransaction()
        for (message in this.tempBdays) {
            // Messages without recipients are neither written nor counted.
            if (message.recipients.size > 0) {
                // skip contacts that already have an active birthday message
                var other = false
                for(a in all) {
                    // Compares only the first recipient's contactId of each message.
                    if(a.recipients.size > 0 && a.isBirthday && !a.isArchive && a.recipients[0]!!.contactId == message.recipients[0]!!.contactId) {
                        other = true
                        break
                    }
                }
                if (!other) {
                    // autoSend is set only for a POSITIVE answer from a SettingsActivity that has
                    // SMS permission while the cached ad-free flag is true; otherwise the message
                    // keeps its value.
                    if (this.tempWhich == DialogAction.POSITIVE) {
                        if(context is SettingsActivity && context.hasSmsPermission &&
                                PremiumUtil.getHasAdFree()) {
                            message.autoSend = true
                        }
                    }
                    realm.insertOrUpdate(message)
                    index++
                }
            }
        }
        realm.commitTransaction()
        realm.close()

        var toastText = ""

        // Exactly one uses the singular string; zero and every other count use the count string.
        if(index == 1) {
            toastText = ScheduledApplication.appContext.getString(R.string.alert_updated_birthdays_single, index)
        } else  {
            toastText = ScheduledApplication.appContext.getString(R.string.alert_updated_birthdays_count, index)
        }
        ScheduledApplication.appContext.toast(toastText)

    }
    /**
     * Writes every fetched message with no duplicate check; insertOrUpdate replaces any stored row
     * that has the same primary key.
     */
    fun handleImportBirtdays(context: Activity) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        for (message in this.tempBdays) {
            if (this.tempWhich == DialogAction.POSITIVE) {
                if(context is SettingsActivity && context.hasSmsPermission &&
                        PremiumUtil.getHasAdFree()) {
                    message.autoSend = true
                }
            }
            realm.insertOrUpdate(message)
        }
        realm.commitTransaction()
        realm.close()

        var importText = String()
        // The summary counts all fetched messages, since none are skipped here.
        if(tempBdays.size == 1) {
            importText = context.getString(R.string.alert_imported_single)
        } else {
            importText = context.getString(R.string.alert_imported_count,tempBdays.size)
        }

        MaterialDialog.Builder(context)
                .title(R.string.import_birthdays_alert_title)
                .content(importText)
                .positiveText(R.string.ok_title)
                .onPositive { dialog, which ->
                    if (tempRunnable != null) {
                        // Runs the runnable that importBirthdays stored in tempRunnable.
                        tempRunnable!!.run()
                    }
                    dialog.dismiss()
                }
                .build()
                .show()
    }

    companion object {
        /**
         * Returns the first stored settings row. The instance opened here stays open, which keeps
         * the returned managed object readable.
         */
        fun getSettings(): ScheduledSettings {
            val realm = Realm.getDefaultInstance()
            var settings = realm.where(ScheduledSettings::class.java).findFirst()
            if (settings == null) {
                val newSettings = ScheduledSettings()
                realm.beginTransaction()
                val services = RealmList<ServiceSetting>()
                for (service in MessageUtil.getServices()) {
                    services.add(ServiceSetting(service.serviceId))
                }
                // newSettings is still unmanaged, so this plain setter assigns the list without a
                // transaction, and insertOrUpdate then copies the object together with the list.
                newSettings.setActiveServices(services)
                realm.insertOrUpdate(newSettings)
                realm.commitTransaction()
                // The second call finds the row just committed and returns that managed object
                // rather than the unmanaged newSettings.
                settings = getSettings()
            }
            return settings
        }
    }

}
