/*
 * Room database for chat messages, opened as one shared instance per process through getInstance,
 * which applies the version 1 to 2 migration on upgrade.
 */
package com.lanrania.module_custom.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [AiAdvisorChatMessageEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class AiAdvisorDatabase : RoomDatabase() {
    abstract fun aiAdvisorChatDao(): AiAdvisorChatDao

    companion object {
        @Volatile
        private var INSTANCE: AiAdvisorDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Adding the column with DEFAULT 'repair' gives existing rows the same profile as
                // the entity default, so NOT NULL holds.
                database.execSQL("ALTER TABLE repair_ai_chat_messages ADD COLUMN profileKey TEXT NOT NULL DEFAULT 'repair'")
            }
        }

        fun getInstance(context: Context): AiAdvisorDatabase {
            return INSTANCE ?: synchronized(this) {
                // Rechecks inside the lock so a thread that waited does not build a second
                // instance.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AiAdvisorDatabase::class.java,
                    "repair_ai_chat.db",
                ).addMigrations(MIGRATION_1_2).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
