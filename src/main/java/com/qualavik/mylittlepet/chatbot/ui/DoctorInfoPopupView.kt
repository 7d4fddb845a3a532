/*
 * Shows one doctor's details (copy text, intro and image) and then either a "has pet" section or
 * an adopt section, depending on whether the doctor's pet is already owned. createView binds the
 * annotated views and registers a data provider with DataBroker. The provider stays registered
 * until dismiss removes it, so the two calls form a pair. The adopt button opens PetDetailActivity
 * for the doctor's pet id.
 */
package com.qualavik.mylittlepet.chatbot.ui

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.qualavik.appframework.annotation.Data
import com.qualavik.appframework.annotation.OnClick
import com.qualavik.appframework.annotation.SetViewId
import com.qualavik.appframework.data.DataBroker
import com.qualavik.appframework.data.SimpleDataProvider
import com.qualavik.appframework.data.types.StringData
import com.qualavik.appframework.popup.LightPopupView
import com.qualavik.appframework.popup.LightPopupViewController
import com.qualavik.appframework.util.AnnotationUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.chatbot.data.Doctor
import com.qualavik.mylittlepet.global.Constants
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.pet.PetInfo
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity

class DoctorInfoPopupView(context: Context, controller: LightPopupViewController, val doctor: Doctor) : LightPopupView(context, controller) {
    @SetViewId(R.id.ivChatbot)
    lateinit var ivChatbot: ImageView

    @SetViewId(R.id.tvShortDesc)
    lateinit var tvShortDesc:TextView

    @SetViewId(R.id.tvLongDesc)
    lateinit var tvLongDesc:TextView

    @SetViewId(R.id.llHasPet)
    lateinit var llHasPet:View

    @SetViewId(R.id.llAdopt)
    lateinit var llAdopt:View

    @SetViewId(R.id.tvAdopt)
    lateinit var  tvAdopt: TextView

    /**
     * Starts as the doctor's nickname and is published under the key "INFO_PET" once
     * connectDataBinds links it to provider.
     */
    @Data("INFO_PET")
    val infoPet = StringData(doctor.nickname)

    /**
     * Registered with DataBroker in createView and removed in dismiss; any other path that opens
     * or closes the popup must keep that pairing.
     */
    val provider = SimpleDataProvider()

    override fun createView(): View {
        val v = LayoutInflater.from(context).inflate(R.layout.popup_doctor_info, this, false)
        // Must run before any lateinit view field below is read, or Kotlin throws
        // UninitializedPropertyAccessException.
        AnnotationUtil.connectViewIds(this, v)
        AnnotationUtil.connectDataBinds(this, provider)
        DataBroker.addDataProvider(provider)

        tvShortDesc.text = doctor.copy
        tvLongDesc.text = doctor.intro

        Constants.setChatbotListGifImage(ivChatbot, doctor.imageUrl, doctor)

        // Default chatbot ids always count as owned. Otherwise the owned-pet list is checked, and
        // a null petId is looked up as an empty string.
        val existing = if (Constants.isDefaultChatbotId(doctor.id)) {
            true
        } else {
            MyProfile.mpPets.hasPetId(doctor.petId ?: "")
        }
        // The has-pet section and the adopt section are mutually exclusive, and tvAdopt follows
        // llAdopt.
        llHasPet.visibility = if (existing) View.VISIBLE else View.GONE
        llAdopt.visibility = if (existing) View.GONE else View.VISIBLE
        tvAdopt.visibility = if (existing) View.GONE else View.VISIBLE

        return v
    }

    override fun dismiss() {
        super.dismiss()
        // The provider is removed only after the base dismiss has run.
        DataBroker.removeDataProvider(provider)
    }

    @OnClick(ids = [R.id.btnCancel, R.id.btnClose])
    fun onCancel() {
        closePopupView()
    }

    @OnClick(R.id.btnAdopt)
    fun onAdoptClick() {
        // A null petId makes the button do nothing, and the check below also skips an empty id.
        val petId = doctor.petId ?: return
        if (!petId.isNullOrEmpty()) {
            // Ids for which isChick is true are replaced by the fixed id "2010" before the detail
            // screen opens.
            val adoptPetId = if (PetInfo.CREATOR.isChick(petId)) "2010" else petId
            val intent = Intent(context, PetDetailActivity::class.java)
            intent.putExtra("petId", adoptPetId)
            // If no base activity is attached, nothing is started.
            baseActivity?.startActivity(intent)
        }
    }
}
