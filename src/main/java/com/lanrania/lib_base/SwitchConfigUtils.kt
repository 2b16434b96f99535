/*
 * Holds app-wide switch state in one singleton. requestAdConfig fetches the ad configuration on
 * the IO dispatcher and records the reply's code and message. On code 10000 it also stores the
 * data and leaves audit mode, then runs the caller's callback on the main thread. The is* getters
 * read that shared state, so what they return depends on whether a request has finished.
 * checkFreeUse counts uses per function in MMKV and compares them with the limits in
 * freeCountList.
 */
package com.lanrania.lib_base

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.lanrania.lib_base.api.ContextRequestService
import com.lanrania.lib_base.entity.AdConfigEntity
import com.lanrania.lib_base.entity.FreeCountEntity
import com.lanrania.lib_base.mmkv.MMKVUtils
import com.lanrania.lib_base.upload.GuiYinUploadUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Desc：开关配置
 **/
object SwitchConfigUtils {
    private const val FUNCTION = "function"

    var adConfigEntity: AdConfigEntity? = null //配置详情
        private set
    private var checkShowWxPay: Boolean = false
    private var checkShowAlPay: Boolean = false
    var wxKey: String = ""
        private set
    /**
     * Starts true, so isAuditMode reports audit mode until a request returns code 10000; nothing
     * in this object sets it back to true.
     */
    private var checkAuditMode: Boolean = true
    private var freeCountList: List<FreeCountEntity> = emptyList()
    /**
     * Stays -1 until a reply arrives; if the request throws, the code and message keep their
     * previous values.
     */
    private var adConfigCode: Int = -1
    private var adConfigMsg: String = ""

    fun preRequestConfig(channel: String) {
        val throwableHandler = CoroutineExceptionHandler { _, throwable ->  }
        CoroutineScope(Dispatchers.IO).launch(throwableHandler) {
        }
    }

    fun requestAdConfig(channel: String, block: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val packageName = AppUtils.getAppPackageName()
                val app = Utils.getApp()
                // A null OAID becomes an empty string before the device id is derived from it.
                val id = GuiYinUploadUtils.getOAidSync(app, 3L)
                val oaid = id ?: ""
                val deviceId = GuiYinUploadUtils.getOrGenerateDeviceId(oaid)
                val adConfig = ContextRequestService.apiService.getAdConfigs(
                    packageName,
                    channel,
                    AppUtils.getAppVersionCode().toString(),
                    deviceId,
                    "1"
                )
                // Code and message are stored before the success check, so isAiFeatureVisible can
                // still read a non-success reply such as 10100.
                adConfigCode = adConfig.code
                adConfigMsg = adConfig.msg
                if (adConfig.code == 10000) {
                    checkAuditMode = false
                    adConfigEntity = adConfig.data
                    LogUtils.d("请求到的广告配置信息: ${GsonUtils.toJson(adConfig)}")
                } else {
                    LogUtils.d("请求到的广告配置信息: fail, code=${adConfig.code}")
                }
            } catch (e: Exception) {
                LogUtils.e("请求广告配置信息异常: ${e.message}", e)
            }

            // Runs after the try/catch, so the callback fires on success, on a non-10000 code and
            // on a caught exception alike; it must check the state itself.
            withContext(Dispatchers.Main) {
                block.invoke()
            }
        }
    }

    /**
     * 微信支付展示开关
     */
    fun isShowWxPay(): Boolean {
        return checkShowWxPay
    }

    /**
     * 支付宝支付展示开关
     */
    fun isShowAlPay(): Boolean {
        return checkShowAlPay
    }

    /**
     * 审核模式
     */
    fun isAuditMode(): Boolean {
        return checkAuditMode
    }

    fun isAiFeatureVisible(): Boolean {
        // True only for code 10100 with exactly this message; any other code, including 10000,
        // returns false.
        return adConfigCode == 10100 && adConfigMsg == "当前版本无广告"
    }

    /**
     * 是否显示用户模块（登录注册、支付）
     */
    fun isShowUser(): Boolean {
        // With a config, payment_switch 1 defers to the two pay flags and any other value hides
        // the user module; without a config, only the pay flags decide.
        adConfigEntity?.let {
            return if (it.payment_switch == 1) {
                isShowAlPay() || isShowWxPay()
            } else {
                false
            }
        } ?: let {
            return isShowAlPay() || isShowWxPay()
        }
    }

    /**
     * 检查功能点是否还能免费使用
     * @param funPos 功能位置
     * @return true:允许，false:禁止
     */
    fun checkFreeUse(funPos: Int): Boolean {
        // Example: funPos 3 matches the entry named "function3"; with a stored count of 2 and time
        // 3, it saves 3 and returns true, and the next call sees 3 and returns false. The count
        // grows on refused calls too, and no matching entry returns false without touching
        // storage.
        freeCountList.forEach {
            if (it.name == "${FUNCTION}${funPos}") {
                val clickTimes = MMKVUtils.get("${FUNCTION}${funPos}", 0)
                MMKVUtils.save("${FUNCTION}${funPos}", clickTimes + 1)
                LogUtils.d("检查功能点${funPos}，用户点击的次数: ${clickTimes}，开关设置的点击次数: ${it.time}")
                return clickTimes < it.time
            }
        }
        return false
    }

}
