/*
 * Drives LoginActivity under Robolectric: each sign-in test taps the Google button, answers the
 * launched sign-in intent with a result intent, and checks the outcome through shadows,
 * LocalStorage and standInDbNode. A good token writes the user to Users/<uid>, copies their server
 * rules and reply totals into local storage, sets the signature and opens HomeActivity. A cancel,
 * a missing token or a rejected token only re-enables the button. setUp builds a fresh activity
 * after TestApp.start() for every test.
 */
package com.bellaren.whatsresponder

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.view.View
import com.bellaren.whatsresponder.activity.HomeActivity
import com.bellaren.whatsresponder.activity.LoginActivity
import com.bellaren.whatsresponder.model.RuleModel
import com.bellaren.whatsresponder.model.SignupModel
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var login: LoginActivity
    /**
     * A getter, so the view is looked up again in the current login activity on every use.
     */
    private val button get() = login.findViewById<View>(R.id.sign_in_button)

    @Before
    fun setUp() {
        TestApp.start()
        // setup() takes the activity through create, start and resume, so the button is laid out
        // and clickable on return.
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    /** Taps the button and answers the Google sign-in intent as Play services would. */
    private fun signInAnswered(answer: Intent) {
        button.performClick()
        // The button stays disabled while the sign-in answer is pending; each test later checks
        // that it comes back.
        assertFalse(button.isEnabled)
        // nextStartedActivity pops the sign-in intent the click launched. The result code is
        // always RESULT_OK, and the extras decide success or failure.
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivity, Activity.RESULT_OK, answer)
        ShadowLooper.idleMainLooper()
    }

    /**
     * A null id token gives an account without one, and an empty one a token Firebase refuses; the
     * other fields are fixed sample values.
     */
    private fun account(idToken: String?) = Intent().putExtra("googleSignInAccount",
        GoogleSignInAccount.zaa("g-1", idToken, "ann@example.com", "Ann Lee", "Ann", "Lee", null, Long.MAX_VALUE / 2000, "obf", emptySet<com.google.android.gms.common.api.Scope>()))

    @Test
    fun googleSignInSignsUpCopiesRulesAndStatsSetsSignatureAndOpensHome() {
        TestApp.signIn()
        val uid = Firebase.auth.currentUser!!.uid
        // Signing in and out here only learns the uid. The later Google sign-in must land on the
        // same uid, since the checks read Users/$uid.
        Firebase.auth.signOut()
        Firebase.database.reference.child("rules/$uid/7").setValue(RuleModel().apply { id = 7; incoming = "hi" })
        // A local total of 9 makes a mismatch visible: afterwards the stored totals must equal
        // those on the Users record, and 9 is also the fallback passed to restoreInt.
        LocalStorage(login).save("total_replies", 9)

        signInAnswered(account("id-token"))

        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        val user = standInDbNode("Users/$uid")!!.getValue(SignupModel::class.java)!!
        assertEquals(listOf("g-1", "Ann Lee", "ann@example.com", "google"), listOf(user.providerId, user.name, user.email, user.signupType))
        val storage = LocalStorage(login)
        // Only the server rule's incoming text is compared, which shows that the rules at
        // rules/$uid were copied down.
        assertEquals(listOf("hi"), storage.configuredRules.map { it.incoming })
        assertEquals(user.totalReplies to user.totalGroupReplies, storage.restoreInt("total_replies", 9) to storage.restoreInt("total_group_reply", 9))
        assertEquals("By " + AppCache.appLink, storage.signature)
    }

    @Test
    fun cancelReenablesQuietlyAndAFailedFirebaseSignInSaysLoginFailed() {
        // A status-only answer, as for a cancelled sign-in: the button returns with no dialog left
        // showing and no toast.
        signInAnswered(Intent().putExtra("googleSignInStatus", Status(12501)))
        assertTrue(button.isEnabled)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        assertNull(ShadowToast.getLatestToast())

        // An empty token gets past Google but fails at Firebase. That gives the toast and leaves
        // no user and no HomeActivity launch.
        signInAnswered(account(""))
        assertTrue(button.isEnabled)
        assertEquals("Login Failed", ShadowToast.getTextOfLatestToast())
        assertNull(Firebase.auth.currentUser)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun anAccountWithoutIdTokenClosesTheWaitAndReenablesSignIn() {
        // With no id token, the progress dialog must be dismissed rather than left showing, and no
        // Firebase user results.
        signInAnswered(account(null))
        assertTrue(button.isEnabled)
        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().none { it.isShowing })
        assertNull(Firebase.auth.currentUser)
    }

    @Test
    fun termsOpensTheTermsPage() {
        val found = ArrayList<View>()
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case;
        // single() then demands exactly one match.
        login.window.decorView.findViewsWithText(found, "Terms and Privacy Policy", View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
        val page = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to AppCache.termsUrl, page.action to page.dataString)
    }
}
