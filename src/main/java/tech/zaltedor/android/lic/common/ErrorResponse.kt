/*
 * Error body holding the code that validateErrorResponse maps to a message.
 */
package tech.zaltedor.android.lic.common

import tech.zaltedor.android.lic.gson.annotations.SerializedName

data class ErrorResponse(
    @SerializedName("code")
    var code: String? = null,
    @SerializedName("message")
    var message: String? = null,
)
