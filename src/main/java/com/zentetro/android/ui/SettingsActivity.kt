/*
 * Shows the app's settings screen as a list of expandable groups, each a SettingItem with a header
 * and a column of sub-item rows, drawn by the inner SettingsAdapter. addSettings builds four
 * groups in onCreate. Each group's SettingClickListener gets the index of the tapped row and
 * passes the action to ScheduledSettings, billing, a permission request or an outside intent.
 * Which rows are visible is decided at bind time from two pieces of shared state:
 * settingsObject.hasBirthdays() and the hasAdFree field. Any change to either must be followed by
 * notifyDataSetChanged to appear. Contact and SMS permission requests return through
 * onRequestPermissionsResult using the BD_IMPORT, BD_UPDATE and 123 request codes.
 */
package com.zentetro.android.ui

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.zentetro.android.R
import com.zentetro.android.realm.ScheduledSettings
import com.zentetro.android.utils.ConnectionListener
import com.zentetro.android.utils.PremiumListener
import com.zentetro.android.utils.PremiumUtil
import com.zentetro.android.utils.buyAdFree
import com.zentetro.android.utils.connect
import com.zentetro.android.utils.hasAdFree
import com.zentetro.android.utils.hide
import com.zentetro.android.utils.show

import io.intercom.android.sdk.Intercom
import kotlinx.android.synthetic.main.activity_settings.*
import kotlinx.android.synthetic.main.layout_settings_subview.view.*
import kotlinx.android.synthetic.main.layout_settings_view.view.*
import org.jetbrains.anko.toast

class SettingsActivity : AppCompatActivity() {

    /**
     * One group in the list. The index of a label in subItems is the position passed to
     * clickListener, so reordering subItems changes which action each row triggers. extended lives
     * on the item rather than the view, so the adapter's toggle survives rebinds.
     */
    inner class SettingItem {
        var title: String = ""
        var subTitle = ""
        @DrawableRes
        var icon: Int = R.drawable.ic_cake_black_24dp
        var subItems: List<String> = listOf()
        var extended: Boolean = false
        var clickListener: SettingClickListener? = null
    }

    /**
     * Shared ScheduledSettings instance, read at bind time for birthdays and notifications and
     * used for every birthday, service and permission action.
     */
    var settingsObject = ScheduledSettings.getSettings()

    /**
     * Backing list for the adapter, filled by addSettings. Indexes here are adapter positions, and
     * setExtendedData reads the neighbours on either side.
     */
    var settings: List<SettingItem> = listOf()

    inner class SettingsAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // Rebuilds the whole row on every bind: it sets the header, builds a fresh vertical
        // LinearLayout of sub-rows, applies per-label visibility rules and then applies the
        // expansion state.
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            // The position parameter is shadowed by the holder's layoutPosition, so lookups use
            // where the holder currently sits.
            val position = holder!!.layoutPosition
            val setting = settings[position]
            // Each bind appends a new sub-item layout into subItems, so the holder is kept out of
            // the recycle pool rather than reused for another group.
            holder.setIsRecyclable(false)

            holder.itemView.image.setImageResource(setting.icon)
            holder.itemView.title.text = setting.title
            holder.itemView.subtitle.text = setting.subTitle

            // Container for this bind's sub-rows; it is attached to itemView.subItems once, after
            // the loop.
            val subItemsLayout = LinearLayout(this@SettingsActivity)
            subItemsLayout.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            subItemsLayout.orientation = LinearLayout.VERTICAL

            for (i in setting.subItems.indices) {
                val str = setting.subItems[i]
                // Inflated against subItems only for layout params; it is not attached there
                // (false) but added to subItemsLayout below.
                val subView = layoutInflater.inflate(R.layout.layout_settings_subview, holder.itemView.subItems, false) as RelativeLayout
                subView.settings_name.text = str
                // Reports the label's index, so the third birthday row reports 2, which the
                // birthday listener treats as delete.
                subView.settings_name.setOnClickListener {
                    setting.clickListener?.onClick(i)
                }
                // These rules compare the shown label with string resources, so they follow the
                // localized text. When birthdays exist, the import row is hidden and update is
                // shown. Otherwise the reverse applies, and delete is dimmed to half alpha with
                // its click removed.
                if (settingsObject.hasBirthdays()) {
                    if (str == getString(R.string.alert_imported_title)) {
                        subView.hide()
                    }
                    if (str == getString(R.string.settings_button_update_birthdays)) {
                        subView.show()
                    }
                } else {
                    if (str == getString(R.string.alert_birthdays_delete_title)) {
                        subView.settings_name.alpha = 0.5f
                        subView.settings_name.setOnClickListener(null)
                    }
                    if (str == getString(R.string.alert_imported_title)) {
                        subView.show()
                    }
                    if (str == getString(R.string.settings_button_update_birthdays)) {
                        subView.hide()
                    }
                }
                // The owned ad-free label is only informational: it is dimmed and not clickable.
                if (str == getString(R.string.has_ad_free)) {
                    subView.settings_name.alpha = 0.5f
                    subView.settings_name.setOnClickListener(null)
                }
                // The notifications row is the only one with a visible switch. Its state is read
                // from and written straight to settingsObject, and tapping the label itself does
                // nothing.
                if (str == getString(R.string.notifications)) {
                    subView.settingsSwitch.visibility = View.VISIBLE
                    subView.settingsSwitch.isChecked = settingsObject.getNotificationsEnabled()
                    subView.settingsSwitch.setOnCheckedChangeListener { compoundButton, b ->
                        settingsObject.setNotificationsEnabled(b)
                    }
                    subView.settings_name.setOnClickListener(null)
                } else {
                    subView.settingsSwitch.visibility = View.GONE
                }
                // One of the buy and has-ad-free rows is shown, chosen by hasAdFree. The purchase
                // listener and the PremiumUtil callback set that field before calling
                // notifyDataSetChanged.
                if (hasAdFree) {
                    if (str == getString(R.string.buy_ad_free)) {
                        subView.hide()
                    }
                    if (str == getString(R.string.has_ad_free)) {
                        subView.show()
                    }
                } else {
                    if (str == getString(R.string.buy_ad_free)) {
                        subView.show()
                    }
                    if (str == getString(R.string.has_ad_free)) {
                        subView.hide()
                    }
                }
                subItemsLayout.addView(subView)
            }
            holder.itemView.subItems.addView(subItemsLayout)

            // Applies the stored expansion without toggling: subItems is forced VISIBLE or GONE to
            // match setting.extended.
            if (setting.extended) {
                toggleSubviews(holder.itemView.subItems, false, View.VISIBLE)
                setExtendedData(holder)
            } else {
                toggleSubviews(holder.itemView.subItems, false, View.GONE)
                setExtendedData(holder)
            }

            // Tapping the header flips the stored flag and inverts the view's visibility. The two
            // stay in step because the forced set above made them agree at bind time.
            holder.itemView.main_view.setOnClickListener {
                setting.extended = !setting.extended
                toggleSubviews(holder.itemView.subItems)
                setExtendedData(holder)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            // Anonymous ViewHolder; all view lookups go through itemView's synthetic properties.
            return object: RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.layout_settings_view, parent, false)) {}
        }

        override fun getItemCount(): Int {
            return settings.size
        }

        // A given visibility is applied as is. Without one, VISIBLE becomes GONE and anything
        // else, GONE or INVISIBLE, becomes VISIBLE.
        private fun toggleSubviews(view: View, animate: Boolean = true, visibility: Int? = null) {
            val visible = visibility ?: if (view.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            view.visibility = visible
        }

        // For an expanded group, separators appear only toward collapsed neighbours. For example,
        // if position 1 is expanded, 0 is collapsed and 2 is expanded, only the top separator
        // becomes VISIBLE. The bounds checks skip the missing neighbour for the first and last
        // rows. A collapsed group hides both separators as INVISIBLE, which keeps their space.
        fun setExtendedData(holder: RecyclerView.ViewHolder?) {
            val position = holder!!.layoutPosition
            val setting = settings[position]
            if (setting.extended) {
                if (position > 0) {
                    val previousItem = settings[position - 1]
                    if (!previousItem.extended) {
                        holder.itemView.topSeperator.visibility = View.VISIBLE
                    }
                }
                if (position + 1 < settings.size) {
                    val nextItem = settings[position + 1]
                    if (!nextItem.extended) {
                        holder.itemView.bottomSeperator.visibility = View.VISIBLE
                    }
                }
                // The primary title colour and a 180-degree arrow mark the expanded state; the
                // collapsed branch resets both.
                holder.itemView.title.setTextColor(resources.getColor(R.color.colorPrimary))
                holder.itemView.dropdownArrow.rotation = 180f
            } else {
                holder.itemView.topSeperator.visibility = View.INVISIBLE
                holder.itemView.bottomSeperator.visibility = View.INVISIBLE
                holder.itemView.title.setTextColor(resources.getColor(R.color.colorDark))
                holder.itemView.dropdownArrow.rotation = 0f
            }
        }
    }

    /**
     * Receives the index of the tapped sub-row within its SettingItem.subItems.
     */
    interface SettingClickListener {
        fun onClick(position: Int)
    }

    /**
     * Request codes for the contact permission. They come back in onRequestPermissionsResult to
     * choose between import and update after a grant.
     */
    val BD_IMPORT = 0
    val BD_UPDATE = 1
    /**
     * Ad-free state as seen by the adapter. It stays false until PremiumUtil's check or a purchase
     * sets it.
     */
    var hasAdFree: Boolean = false

    /**
     * Built in onCreate and used by the premium group's click listener, so it must not be touched
     * before onCreate runs.
     */
    lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Setup Google Play purchase updates listener
        billingClient = BillingClient.newBuilder(this).setListener { responseCode, purchases ->
            if (responseCode == 0 && purchases != null) {
                // Purchase updates: code 0 with a non-null list stores ad-free through
                // PremiumUtil, sets the field, refreshes the list and shows a thank-you toast once
                // per purchase in the list. Code 1 only logs. Code 7 only stores the flag through
                // PremiumUtil, without changing the field or the list. Any other code shows an
                // error toast.
                for (purchase in purchases) {
                    PremiumUtil.setHasAdFree(true)
                    hasAdFree = true
                    settingsRecyclerView.adapter.notifyDataSetChanged()
                    toast(getString(R.string.bought_adfree_thanks))
                }
            } else if (responseCode == 1) {
                println("User cancelled")
            } else if (responseCode == 7) {
                PremiumUtil.setHasAdFree(true)
            } else {
                toast(getString(R.string.adfree_buy_error))
            }
        }.build()

        // Set action bar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.settings)

        // Set recyclerview
        settingsRecyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter is set before addSettings fills the list, so it reports zero items until the
        // refresh at the end of addSettings.
        settingsRecyclerView.adapter = SettingsAdapter()

        // Get our version number
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // Read from the installed package, then shown through a formatted string resource below.
        val versionName = packageInfo.versionName

        // Add version number
        versionTextView.text = getString(R.string.settings_version, versionName)

        // Add all our settings stuff
        addSettings()
    }
    /**
     * The action bar's up arrow, enabled in onCreate, closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
    /**
     * For the contact codes, grantResults is not read; the permission is checked again instead. If
     * it is now held, BD_IMPORT imports and BD_UPDATE updates, and a denial does nothing here.
     * Code 123 from requestSmsPermission is handed to settingsObject with the raw results.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (hasContactPermission) {
            if (requestCode == BD_IMPORT) {
                settingsObject.importBirthdays(this)
            } else if (requestCode == BD_UPDATE) {
                settingsObject.updateBirthdays(this)
            }
        }

        if (requestCode == 123) {
            settingsObject.handlePermissionResult(this, requestCode, permissions, grantResults)
        }
    }

    /**
     * Appends four groups in display order: birthdays, app settings, support, premium. Each
     * listener maps row indexes to actions, so they must match the order of its subItems. It runs
     * once from onCreate; the list is only ever added to, so a second call would append
     * duplicates.
     */
    private fun addSettings() {
        // Birthday settings
        val birthdaySettings = SettingItem()
        birthdaySettings.title = getString(R.string.settings_header_birthdays)
        birthdaySettings.subTitle = getString(R.string.birthdays_subtitle)
        birthdaySettings.icon = R.drawable.ic_cake_black_24dp
        // Index 0 imports, 1 updates and 2 deletes, matching the listener below.
        birthdaySettings.subItems = listOf(getString(R.string.settings_button_birthdays_title_add), getString(R.string.settings_button_update_birthdays), getString(R.string.alert_birthdays_delete_title))
        birthdaySettings.clickListener = object: SettingClickListener {
            override fun onClick(position: Int) {
                if (position == 0) {
                    if (hasContactPermission) {
                        // The refresh is wrapped in runOnUiThread so the adapter is touched on the
                        // main thread whichever thread runs the Runnable. The refresh re-evaluates
                        // hasBirthdays, which swaps the import and update rows.
                        settingsObject.importBirthdays(this@SettingsActivity, Runnable {
                            runOnUiThread {
                                settingsRecyclerView.adapter.notifyDataSetChanged()
                            }
                        })
                    } else {
                        // Without the permission, the action is deferred. The request code records
                        // which action onRequestPermissionsResult runs once it sees the grant.
                        requestContactPermission(BD_IMPORT)
                    }
                } else if (position == 1) {
                    if (hasContactPermission) {
                        settingsObject.updateBirthdays(this@SettingsActivity)
                    } else {
                        requestContactPermission(BD_UPDATE)
                    }
                } else {
                    // Delete needs no contact permission and refreshes the rows the same way
                    // import does.
                    settingsObject.deleteBirthdays(this@SettingsActivity, Runnable {
                        runOnUiThread {
                            settingsRecyclerView.adapter.notifyDataSetChanged()
                        }
                    })
                }
            }
        }
        settings += birthdaySettings

        // Settings
        val settings = SettingItem()
        settings.title = getString(R.string.settings_header_settings)
        settings.subTitle = getString(R.string.app_setting_subtitle)
        settings.icon = R.drawable.ic_settings_applications_black_24dp
        settings.subItems = listOf(getString(R.string.settings_select_services_title), getString(R.string.notifications))
        settings.clickListener = object: SettingClickListener {
            override fun onClick(position: Int) {
                // Only index 0 acts. The notifications row at index 1 has its label click cleared
                // in the adapter and works through its switch.
                if (position == 0) {
                    settingsObject.manageServices(this@SettingsActivity)
                }
            }
        }
        this.settings += settings

        // Support
        val helpSettings = SettingItem()
        helpSettings.title = getString(R.string.support)
        helpSettings.subTitle = getString(R.string.settings_chat_title)
        helpSettings.icon = R.drawable.ic_help_black_24dp
        // Index order here must match the when branches below: review, chat, email, website.
        helpSettings.subItems = listOf(getString(R.string.settings_write_review_title), getString(R.string.settings_chat_title), getString(R.string.settings_button_send_us_email), getString(R.string.settings_button_visit_our_website))
        helpSettings.clickListener = object: SettingClickListener {
            override fun onClick(position: Int) {
                when (position) {
                    // Opens the store listing for this app's own package name.
                    0 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$packageName")))
                    1 -> Intercom.client().displayMessenger()
                    2 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@planner-app.example")))
                    3 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://planner-app.example/")))
                }
            }
        }
        this.settings += helpSettings

        // Premium
        val purchaseSettings = SettingItem()
        purchaseSettings.title = getString(R.string.settings_subscription_title)
        purchaseSettings.subTitle = getString(R.string.subscription_subtitle)
        purchaseSettings.icon = R.drawable.ic_local_offer_black_24dp
        // A tap on any row in this group opens a connection. buyAdFree runs only after the
        // connection is made and only when the client reports no ad-free purchase. The purchase
        // result arrives in the listener set in onCreate.
        purchaseSettings.clickListener = object: SettingClickListener {
            override fun onClick(position: Int) {
                billingClient.connect(object: ConnectionListener {
                    override fun onConnect() {
                        if (!billingClient.hasAdFree()) {
                            billingClient.buyAdFree(this@SettingsActivity)
                        }
                    }
                })
            }
        }
        // The buy row comes first and the owned row second; the adapter shows only one of them,
        // based on hasAdFree.
        purchaseSettings.subItems = listOf(getString(R.string.buy_ad_free), getString(R.string.has_ad_free))
        this.settings += purchaseSettings

        // Check and show ad free
        PremiumUtil.hasAdFree(object: PremiumListener {
            override fun onResult(hasAdFree: Boolean, error: Boolean) {
                this@SettingsActivity.hasAdFree = hasAdFree
                settingsRecyclerView.adapter.notifyDataSetChanged()
            }
        })

        // Shows the groups at once, before the ad-free check answers.
        settingsRecyclerView.adapter.notifyDataSetChanged()
    }

    /**
     * Computed from the live permission state on every access, so it reflects grants made
     * elsewhere.
     */
    var hasSmsPermission: Boolean = false
        get() = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    /**
     * Checked again on every access, which is why onRequestPermissionsResult can rely on it
     * instead of grantResults.
     */
    var hasContactPermission: Boolean = false
        get() = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /**
     * When the system says a rationale should be shown, an explanation dialog comes first, and
     * only OK sends the request. Cancel just dismisses, so nothing reaches
     * onRequestPermissionsResult. Otherwise the request is sent directly with the given code.
     */
    fun requestContactPermission(code: Int) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            MaterialDialog.Builder(this)
                    .title(getString(R.string.birthday_permission_explain_title))
                    .content(getString(R.string.birthday_permission_explain_message))
                    .positiveText(R.string.ok_title)
                    .negativeText(R.string.cancel_title)
                    .onPositive(object: MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(this@SettingsActivity, arrayOf(Manifest.permission.READ_CONTACTS), code)
                            dialog.dismiss()
                        }
                    })
                    .onNegative(object: MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            dialog.dismiss()
                        }
                    })
                    .build()
                    .show()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), code)
        }
    }

    /**
     * Follows the same pattern as the contact request, with the fixed code 123. Declining the
     * explanation still continues the pending birthday action from settingsObject.getTempType(): 1
     * runs the import handler, 2 the update handler, and any other value does nothing.
     */
    fun requestSmsPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)) {
            MaterialDialog.Builder(this)
                    .title(getString(R.string.permission_alert_sms_title))
                    .content(getString(R.string.permission_alert_content))
                    .positiveText(R.string.ok_title)
                    .negativeText(R.string.cancel_title)
                    .onPositive(object: MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(this@SettingsActivity, arrayOf(Manifest.permission.SEND_SMS), 123)
                            dialog.dismiss()
                        }
                    })
                    .onNegative(object: MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            // Cancel does not abandon the pending action; it continues without SMS
                            // permission.
                            if (settingsObject.getTempType() == 1) {
                                settingsObject.handleImportBirtdays(this@SettingsActivity)
                            } else if (settingsObject.getTempType() == 2) {
                                settingsObject.handleUpdateBirthdays(this@SettingsActivity)
                            }
                            dialog.dismiss()
                        }
                    })
                    .build()
                    .show()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), 123)
        }
    }

    /**
     * Offers premium before the pending birthday import or update that
     * settingsObject.getTempType() selects. autoDismiss(false) keeps the dialog open during the
     * purchase, so each callback closes it itself. No and cancel both continue the pending action
     * without premium.
     */
    fun showGetPremium() {
        MaterialDialog.Builder(this)
                .title(getString(R.string.alert_autosend_premium_title))
                .content(getString(R.string.alert_autosend_premium_message))
                .positiveText(R.string.yes_title)
                .negativeText(R.string.no_title)
                .autoDismiss(false)
                .onPositive(object: MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        // Builds a separate BillingClient with its own listener just for this
                        // purchase. Codes 0 or 7 with a non-null list count as owning ad-free: the
                        // flag is stored, then the pending action runs if SMS permission is held,
                        // or SMS permission is requested first. Code 1 leaves the dialog open; any
                        // other code shows an error and dismisses it.
                        BillingClient.newBuilder(this@SettingsActivity).setListener { responseCode, purchases ->
                            if ((responseCode == 0 || responseCode == 7) && purchases != null) {
                                PremiumUtil.setHasAdFree(true)
                                dialog.dismiss()
                                if (hasSmsPermission) {
                                    if (settingsObject.getTempType() == 1) {
                                        settingsObject.handleImportBirtdays(this@SettingsActivity)
                                    } else if (settingsObject.getTempType() == 2) {
                                        settingsObject.handleUpdateBirthdays(this@SettingsActivity)
                                    }
                                } else {
                                    requestSmsPermission()
                                }
                            } else if (responseCode != 1) {
                                toast(getString(R.string.adfree_buy_error))
                                dialog.dismiss()
                            }
                        }.build().apply {
                            startConnection(object: BillingClientStateListener {
                                override fun onBillingSetupFinished(responseCode: Int) {
                                    // Starts the purchase flow once setup finishes, whatever
                                    // responseCode setup reported.
                                    buyAdFree(this@SettingsActivity)
                                }

                                override fun onBillingServiceDisconnected() {

                                }
                            })
                        }
                    }
                })
                .onNegative(object: MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        dialog.dismiss()
                        // Dismisses first, then continues the pending action by its type; any type
                        // other than 1 or 2 does nothing.
                        if (settingsObject.getTempType() == 1) {
                            settingsObject.handleImportBirtdays(this@SettingsActivity)
                        } else if (settingsObject.getTempType() == 2) {
                            settingsObject.handleUpdateBirthdays(this@SettingsActivity)
                        }
                    }
                })
                .cancelListener(object: DialogInterface.OnCancelListener {
                    // Back or an outside tap continues the pending action just as No does, so the
                    // birthday flow is not lost.
                    override fun onCancel(di: DialogInterface?) {
                        if (settingsObject.getTempType() == 1) {
                            settingsObject.handleImportBirtdays(this@SettingsActivity)
                        } else if (settingsObject.getTempType() == 2) {
                            settingsObject.handleUpdateBirthdays(this@SettingsActivity)
                        }
                    }
                })
                .build()
                .show()
    }
}
