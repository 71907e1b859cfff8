/*
 * Shows a bottom sheet that lists the services able to send one stored message, and sends the
 * message through whichever service the user taps. onCreateView first resolves the message, either
 * from the field or by looking its id up in Realm, then builds the services list. onViewCreated
 * reads that list, so the order of the two callbacks matters. A tap sends the message, marks it
 * archived in Realm and closes the sheet.
 */
package com.zentetro.android.ui

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import com.zentetro.android.R
import com.zentetro.android.realm.Message
import com.zentetro.android.utils.Message.MessageService
import com.zentetro.android.utils.Message.MessageUtil
import com.zentetro.android.utils.requireView

import io.realm.Realm

import java.util.ArrayList

open class SendMessageBottomSheet: BottomSheetDialogFragment() {
    companion object {
        /**
         * The message is held in a plain field and must be set before the view is created; its id
         * goes into the arguments, so a sheet that the system restores finds the stored message.
         */
        fun newInstance(message: Message): SendMessageBottomSheet {
            val sendMessageBottomSheet = SendMessageBottomSheet()
            sendMessageBottomSheet.message = message
            sendMessageBottomSheet.arguments = Bundle().apply { putInt("message_id", message.id!!) }
            return sendMessageBottomSheet
        }
    }
    var message: Message? = null
    /**
     * Assigned only in onCreateView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var services: ArrayList<MessageService>


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (message == null) {
            // copyFromRealm returns an unmanaged copy, so the message stays usable after use
            // closes this Realm instance.
            message = Realm.getDefaultInstance().use { realm ->
                realm.where(Message::class.java).equalTo("id", arguments?.getInt("message_id")).findFirst()?.let { realm.copyFromRealm(it) }
            }
        }
        // Needs an attached activity and a message that is still stored, or the !! throws.
        services = MessageUtil.getServices(activity!!, message!!)
        return inflater.inflate(R.layout.bottomsheet_sendmessage, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The names keep the order of services, so a list position indexes services directly.
        val servicesNamesArray = services.map { service -> service.name }.toTypedArray()    // map array into names
        requireView().findViewById<ListView>(R.id.bottomSheetListView).adapter = ArrayAdapter<String>(context, R.layout.sendmessage_listitem, R.id.textView, servicesNamesArray)
        requireView().findViewById<ListView>(R.id.bottomSheetListView).onItemClickListener = AdapterView.OnItemClickListener {
            _, _, position, _ ->
            if(message != null){
                // The message is sent before it is archived, so a send that throws leaves it
                // unarchived.
                services[position].sendMessage(message!!, activity!!)
                val realm = Realm.getDefaultInstance()
                realm.beginTransaction()
                this.message!!.isArchive = true
                // An unmanaged message, from newInstance or copyFromRealm, is only written back
                // through insertOrUpdate. A managed one is saved by the transaction itself.
                if (!this.message!!.isManaged){
                    realm.insertOrUpdate(this.message)
                }
                realm.commitTransaction()
                realm.close()
                dismiss()
            }
        }
    }

}
