package com.lanrania.lib_base.entity

/**
 * 广告配置；payment_switch 为 1 时开放支付
 */
data class AdConfigEntity(
    val payment_switch: Int,
)

/**
 * getAdConfigs 的返回
 */
data class AdConfigResponse(
    val code: Int,
    val msg: String,
    val data: AdConfigEntity?,
)
