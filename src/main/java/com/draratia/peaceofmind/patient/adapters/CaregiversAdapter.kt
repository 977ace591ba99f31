/*
 * Shows caregiver pairing records in a RecyclerView, one row per record with its email, a status
 * icon and a remove button. The records live in mPairingRecords, which setNewPairings replaces as
 * a whole. Binding reads that list by position, and a remove tap passes the row's current record
 * to onClickCallback.
 */
package com.draratia.peaceofmind.patient.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.google.android.material.textview.MaterialTextView

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CaregiversAdapter(val isPairedListShown:Boolean, val onClickCallback: (PairingBase.PairingRecord)->Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinComponent {

    private val repPairingInfo: RepPairingInfo by inject()
    private val appLogger: AppLogger by inject()

    private val mPairingRecords = mutableListOf<PairingBase.PairingRecord>()

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list are not
     * seen. Every row is redrawn because no per-item diff is computed, and an empty list clears
     * all rows.
     */
    fun setNewPairings(pairingList:List<PairingBase.PairingRecord>){
        mPairingRecords.clear()
        mPairingRecords.addAll(pairingList)
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflatedM = LayoutInflater.from(parent.context)
        val currentTabView = inflatedM.inflate(R.layout.caregivers_list_item, parent, false)
        return CaregiverViewHolder(currentTabView)
    }


    override fun getItemCount(): Int {
        return mPairingRecords.size
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentItem = mPairingRecords[position]
        (holder as CaregiverViewHolder).apply {
            caregiverEmail.text = currentItem.caregiver_email
            // Exactly one status icon is visible: the email icon while the record is unpaired, and
            // the paired icon once it is paired.
            caregiverEmailImage.visibility = if(!currentItem.isPaired()) View.VISIBLE else View.GONE
            caregiverPairedImage.visibility = if(!currentItem.isPaired()) View.GONE else View.VISIBLE
            removeCaregiver.setOnClickListener {//onClickCallback to remove this caregiver
                // The position is read at tap time instead of using the bind argument, so the
                // current record is sent after rows shift. NO_POSITION, given while the row is
                // being removed or the data is pending layout, drops the tap.
                val clickedPosition = bindingAdapterPosition
                if (clickedPosition != RecyclerView.NO_POSITION) {
                    onClickCallback(mPairingRecords[clickedPosition])
                }
            }

        }
    }

    /**
     * Looks up the row's views once at creation, so binding only sets their contents.
     */
    inner class CaregiverViewHolder(itemView:View):RecyclerView.ViewHolder(itemView){
        val caregiverEmail: MaterialTextView = itemView.findViewById(R.id.caregiver_email)
        val removeCaregiver: ImageView = itemView.findViewById(R.id.remove_caregiver)
        val caregiverEmailImage: ImageView = itemView.findViewById(R.id.caregivers_tab_email)
        val caregiverPairedImage: ImageView = itemView.findViewById(R.id.caregivers_tab_paired)
    }

}
