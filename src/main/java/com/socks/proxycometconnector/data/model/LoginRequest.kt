/*
 * The login body: Gson writes each field under its "username" or "password" name.
 */
package com.socks.proxycometconnector.data.model

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String
)
