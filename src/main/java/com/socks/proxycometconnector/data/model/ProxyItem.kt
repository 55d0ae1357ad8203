/*
 * Models a proxy record whose fields may arrive under several alternative JSON keys, and derives
 * display strings from them. Each accessor trims its candidates and takes the first non-empty one
 * in a fixed order, so a blank value counts as missing. The ip and port values combine into a
 * server address. The username and password fall back to parsing the details string as a JSON
 * object. Every accessor returns a non-null String, either an empty string or "N/A" when nothing
 * is found.
 */
package com.socks.proxycometconnector.data.model

import org.json.JSONObject
import com.google.gson.annotations.SerializedName

/**
 * Single proxy record. Every field is optional; missing fields stay null and
 * credentials can fall back to JSON parsing from [details] when present.
 */
data class ProxyItem(
    @SerializedName("id") val id: String? = null,
    @SerializedName("ip") val ip: String? = null,
    @SerializedName("ip_address") val ipAddress: String? = null,
    @SerializedName("port") val port: Any? = null,
    @SerializedName("proxy_username") val proxyUsername: String? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("vps_user") val vpsUser: String? = null,
    @SerializedName("proxy_password") val proxyPassword: String? = null,
    @SerializedName("password") val password: String? = null,
    @SerializedName("vps_pass") val vpsPass: String? = null,
    @SerializedName("vps_password") val vpsPassword: String? = null,
    @SerializedName("details") val details: String? = null,
    @SerializedName("country") val country: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("isp") val isp: String? = null,
    @SerializedName("expire_at") val expireAt: String? = null,
    @SerializedName("expiry_time") val expiryTime: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("type") val type: String? = null,
) {
    /**
     * expireAt wins over expiryTime, but a whitespace-only expireAt such as "  " is skipped, so
     * expiryTime is used instead.
     */
    fun getDisplayExpiry(): String =
        expireAt?.trim()?.takeIf { it.isNotEmpty() }
            ?: expiryTime?.trim()?.takeIf { it.isNotEmpty() }
            ?: "N/A"

    /**
     * Returns an empty string rather than "N/A" so that getServerAddress can test for blankness
     * and pick its own fallback.
     */
    fun getDisplayIp(): String =
        ipAddress?.trim()?.takeIf { it.isNotEmpty() }
            ?: ip?.trim()?.takeIf { it.isNotEmpty() }
            ?: ""

    /**
     * port is typed Any?, so whatever value arrives is rendered with toString and trimmed, and
     * null yields an empty string.
     */
    fun getDisplayPort(): String = port?.toString()?.trim().orEmpty()

    fun getServerAddress(): String {
        val ipValue = getDisplayIp()
        val portValue = getDisplayPort()
        return when {
            !ipValue.isBlank() && !portValue.isBlank() -> "$ipValue:$portValue"
            !ipValue.isBlank() -> ipValue
            !portValue.isBlank() -> ":$portValue"
            else -> "N/A"
        }
    }

    /**
     * Resolve password by checking several known field names in priority order,
     * falling back to JSON in [details], else an empty string.
     */
    fun resolvePassword(): String {
        // Field order is proxy_password, vps_pass, password, vps_password, while inside details
        // the "password" key is checked first.
        return proxyPassword?.trim()?.takeIf { it.isNotEmpty() }
            ?: vpsPass?.trim()?.takeIf { it.isNotEmpty() }
            ?: password?.trim()?.takeIf { it.isNotEmpty() }
            ?: vpsPassword?.trim()?.takeIf { it.isNotEmpty() }
            ?: details?.takeIf { it.isNotEmpty() }?.let {
                // details is parsed only when every direct field is null or blank; a non-JSON
                // string makes JSONObject throw, the catch yields null, and the result becomes "".
                try {
                    val obj = JSONObject(it)
                    // optString returns "" for absent keys, and takeIf turns an all-empty chain
                    // into null so the outer elvis supplies "".
                    obj.optString("password", "").trim()
                        .ifEmpty { obj.optString("proxy_password", "").trim() }
                        .ifEmpty { obj.optString("vps_pass", "").trim() }
                        .ifEmpty { obj.optString("vps_password", "").trim() }
                        .takeIf { value -> value.isNotEmpty() }
                } catch (_: Exception) {
                    null
                }
            }
            ?: ""
    }

    /**
     * Follows the resolvePassword pattern with field order proxy_username, vps_user, username,
     * then the details keys username, proxy_username, vps_user.
     */
    fun resolveUsername(): String {
        return proxyUsername?.trim()?.takeIf { it.isNotEmpty() }
            ?: vpsUser?.trim()?.takeIf { it.isNotEmpty() }
            ?: username?.trim()?.takeIf { it.isNotEmpty() }
            ?: details?.takeIf { it.isNotEmpty() }?.let {
                try {
                    val obj = JSONObject(it)
                    obj.optString("username", "").trim()
                        .ifEmpty { obj.optString("proxy_username", "").trim() }
                        .ifEmpty { obj.optString("vps_user", "").trim() }
                        .takeIf { value -> value.isNotEmpty() }
                } catch (_: Exception) {
                    null
                }
            }
            ?: ""
    }
}
