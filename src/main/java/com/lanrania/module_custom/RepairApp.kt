package com.lanrania.module_custom

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.lanrania.lib_base.SwitchConfigUtils
import com.tencent.mmkv.MMKV

class RepairApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        MMKV.initialize(this)
        // The AI entries follow the ad config; they re-read it each time they resume.
        SwitchConfigUtils.requestAdConfig(CHANNEL) { }
    }

    companion object {
        const val CHANNEL = "default"
    }
}
