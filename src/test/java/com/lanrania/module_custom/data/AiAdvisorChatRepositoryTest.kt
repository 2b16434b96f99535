/*
 * Checks that AiAdvisorChatRepository keeps a separate chat history for each profile key, trims
 * each history to its newest hundred rows, and moves rows from a version-1 database file into the
 * "repair" profile. Each repository is built on the Robolectric application. The migration test
 * writes the old table with plain SQLiteDatabase. Before and after that test it clears
 * AiAdvisorDatabase's static INSTANCE, so the repository opens the prepared file instead of
 * reusing a database that is already open.
 */
package com.lanrania.module_custom.data

import android.database.sqlite.SQLiteDatabase
import com.lanrania.module_custom.StubEnv
import com.lanrania.module_custom.data.local.AiAdvisorDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AiAdvisorChatRepositoryTest : StubEnv() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun historyIsPerProfileAndKeepsThe100Newest() = runBlocking {
        val trimmed = AiAdvisorChatRepository(app, "trim_test")
        val other = AiAdvisorChatRepository(app, "trim_other")
        // Both profiles are cleared first so the assertions below count only rows written in this
        // test.
        trimmed.clearMessages()
        other.clearMessages()
        other.saveMessage("keep", true, null)
        // Indices 0..104 make 105 saves. Keeping the newest 100 drops m0..m4 and leaves m5..m104
        // in the order they were saved. The fromUser flag alternates only to vary the rows.
        repeat(105) { trimmed.saveMessage("m$it", it % 2 == 0, "conv") }
        assertEquals((5..104).map { "m$it" }, trimmed.getMessages().map { it.content })
        // The single row in trim_other survives while trim_test is trimmed, which shows the cap is
        // counted per profile.
        assertEquals(listOf("keep"), other.getMessages().map { it.content })
        other.clearMessages()
        // Clearing trim_other leaves all 100 rows of trim_test, so clearMessages reaches only its
        // own profile.
        assertEquals(100, trimmed.getMessages().size)
    }

    @Test
    fun version1DatabaseMigratesItsRowsToTheRepairProfile() = runBlocking {
        // The cached instance is closed before the file is deleted and rebuilt, so the next open
        // reads the new file.
        resetDatabase()
        val file = app.getDatabasePath("repair_ai_chat.db")
        file.parentFile!!.mkdirs()
        file.delete()
        // The table has no profile column. Setting user_version to 1 makes the next open by
        // AiAdvisorDatabase treat the file as version 1 and migrate it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE repair_ai_chat_messages (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, content TEXT NOT NULL, " +
                    "fromUser INTEGER NOT NULL, conversationId TEXT, createdAt INTEGER NOT NULL)"
            )
            db.execSQL(
                "INSERT INTO repair_ai_chat_messages (content, fromUser, conversationId, createdAt) VALUES (?, ?, ?, ?)",
                arrayOf<Any>("旧记录", 1, "conv_old", 1L)
            )
            db.version = 1
        }
        try {
            // The first getMessages opens the database, which runs the migration. The old row must
            // land in the "repair" profile with its conversation id and fromUser flag kept, while
            // "auto_repair" stays empty.
            val rows = AiAdvisorChatRepository(app, "repair").getMessages()
            assertEquals(listOf("旧记录"), rows.map { it.content })
            assertEquals("repair" to "conv_old", rows[0].profileKey to rows[0].conversationId)
            assertTrue(rows[0].fromUser)
            assertTrue(AiAdvisorChatRepository(app, "auto_repair").getMessages().isEmpty())
        } finally {
            // This runs in finally so later tests open a fresh database even when an assertion
            // above fails.
            resetDatabase()
        }
    }

    /** Closes the database kept in the static INSTANCE so the next use opens the file again. */
    private fun resetDatabase() {
        // INSTANCE is private, so it is reached by reflection. It is closed if it was set, then
        // nulled.
        val field = AiAdvisorDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AiAdvisorDatabase?)?.close()
        field.set(null, null)
    }
}
