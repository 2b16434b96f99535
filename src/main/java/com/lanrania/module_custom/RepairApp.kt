package com.lanrania.module_custom

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.tencent.mmkv.MMKV

class RepairApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        MMKV.initialize(this)
    }

    companion object {
        /** The ad-config channel; the setting adconfig.channel overrides it (MainActivity asks). */
        const val CHANNEL = "default"
    }
}
