/*
 * Build details sent unchanged as the check-build body; verify receives it from the caller.
 */
package tech.zaltedor.android.lic.license

import tech.zaltedor.android.lic.gson.annotations.SerializedName

data class LicenseRequest(
    @SerializedName("appId")
    var appId: String? = null,
    @SerializedName("appVersion")
    var appVersion: String? = null,
    @SerializedName("sdkId")
    var sdkId: String? = null,
    @SerializedName("sdkVersion")
    var sdkVersion: String? = null,
    @SerializedName("env")
    var env: String? = null,
)
