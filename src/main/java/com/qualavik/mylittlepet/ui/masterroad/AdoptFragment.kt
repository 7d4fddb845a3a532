/*
 * Shows the adoption popup for one pet. newInstance packs a clear flag, a pet id and a price into
 * the arguments, and onCreate copies them into fields before onCreateView reads them. onCreateView
 * fills in the pet icon, the name message and two price buttons, whose tags both carry the pet id.
 * When clear is false, both buttons send their clicks to EventDispatcher as event 98 with the
 * clicked view. When clear is true, the buttons only get the cleared backgrounds.
 */
package com.qualavik.mylittlepet.ui.masterroad

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.qualavik.appframework.pattern.EventDispatcher
import com.qualavik.appframework.util.StringUtil
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.RawData
import com.qualavik.mylittlepet.pet.ObjResManager

class AdoptFragment: Fragment(), View.OnClickListener {
    var clear: Boolean = false
    var petId: String = ""

    var petPrice: String = ""

    companion object {
        /**
         * The argument keys here must match the ones onCreate reads back.
         */
        fun newInstance(clear: Boolean, petId: String, price: String): AdoptFragment {
            val  frag = AdoptFragment()
            val args = Bundle()
            args.putBoolean("clear", clear)
            args.putString("petId", petId)
            args.putString("price", price)
            frag.arguments = args
            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requireArguments().let {
            clear = it.getBoolean("clear")
            // A missing id or price becomes an empty string, not null.
            petId = it.getString("petId") ?: ""
            petPrice = it.getString("price") ?:""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layer_popup_reward_pet, container, false)

        // 펫 아이콘 보여주고..
        val objMgr = ObjResManager
        val petBitmap = objMgr.loadPetIconBitmap(petId, "pet_small_$petId.png", R.drawable.pet_small_default)

        val ivPetIcon = view.findViewById<ImageView>(R.id.iv_pet_icon)
        ivPetIcon.setImageBitmap(petBitmap)

        val tvPetName = view.findViewById<TextView>(R.id.tv_pet_name)
        val strMsg = if (clear) R.string.popup_adopt_pet_complete else R.string.popup_adopt_pet
        tvPetName.text = resources.getString(strMsg, ObjResManager.getPetName(petId))

        // The cookie button below dereferences this result with !!, so RawData must hold an entry
        // for petId.
        val petInfo = RawData.current.findPetData(petId)

        // 코인 구매
        val btnMoney = view.findViewById<TextView>(R.id.btn_money)
        btnMoney.text = getString(R.string.popup_mission_adpot_pay, petPrice)
        // The pet id is put in the tag so that whoever receives the dispatched view can read which
        // pet was chosen.
        btnMoney.tag = petId
        if (clear) {
            btnMoney.setBackgroundResource(R.drawable.bg_mission_adopt_button_left_clear)
        } else {
            // Only the not-yet-cleared state gets a click listener.
            btnMoney.setOnClickListener(this)
        }

        // 쿠키 구매
        val btnCookie = view.findViewById<TextView>(R.id.btn_cookie)
        btnCookie.text = getString(R.string.popup_mission_adpot_cookie, StringUtil.getCommaNumber(petInfo!!.cookieCost))
        btnCookie.tag = petId
        if (clear) {
            btnCookie.setBackgroundResource(R.drawable.bg_mission_adopt_button_right_clear)
        } else {
            btnCookie.setOnClickListener(this)
        }

        return view
    }

    override fun onClick(view: View) {
        EventDispatcher.dispatchEvent(98, view)
    }
}
