/*
 * Holds the signature field read from a license response's JSON body.
 */
package tech.zaltedor.android.lic.license

import tech.zaltedor.android.lic.gson.annotations.SerializedName

data class LicenseResponse(
    @SerializedName("signature")
    var signature: String? = null,
)
