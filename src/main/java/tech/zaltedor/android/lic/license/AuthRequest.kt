/*
 * Credentials body for auth/token; keyExchange sets grantType to client_credentials.
 */
package tech.zaltedor.android.lic.license

import tech.zaltedor.android.lic.gson.annotations.SerializedName

data class AuthRequest(
    @SerializedName("accountId")
    var accountId: String? = null,
    @SerializedName("accountSecret")
    var accountSecret: String? = null,
    @SerializedName("grantType")
    var grantType: String? = null
)
