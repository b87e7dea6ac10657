// Stand-in for Anko sqlite (not served): only the members this app calls; builds real SQL for the platform's SQLiteDatabase.
package org.jetbrains.anko.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(ctx, name, factory, version)

/** A column type with its modifiers, as SQL; `INTEGER + PRIMARY_KEY` joins them. */
class SqlType(val sql: String) {
    operator fun plus(other: SqlType) = SqlType("$sql ${other.sql}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val UNIQUE = SqlType("UNIQUE")

enum class SqlOrderDirection { ASC, DESC }

private fun quote(name: String) = "`" + name.replace("`", "``") + "`"

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ine = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE TABLE $ine${quote(tableName)}(${columns.joinToString { "${quote(it.first)} ${it.second.sql}" }})")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}${quote(tableName)}")
}

fun SQLiteDatabase.select(tableName: String) = SelectQueryBuilder(this, tableName)

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private val orderBy = mutableListOf<String>()
    private var limit: String? = null

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC) = apply {
        orderBy += "${quote(value)} $direction"
    }

    fun limit(count: Int) = apply { limit = count.toString() }

    /** Runs the query and hands the cursor to [parser]; the cursor is closed afterwards. */
    fun <T> exec(parser: Cursor.() -> T): T =
        db.query(quote(tableName), null, null, null, null, null, orderBy.joinToString().ifEmpty { null }, limit).use { it.parser() }
}
