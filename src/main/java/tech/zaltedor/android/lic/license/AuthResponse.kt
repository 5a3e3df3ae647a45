/*
 * Token reply; accessToken becomes the Bearer header value.
 */
package tech.zaltedor.android.lic.license

import tech.zaltedor.android.lic.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("accessToken")
    var accessToken: String? = null
)
