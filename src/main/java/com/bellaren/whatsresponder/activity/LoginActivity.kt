/*
 * Signs the user in with a Google account and, through Firebase, registers them before opening
 * HomeActivity. onCreate builds a sign-in client that asks for an ID token, email and profile, and
 * the sign-in button launches its intent under RC_SIGN_IN. onActivityResult hands the returned
 * task to handleSignInResult, which builds a SignupModel from the account and exchanges the ID
 * token for a Firebase credential. It then calls FirebaseServer.signup, saveRulesToLocal and
 * saveStatsToLocal in turn before storing a signature. Every failure path dismisses the wait
 * dialog and re-enables the button that was disabled at launch, so the user can try again.
 */
package com.bellaren.whatsresponder.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.bellaren.whatsresponder.AppCache
import com.bellaren.whatsresponder.LocalStorage
import com.bellaren.whatsresponder.R
import com.bellaren.whatsresponder.model.SignupModel
import com.bellaren.whatsresponder.service.FirebaseServer
import com.bellaren.whatsresponder.ui.UIHelper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import org.jetbrains.anko.intentFor

open class LoginActivity : AppCompatActivity() {
    private var mGoogleSignInClient: GoogleSignInClient? = null
    var activity: Activity? = null
    protected var progressBar: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // activity must be set before initializeProgressBar, which builds its dialog on it.
        activity = this
        initializeProgressBar()
        try {
            // handleSignInResult turns the ID token requested here into a Firebase credential;
            // without requestIdToken, idToken would be null.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile() // this will request the profile url.
                .build()

            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
            val signInButton: View = findViewById(R.id.sign_in_button)
            signInButton.setOnClickListener { v: View ->
                Log.d(TAG, "onClick")
                googleLoginClick(v);
            }
        } catch (e: Exception) {
            // A failure during setup is only logged, which can leave mGoogleSignInClient or the
            // click listener unset.
            Log.e(TAG, "Exception: " + e.message);
        }

    }

    public fun termsClick(v: View){
        val redirect_url = AppCache.termsUrl
        Log.d(TAG,"redirect_url: " + redirect_url);
        // An empty termsUrl makes this click do nothing; if the URL intent fails to start, the
        // error is reported in a long Toast.
        if (redirect_url.compareTo("") != 0){
            try{
                UIHelper.openUrlIntent(redirect_url, this);
            }catch (e: Exception){
                UIHelper.makeLongToast("Exception in opening url: " + e.message, this);
            }
        }
    }


    private fun googleLoginClick(view: View) {
        Log.d(TAG, "googleLoginClick");
        try{
            val signInIntent: Intent = mGoogleSignInClient!!.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
            val signInButton = findViewById<CardView>(R.id.sign_in_button);
            // The button is disabled after the launch so that a second tap cannot start another
            // sign-in; every failure path below re-enables it.
            signInButton.isEnabled = false;
        }catch (e: Exception){
            val msg = "Exception in googleLoginClick: " + e.message;
            Log.e(TAG, msg);
            UIHelper.errorMessageCommon("Google", "Error in starting Google Intent", this);
        }

    }

    public override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            try{
                // getSignedInAccountFromIntent returns a task whose failure only surfaces when
                // handleSignInResult calls getResult.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInResult(task)
            }catch (e: Exception){
                val signInButton = findViewById<CardView>(R.id.sign_in_button);
                signInButton.isEnabled = true;
                val msg = "Exception in onActivityResult: " + e.message;
                Log.e(TAG, msg)
                UIHelper.errorMessageCommon("Google", "Error in processing Google Signin response", this);

            }

        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        // This local dialog is separate from progressBar; it is not cancelable, so it stays up
        // until a callback or catch dismisses it.
        val progressDialog = ProgressDialog.show(this, "", "Please wait...", true, false)
        try {
            // getResult rethrows a failed sign-in as ApiException, and the first catch handles it
            // by status code.
            val account: GoogleSignInAccount? = completedTask.getResult(ApiException::class.java)
            val credential: AuthCredential = GoogleAuthProvider.getCredential(account?.idToken, null)
            var name: String? = account!!.givenName
            var familyName = account.familyName
            // The given and family names are joined with a space, e.g. Given and Family give
            // "Given Family".
            name = name + " " + familyName

            var email = account.email
            var userId = account.id
            // A missing photo is stored as an empty string rather than null.
            var imageUrl = if (account.photoUrl != null) account.photoUrl.toString() else ""

            val signupModel = SignupModel()
            signupModel.providerId = userId
            signupModel.name = name
            signupModel.email = email
            signupModel.profilePicUrl = imageUrl
            signupModel.phone = ""
            signupModel.signupType = "google"

            val auth = Firebase.auth
            // Firebase sign-in runs asynchronously, so handleSignInResult returns before this
            // callback, and the dialog is dismissed inside the callbacks rather than at the end of
            // the try.
            auth.signInWithCredential(credential).addOnCompleteListener { task: Task<AuthResult> ->
                if (task.isSuccessful) {
                    FirebaseServer.signup(signupModel) { signup_response: Task<Void?> ->
                        progressDialog.dismiss();
                        if (signup_response.isSuccessful) {
                            // HomeActivity opens only after saveRulesToLocal calls back;
                            // saveStatsToLocal is called without a callback and the code goes
                            // straight on.
                            FirebaseServer.saveRulesToLocal(this){
                                FirebaseServer.saveStatsToLocal(this)

                                val localStorage = LocalStorage(this);
                                val signature = "By "+AppCache.appLink;
                                localStorage.setSignature(signature);
                                startActivity(intentFor<HomeActivity>())
                            }
                        } else {
                            val signInButton = findViewById<CardView>(R.id.sign_in_button);
                            signInButton.isEnabled = true;

                            val toast = Toast.makeText(this, "Login Failed", Toast.LENGTH_SHORT)
                            toast.show()

                        }
                    }
                } else {
                    progressDialog.dismiss();
                    val signInButton = findViewById<CardView>(R.id.sign_in_button);
                    signInButton.isEnabled = true;
                    val toast = Toast.makeText(this, "Login Failed", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        } catch (e: ApiException) {
            progressDialog.dismiss();
            val signInButton = findViewById<CardView>(R.id.sign_in_button);
            signInButton.isEnabled = true;
            val msg = "ApiException in handleSignInResult: " + e.statusCode.toString() + "," + e.message
            Log.e(TAG, msg)
            // The Google sign-in API returns SIGN_IN_CANCELLED when the user cancels, so
            // cancelling closes quietly with no error dialog.
            if (e.statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                UIHelper.errorMessageCommon(
                    "Google",
                    "Error in processing Google API Response." +
                            "Status Code: " + e.statusCode.toString(), this)
            }
        } catch (e: Exception) {
            // Any other error, including an NPE thrown by the account!! call when getResult
            // returns null, ends up here with a generic message.
            progressDialog.dismiss();
            val signInButton = findViewById<CardView>(R.id.sign_in_button);
            signInButton.isEnabled = true;
            val msg = "Exception in handleSignInResult: " + e.message
            Log.e(TAG, msg)
            UIHelper.errorMessageCommon("Google", "Unknown error in Google API", this);
        }
    }


    protected fun showProgressBar() {
        // showProgressBar and closeProgressBar post to the UI thread, so they can be called from
        // any thread; both need onCreate to have set activity and progressBar first.
        activity!!.runOnUiThread { progressBar!!.show() }
    }

    private fun initializeProgressBar() {
        // This builds an indeterminate spinner that the user cannot cancel; it is only shown
        // through showProgressBar.
        progressBar = ProgressDialog(activity)
        progressBar!!.setCancelable(false)
        progressBar!!.setMessage("Please wait...")
        progressBar!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressBar!!.isIndeterminate = true
    }

    protected fun closeProgressBar() {
        activity!!.runOnUiThread {
            try {
                // Any exception thrown by dismiss is ignored.
                progressBar!!.dismiss()
            } catch (ignored: Exception) {
            }
        }
    }

    companion object {
        /**
         * TAG is the fully qualified class name and is used for every log line here.
         */
        private val TAG = LoginActivity::class.java.name
        /**
         * RC_SIGN_IN tags the sign-in request so that onActivityResult can tell its result apart
         * from others delivered to this activity.
         */
        private const val RC_SIGN_IN = 3500
    }

}
