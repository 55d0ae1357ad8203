package com.socks.proxycometconnector.data.model

import com.google.gson.annotations.SerializedName

/**
 * Also parsed from the error body, so every field is nullable with a null default.
 */
data class LoginResponse(
    @SerializedName("token") val token: String? = null,
    @SerializedName("is_banned") val isBanned: Boolean? = null,
    @SerializedName("banned") val banned: Boolean? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("error") val error: String? = null
)
