/*
 * One gate for paid features, leaving the decision to the shared free-use check and the membership
 * service.
 */
package com.lanrania.module_custom.ad

import android.app.Activity
import android.widget.Toast
import com.lanrania.lib_base.SwitchConfigUtils

object AdSimpleUtils {

    /**
     * 付费功能入口：免费次数内直接放行，否则需会员；未开通会员时提示且不执行 block。
     */
    fun checkShowPay(activity: Activity, funPos: Int, block: () -> Unit) {
        // Free use is asked first; because of ||, isPaid is only consulted when no free use is
        // allowed.
        if (SwitchConfigUtils.checkFreeUse(funPos) || MembershipService.isPaid()) {
            block.invoke()
            return
        }
        Toast.makeText(activity, "该功能需开通会员后使用", Toast.LENGTH_SHORT).show()
    }
}
