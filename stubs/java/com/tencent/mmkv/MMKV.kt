// Stand-in for MMKV, whose native library doesn't load on the JVM: the members MMKVUtils calls,
// keeping the values in the app's SharedPreferences so they outlive the process like MMKV's.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val preferences: SharedPreferences) {

    fun decodeInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun encode(key: String, value: Int): Boolean = preferences.edit().putInt(key, value).commit()

    companion object {
        private var default: MMKV? = null

        fun initialize(context: Context): String {
            val app = context.applicationContext
            default = MMKV(app.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
            return app.filesDir.absolutePath + "/mmkv"
        }

        fun defaultMMKV(): MMKV = default ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
    }
}
