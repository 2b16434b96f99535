package com.lanrania.lib_base.upload

import android.content.Context
import com.blankj.utilcode.util.SPUtils
import java.util.UUID

object GuiYinUploadUtils {
    private const val KEY_DEVICE_ID = "generated_device_id"

    /**
     * The device's advertising id (OAID). It comes from the device maker's id provider, which this
     * build has none of, so the answer is null, as on a device without a provider.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getOAidSync(context: Context, timeoutSeconds: Long): String? = null

    /**
     * The oaid when it isn't blank; otherwise an id generated once and kept, so later calls return
     * the same.
     */
    fun getOrGenerateDeviceId(oaid: String): String {
        if (oaid.isNotBlank()) return oaid
        val sp = SPUtils.getInstance()
        return sp.getString(KEY_DEVICE_ID).ifBlank {
            UUID.randomUUID().toString().also { sp.put(KEY_DEVICE_ID, it) }
        }
    }
}
