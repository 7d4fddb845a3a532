package com.qualavik.mylittlepet.ui.main

import com.qualavik.mylittlepet.idleUntil
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.oauth.OAuthConnectResult
import com.qualavik.appframework.network.JSONCommand
import com.qualavik.mylittlepet.AppRun
import com.qualavik.mylittlepet.R
import com.qualavik.mylittlepet.global.MyProfile
import com.qualavik.mylittlepet.sns.SNSFriend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartPetRestoreTest {
    companion object {
        @ClassRule @JvmField val server = AppRun.StandInServer()
    }

    @Before
    fun started() = AppRun.waitStarted()

    /**
     * A member who linked Google on another phone starts fresh: on the start screen the user taps the
     * SNS button, then Google; the sign-in returns that account, SyncExternalAuth finds the member,
     * and the app's profile becomes that member's.
     */
    @Test
    fun restoreWithGoogleLoadsTheLinkedMember() {
        val login = AppRun.send(JSONCommand(AppInstance.getAPIUrl("RegisterMember")).param("petId", "1003").param("name", "Mimi")).getBody()
        val memberUid = login.getString("memberUid")
        val petUid = login.getJSONObject("pets").getJSONArray("data").getJSONObject(0).getString("petUid")
        // Google connected in settings there: SyncExternalAuth with the account's id as SNSFriend makes it.
        val account = GoogleSignInAccount("g-1001", "mimi@example.com", "Mimi", "id-token", "auth-code", null)
        val userId = SNSFriend(OAuthConnectResult().apply { setSuccessResult("auth-code", account.id, account.email, account.displayName, null) }).getUid()!!
        AppRun.send(JSONCommand(AppInstance.getAPIUrl("SyncExternalAuth")).param("memberUid", memberUid)
            .param("userId", userId).param("token", "auth-code").param("type", "G"))
        assertFalse(MyProfile.hasAccount)

        // Frames come only as the clock moves on (click below), so the screen's looping animations don't hold the looper.
        ShadowChoreographer.setPaused(true)
        GoogleSignIn.testAccount = account
        val activity = Robolectric.buildActivity(StartPetActivity::class.java).setup().get()
        assertTrue("start screen", idleUntil { activity.isContentViewReady })

        click(activity.findViewById(R.id.btn_connect_sns))
        click(activity.findViewById(R.id.btn_connect_google))
        // The Google sign-in screen answers OK; its result is read through GoogleSignIn.
        val signIn = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, Intent())

        assertTrue("restored", idleUntil { MyProfile.hasAccount && MyProfile.isLoginDataReady() })
        assertEquals(memberUid, MyProfile.memberUid)
        assertEquals(listOf("$petUid 1003 Mimi"), MyProfile.mpPets.getMyPetInfos().map { "${it.objId} ${it.petId} ${it.name}" })
        assertTrue(MyProfile.mpProfile.isGoogleConnected)
    }

    /** A user's tap, then the popup's 250 ms animations, frame by frame. */
    private fun click(view: View) {
        assertTrue(view.performClick())
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }
}
