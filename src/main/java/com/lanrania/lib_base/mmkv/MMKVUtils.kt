package com.lanrania.lib_base.mmkv

import com.tencent.mmkv.MMKV

/**
 * Int values in the default MMKV store; MMKV.initialize must have run (the Application does it).
 */
object MMKVUtils {
    fun get(key: String, defaultValue: Int): Int {
        return MMKV.defaultMMKV().decodeInt(key, defaultValue)
    }

    fun save(key: String, value: Int) {
        MMKV.defaultMMKV().encode(key, value)
    }
}
