/*
 * Stores chat messages in a local SQLite table named "Messages" and reads back the most recent
 * ones as "user > message" lines. A single helper is shared: the init block records each new
 * helper in the companion, getInstance builds one from the application context on the first call
 * and returns the stored one afterwards, and the Context.database property goes through
 * getInstance.
 */
package com.bellaren.whatsresponder.ui

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.select

class ConversationDB private constructor(ctx: Context) :
    ManagedSQLiteOpenHelper(ctx, "Conversation", null, 2) {

    init {
        // Every created helper becomes the shared instance
        instance = this
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.createTable(
            "Messages", true,
            "id" to INTEGER + PRIMARY_KEY + UNIQUE,
            "user" to TEXT,
            "message" to TEXT,
            "time" to INTEGER
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.dropTable("User", true)
    }

    /**
     * Reads the newest rows by descending id, up to limit, taking columns 1 and 2, which are user
     * and message in onCreate's column order. On a read error the list built so far is returned,
     * possibly empty and not reversed.
     */
    fun getConversationValues(limit:Int = 10):List<String>{
        val list = mutableListOf<String>()
        try {
            val database = readableDatabase
            database.select("Messages")
                .orderBy("id", SqlOrderDirection.DESC)
                .limit(limit)
                .exec {
                   while (moveToNext()) {
                       val s = "${getString(1)} > ${getString(2)}"
                       list.add(s)
                   }
                }
            // Rows come newest first; put them back in chronological order
            list.reverse()

        }catch (e:Exception){
            e.printStackTrace()
        }
        return list
    }

    companion object {
        var tableName = "Messages"
        private var instance: ConversationDB? = null

        @Synchronized
        fun getInstance(ctx: Context): ConversationDB {
            return instance ?: ConversationDB(ctx.applicationContext)
        }
    }

}

// Access property for Context
val Context.database: ConversationDB
    get() = ConversationDB.getInstance(this)
