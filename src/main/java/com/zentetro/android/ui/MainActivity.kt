/*
 * Shows the user's non-archived messages from Realm, sorted by date, in a RecyclerView, and swaps
 * in an empty-state placeholder when the list is empty. onCreate must fetch the view model and
 * call loadMessages before building the adapter, because the adapter is handed model.messages. A
 * Realm change listener then keeps the adapter and placeholder current until onDestroy removes it,
 * closes Realm and sets didFinish. The banner ad is hidden or loaded from PremiumUtil's ad-free
 * answer, and the screen also shows one-off dialogs and, on request, walks the SMS permission
 * chain.
 */
package com.zentetro.android.ui

import android.Manifest
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.zentetro.android.R
import com.zentetro.android.realm.Message
import com.zentetro.android.realm.ScheduledSettings
import com.zentetro.android.utils.PremiumListener
import com.zentetro.android.utils.PremiumUtil
import com.zentetro.android.utils.buyAdFree
import com.zentetro.android.utils.hasReadPhonePermission
import com.zentetro.android.utils.hasSmsPermission
import com.zentetro.android.utils.hide
import com.zentetro.android.utils.show
import com.zentetro.android.utils.toast
import com.zentetro.android.utils.notifications.NotificationUtil

import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm

import org.jetbrains.anko.doAsync

class MainActivity : AppCompatActivity() {
    /**
     * Holds the message results and the ad-free flag; it is assigned first in onCreate, before any
     * other method reads it.
     */
    lateinit var model: MainActivityViewModel
    /**
     * Opened in loadMessages and closed in onDestroy; model.messages comes from this instance and
     * is read only while it is open.
     */
    lateinit var realm: Realm
    /**
     * Set in onDestroy so that a PremiumUtil answer arriving after the screen is gone leaves the
     * views alone.
     */
    var didFinish: Boolean = false

    private fun openAddActivity() {
        startActivity(Intent(this, AddActivity::class.java))
    }

    /**
     * When the answer is ad-free, the banner is hidden and the state is stored in the model;
     * otherwise a fresh ad request is loaded into the same view.
     */
    private fun reloadAds() {
        PremiumUtil.hasAdFree(object: PremiumListener {
            override fun onResult(hasAdFree: Boolean, error: Boolean) {
                if(didFinish) {
                    return
                }

                if(hasAdFree) {
                    findViewById<AdView>(R.id.adView).hide()
                    model.hasAdFree = true
                } else {
                    val adRequest = AdRequest.Builder().build()
                    findViewById<AdView>(R.id.adView).loadAd(adRequest)
                }
            }
        })
    }

    /**
     * Permissions are asked one at a time: SEND_SMS (code 321) first, then READ_PHONE_STATE (code
     * 322). onRequestPermissionsResult calls back here, so each granted answer moves to the next
     * step; a denial ends the chain. The toast appears only once both are held.
     */
    private fun requestPermissions() {
        if(hasSmsPermission()) {
            if(hasReadPhonePermission()) {
                toast(getString(R.string.autosend_permission_success))
            } else {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_PHONE_STATE),
                        322)
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.SEND_SMS),
                    321)
        }
    }

    /**
     * The placeholder shows only when the current results are empty; it is called once in onCreate
     * and again after each change to the results.
     */
    fun updatePlaceholder() {
        if(model.messages.size > 0) {
            findViewById<LinearLayout>(R.id.noItemsPlaceholder).hide()
        } else {
            findViewById<LinearLayout>(R.id.noItemsPlaceholder).show()
        }
    }

    /**
     * Replaces model.messages with every Message whose isArchive is false, sorted by date in
     * ascending order, which is Realm's default sort.
     */
    fun loadMessages() {
        realm = Realm.getDefaultInstance()
        model.messages = realm.where(Message::class.java)
                .equalTo("isArchive", false).findAllSorted("date")

        // Each change to the results reloads the adapter and the placeholder on the UI thread. The
        // cast expects the MessageRecyclerAdapter that onCreate sets.
        model.messages.addChangeListener(OrderedRealmCollectionChangeListener { results, changeSet ->
            runOnUiThread({
                (findViewById<RecyclerView>(R.id.itemRecyclerView).adapter as MessageRecyclerAdapter).reloadMessages()
                updatePlaceholder()
            })
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The model comes before loadMessages, and both come before the adapter on the
        // RecyclerView, which reads model.messages.
        model = ViewModelProviders.of(this).get(MainActivityViewModel::class.java)
        loadMessages()

        title = getString(R.string.main_title)

        findViewById<RecyclerView>(R.id.itemRecyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.itemRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.itemRecyclerView).adapter = MessageRecyclerAdapter(this, model.messages, false)

        updatePlaceholder()

        // Rescheduling runs off the main thread; onDestroy runs the same work again.
        doAsync {
            NotificationUtil.reScheduleAllMessages()
        }

        reloadAds()

        findViewById<FloatingActionButton>(R.id.addButton).setOnClickListener { openAddActivity() }

        val settings = ScheduledSettings.getSettings()

        // Did finish onboarding and didn't show alert before
        if(settings.getDidFinishOnboarding() && !settings.getDidShowRemovedSubscriptionDialog()) {
            MaterialDialog.Builder(this)
                    .title(getString(R.string.alert_removed_subscription_title))
                    .content(getString(R.string.alert_removed_subscription_content))
                    .negativeText(R.string.alert_removed_subscription_close)
                    .positiveText(R.string.alert_removed_subscription_buy)
                    .onPositive { dialog, which ->
                        PremiumUtil.getBillingClient().buyAdFree(this)
                    }
                    .build().show()
            // The flag is saved as soon as the dialog is shown, whichever button is pressed, so
            // the notice appears at most once.
            settings.setDidShowRemovedSubscriptionDialog(true)
        }

        // The check is for exactly 4, so the review prompt appears on that open only; on a count
        // of 3 or 5 nothing is shown.
        if(settings.getTimesAppOpened() == 4) {
            MaterialDialog.Builder(this)
                    .title(R.string.alert_review_app_title)
                    .content(R.string.alert_review_app_content)
                    .negativeText(R.string.alert_review_app_negative)
                    .positiveText(R.string.alert_review_app_positive)
                    .onPositive { materialDialog, action ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)))
                    }
                    .build().show()
        }

        // The permission chain starts only when the launching intent carries give_permissions set
        // to true.
        if (intent.hasExtra("give_permissions") && intent.getBooleanExtra("give_permissions", false)) {
            requestPermissions()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.home_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener refers to this activity's views; a recreated screen adds its own.
        model.messages.removeAllChangeListeners()
        // Closed only after the listeners are removed, because they belong to results from this
        // Realm.
        realm.close()
        doAsync {
            NotificationUtil.reScheduleAllMessages()
        }
        didFinish = true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.menu_item_archive) {
            startActivity(Intent(this, ArchiveActivity::class.java))
        }

        if (item?.itemId == R.id.menu_item_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Only the first result is checked. A grant for code 321 or 322 moves the chain on to its next
     * step, while a denial or any other code ends it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if ((requestCode == 322 ||
                requestCode == 321) && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestPermissions()
        }
    }

    /**
     * The ad-free state is checked again on each resume. The banner is hidden only when the model
     * had stored false and the answer is now true, for example after a purchase made while the
     * screen was paused. When the stored value is null, the new value is only recorded.
     */
    override fun onResume() {
        super.onResume()

        PremiumUtil.hasAdFree(object : PremiumListener {
            override fun onResult(hasAdFree: Boolean, error: Boolean) {
                if (model.hasAdFree != null && !model.hasAdFree!! && hasAdFree) {
                    findViewById<AdView>(R.id.adView).visibility = View.GONE
                }

                model.hasAdFree = hasAdFree
            }
        })
    }
}
