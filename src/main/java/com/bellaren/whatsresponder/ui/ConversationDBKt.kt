package com.bellaren.whatsresponder.ui

import android.content.Context

// Access property for Context
val Context.database: ConversationDB
    get() = ConversationDB.getInstance(this)
