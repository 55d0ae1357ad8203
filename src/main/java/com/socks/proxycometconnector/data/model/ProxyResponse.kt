/*
 * Gson response model in which every field is nullable and defaults to null, so a missing JSON key
 * leaves null. The pairs isBanned/banned and data/proxies read two different keys into separate
 * properties, so callers must check both.
 */
package com.socks.proxycometconnector.data.model

import com.google.gson.annotations.SerializedName

data class ProxyResponse(
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("is_banned") val isBanned: Boolean? = null,
    @SerializedName("banned") val banned: Boolean? = null,
    @SerializedName("latest_version") val latestVersion: String? = null,
    @SerializedName("update_url") val updateUrl: String? = null,
    @SerializedName("data") val data: List<ProxyItem>? = null,
    @SerializedName("proxies") val proxies: List<ProxyItem>? = null,
    @SerializedName("message") val message: String? = null
)
