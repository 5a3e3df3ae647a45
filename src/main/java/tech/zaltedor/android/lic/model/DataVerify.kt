/*
 * Request model for verification; the JSON keys sdk_id and sdk_version are written from the appEnv
 * and buildTime properties. Any unset field stays null.
 */
package tech.zaltedor.android.lic.model

import tech.zaltedor.android.lic.gson.annotations.SerializedName

data class DataVerify(
    @SerializedName("app_id")
    var appId: String? = null,
    @SerializedName("app_version")
    var appVersion: String? = null,
    @SerializedName("sdk_id")
    var appEnv: String? = null,
    @SerializedName("sdk_version")
    var buildTime: String? = null,
)
