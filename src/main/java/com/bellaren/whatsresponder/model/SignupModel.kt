/*
 * Holds a user's profile and reply counters; FirebaseServer writes it under the user's Users node
 * and reads it back when restoring stats.
 */
package com.bellaren.whatsresponder.model

data class SignupModel(var providerId: String? = "",
                       var name: String? = "",
                       var email: String? = null,
                       var profilePicUrl: String? = null,
                       var phone: String? = null,
                       var signupType: String? = null,
                       var totalReplies: Int = 0,
                       var totalGroupReplies: Int = 0)
