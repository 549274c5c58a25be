/*
 * Keeps domain certificates in one SQLite table keyed by group and domain. A save replaces a
 * group's whole set in one transaction, and a query object bound to a group reads the rows back as
 * DomainCrt values. The companion caches one helper per Application.
 */
package com.syvonix.lib.applet.data.local

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.syvonix.lib.applet.db.entity.DomainCrt

/** The runtime's database: the domain certificates the store sent, per applet group. */
class AppDatabase private constructor(private val application: Application) :
    SQLiteOpenHelper(application, "fin_applet.db", null, 1) {

    /**
     * The composite key keeps one row per domain in a group; if a saved list repeats a domain,
     * insert reports failure for the repeat instead of throwing, so the first row stays.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE domain_crt (group_id TEXT NOT NULL, domain TEXT NOT NULL, crt TEXT, " +
                "expire_time INTEGER NOT NULL, PRIMARY KEY (group_id, domain))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Replaces the group's certificates with [domainCrts]. */
    fun saveDomainCrts(groupId: String, domainCrts: List<DomainCrt>) {
        writableDatabase.run {
            beginTransaction()
            try {
                // An empty list therefore just clears the group.
                delete("domain_crt", "group_id = ?", arrayOf(groupId))
                domainCrts.forEach {
                    insert("domain_crt", null, ContentValues().apply {
                        put("group_id", groupId)
                        put("domain", it.domain)
                        put("crt", it.crt)
                        put("expire_time", it.expireTime)
                    })
                }
                // Reached only if no step threw; without it endTransaction rolls back the delete
                // and inserts, and the group keeps its previous certificates.
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    fun queryByGroupId(groupId: String) = DomainCrtQuery(groupId)

    inner class DomainCrtQuery(private val groupId: String) {
        // Gives an empty list when the group has no rows, and use closes the cursor.
        fun findAll(): List<DomainCrt>? =
            readableDatabase.query("domain_crt", null, "group_id = ?", arrayOf(groupId), null, null, null).use {
                val list = ArrayList<DomainCrt>()
                while (it.moveToNext()) {
                    list += DomainCrt(
                        it.getString(it.getColumnIndexOrThrow("domain")),
                        it.getString(it.getColumnIndexOrThrow("crt")),
                        it.getLong(it.getColumnIndexOrThrow("expire_time"))
                    )
                }
                list
            }
    }

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        @JvmStatic
        fun getInstance(application: Application): AppDatabase = synchronized(this) {
            // A call with a different Application replaces the cached helper.
            instance?.takeIf { it.application === application } ?: AppDatabase(application).also { instance = it }
        }
    }
}
