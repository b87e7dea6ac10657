/*
 * Connects the app to two back ends: the Firebase Realtime Database and PHP endpoints under
 * SERVER_URL. Firebase writes go to the tokens, Users and rules nodes, and results reach callers
 * through task completion callbacks. Most methods do nothing when isLoggedIn() is false, and their
 * callbacks are then never invoked. saveRulesToLocal and saveStatsToLocal copy server data into
 * LocalStorage, and saveStats pushes local counters back. getTemplates and savePaymentInfo block
 * the calling thread on HttpUtil and parse the reply as a JSONObject.
 */
package com.bellaren.whatsresponder.service

import android.content.Context
import android.util.Log
import com.bellaren.whatsresponder.LocalStorage
import com.bellaren.whatsresponder.http.HttpUtil
import com.bellaren.whatsresponder.model.RuleModel
import com.bellaren.whatsresponder.model.SignupModel
import com.bellaren.whatsresponder.ui.convertToJsonString
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.ktx.Firebase
import java.util.Hashtable
import org.json.JSONObject

/**
 * All database writes are keyed by userId, so each user owns one child under each node.
 */
object FirebaseServer {

    /**
     * Under tokens each user has an id-to-token map; under Users, SignupModel fields; under rules,
     * one child per rule id.
     */
    private const val node_token = "tokens"
    private const val node_user = "Users"
    private const val node_rules = "rules"
    // The "server_url" system property points it at another server, such as the replacement in stubs/.
    val SERVER_URL: String = System.getProperty("server_url", "https://service.example/app/api/")
    private val TAG: String = FirebaseServer::class.java.name

    /**
     * setValue replaces the whole Users/userId child, counters included, so signing up again
     * resets totals to sm's values (0 by default). There is no login check here.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun signup(sm : SignupModel, onComplete : ((Task<Void?>) -> Unit))  {

        Firebase.database.reference.child(node_user)
            .child(userId)
            .setValue(sm)
            .addOnCompleteListener {
                onComplete.invoke(it)
        }
    }

    fun saveRulesToLocal(context: Context, onSaved : () -> Unit)
    {
        if (isLoggedIn())
        {
            Firebase.database.reference.child(node_rules)
                .child(userId)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    // Cancellation is ignored, so onSaved is not called when the read fails.
                    override fun onCancelled(error: DatabaseError) {

                    }

                    override fun onDataChange(snapshot: DataSnapshot) {

                        // The list follows the snapshot's child order and holds RuleModel?
                        // entries. An empty rules node still yields an empty list, and that list
                        // is passed to setConfiguredRules.
                        val ruleList = snapshot.children.map { it.getValue(RuleModel::class.java) }
                        val localStorage = LocalStorage(context)
                        localStorage.setConfiguredRules(ruleList)
                        onSaved()
                    }

                })
        }
    }

    @JvmStatic
    @Throws(Exception::class)
    fun saveToken(token: InstanceIdResult)
    {
        if (isLoggedIn())
            Firebase.database.reference
                .child(node_token)
                .child(userId)
                .setValue(hashMapOf(token.id to token.token))
    }

    @Throws(Exception::class)
    fun saveRule(rule: RuleModel, onSaved : (Boolean) -> Unit)
    {
        Log.d("FirebaseServer", "saveRule: params = "+rule.convertToJsonString())

        if (isLoggedIn())
        Firebase.database.reference.child(node_rules)
            .child(userId)
            .child(rule.id.toString())
            .setValue(rule)
            .addOnCompleteListener { onSaved.invoke(it.isSuccessful) }
    }

    @JvmStatic
    @Throws(Exception::class)
    fun deleteRule(rule: RuleModel, onDeleted: (Boolean) -> Unit)
    {
        if (isLoggedIn())
            Firebase.database.reference.child(node_rules)
                .child(userId)
                .child(rule.id.toString())
                .removeValue()
                .addOnCompleteListener {
                    onDeleted.invoke(it.isSuccessful)
                }
    }

    @JvmStatic
    @Throws(Exception::class)
    fun getTemplates(userId: Int): JSONObject {
        Log.d(TAG,"getTemplates")
        // For userId 42 the request is SERVER_URL + "get_templates.php?user_id=42". A body that is
        // not a JSON object makes JSONObject throw, and the exception propagates to the caller.
        var urlParameters = "?user_id="+ HttpUtil.encodeString("$userId")
        val url = "${SERVER_URL}get_templates.php$urlParameters"

        Log.d(TAG,url)

        val body = HttpUtil.getHttpResponseBody(url)
        Log.d(TAG,"body: $body")

        return JSONObject(body)

    }

    @JvmStatic
    @Throws(Exception::class)
    fun savePaymentInfo(paymentId : String, userId: String, payAmount : String): JSONObject {
        Log.d(TAG,"savePaymentInfo")
        // user_id is sent twice: in the query string and in the POST form table below.
        var urlParameters = "?user_id="+ HttpUtil.encodeString(userId)
        val url = "${SERVER_URL}save_payment.php$urlParameters"
        Log.d(TAG,url)

        val table = Hashtable<String, String>()
        table["user_id"] = userId
        table["payment_id"] = paymentId
        table["payment_amount"] = payAmount
        val body = HttpUtil.postDataAndGetResponse(url, table)
        Log.d(TAG,"body: $body")
        return JSONObject(body)
    }

    fun saveStats(context: Context)
    {
        if (!isLoggedIn())
            return

        val storage = LocalStorage(context)
        // updateChildren changes only the two counter fields and leaves the other profile fields
        // as they are. The keys match SignupModel's property names, so saveStatsToLocal can read
        // them back.
        Firebase.database.reference.child(node_user)
            .child(userId)
            .updateChildren(mapOf("totalReplies" to storage.restoreInt("total_replies", 0),
                "totalGroupReplies" to storage.restoreInt("total_group_reply", 0)
            ))
            .addOnSuccessListener {
                Log.d(TAG, "saveStats: Updated stats")
            }
    }

    fun saveStatsToLocal(context: Context)
    {
        // No login check here: this relies on userId working without one.
        Firebase.database.reference.child(node_user).child(userId)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {

                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    // A missing user node gives a null model, and both stored counters then fall
                    // back to 0. These are the same keys that saveStats reads.
                    val model = snapshot.getValue(SignupModel::class.java)
                    val storage = LocalStorage(context)
                    storage.save("total_replies", model?.totalReplies ?: 0)
                    storage.save("total_group_reply", model?.totalGroupReplies ?: 0)
                }
            })
    }



}
