/*
 * Checks a build's license in two server calls and turns each outcome into a readable message.
 * verify first makes sure the app id, secret and environment mode are all set. keyExchange then
 * posts the credentials to auth/token and reads an access token from the reply. It passes that
 * token to licenseCheck, which posts the LicenseRequest to mobile/license/check-build. Each path
 * returns a Pair of a message and either the license signature or the raw response body. One Gson
 * instance parses every reply.
 */
package tech.zaltedor.android.lic

import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import tech.zaltedor.android.lic.common.ErrorResponse
import tech.zaltedor.android.lic.gson.Gson
import tech.zaltedor.android.lic.gson.GsonBuilder
import tech.zaltedor.android.lic.license.AuthRequest
import tech.zaltedor.android.lic.license.AuthResponse
import tech.zaltedor.android.lic.license.LicenseRequest
import tech.zaltedor.android.lic.license.LicenseResponse
import tech.zaltedor.android.lic.sevice.BaseService

class LivenessLicense(private val appId: String?, private val secret: String?, private val mode: String?) {
    /**
     * Shared by every parse step; it reads server JSON into AuthResponse, LicenseResponse and
     * ErrorResponse.
     */
    private var gson: Gson = GsonBuilder().create()

    /**
     * Server error codes that validateErrorResponse turns into messages; each message keeps the
     * code's number, so GAT-E005 becomes L005.
     */
    companion object {
        private const val GAT_E001 = "GAT-E001"
        private const val GAT_E002 = "GAT-E002"
        private const val GAT_E005 = "GAT-E005"
        private const val GAT_E007 = "GAT-E007"
        private const val GAT_E008 = "GAT-E008"
        private const val GAT_E009 = "GAT-E009"
        private const val GAT_E010 = "GAT-E010"
    }

    /**
     * The checks run in order appId, secret, mode, so only the first missing value is reported. In
     * that case the second element is empty and no network call is made.
     */
    fun verify(dataVerify: LicenseRequest): Pair<String, String?> {
        if (appId == null)  return Pair("Partner not found. Please verify your app id and contact to the AINU team.", "")
        if (secret == null)  return Pair("Secret key not found, Please use ext.set(\"ainu.secretKey\", \"String; <secret-key>\") to build.gradle(:app).", "")
        if (mode == null) return Pair("Not set environment. Please use ext.set(\"ainu.env\", \"String; [DEV, SIT, UAT, PROD]\") to build.gradle(:app).", "")

        return keyExchange(appId, secret, dataVerify)
    }

    private fun keyExchange(appId: String, secret: String, dataVerify: LicenseRequest): Pair<String, String?> {
        val body = AuthRequest(appId, secret, "client_credentials")
        // The request id joins a fixed prefix with the current GMT+7 timestamp, so each call gets
        // a different header value.
        val (code, response) = BaseService(mode!!).doPost("auth/token", hashMapOf("X-Request-Id" to "android_license_onbuild_${generateTimestamp()}"), body)
        return when (code) {
            HttpURLConnection.HTTP_OK -> {
                try {
                    val respModel = gson.fromJson(response, AuthResponse::class.java)
                    // Runs inside the try, so a missing token (the !! throws) or any exception
                    // from licenseCheck itself ends in the generic network message with the auth
                    // reply.
                    licenseCheck(respModel.accessToken!!, dataVerify)
                } catch (e: Exception) {
                    Pair("Network error, Please contact the AINU team.", response)
                }
            }

            HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                Pair("Network error, Please contact the AINU team.", response)
            }

            else -> {
                // Any status other than 200 or 500 is read as an error body and mapped to a coded
                // message.
                Pair(validateErrorResponse(response), response)
            }
        }
    }

    private fun licenseCheck(token: String, dataVerify: LicenseRequest): Pair<String, String?> {
        val (code, response) = BaseService(mode!!).doPost(
            "mobile/license/check-build",
            hashMapOf(
                "X-Request-Id" to "req_${generateTimestamp()}",
                "X-Authorization" to "Bearer $token"
            ),
            dataVerify
        )

        // Unlike keyExchange, which accepts only 200, any 2xx status (200 to 299) counts as
        // success here.
        return when (code) {
            in HttpURLConnection.HTTP_OK until HttpURLConnection.HTTP_MULT_CHOICE -> {
                try {
                    val responseModel = gson.fromJson(response, LicenseResponse::class.java)
                    if (responseModel.signature != null) {
                        // The only path that returns "Success"; its second element is the
                        // signature, not the raw body.
                        Pair("Success", responseModel.signature!!)
                    } else {
                        Pair("Network error, Please contact the AINU team.", response)
                    }
                } catch (e: Exception) {
                    // The exception text is added to the raw body so the parse failure can be
                    // traced.
                    Pair("Network error, Please contact the AINU team.", "$response : ${e.localizedMessage}")
                }
            }

            HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                Pair("Network error, Please contact the AINU team.", response)
            }

            else -> {
                Pair(validateErrorResponse(response), response)
            }
        }
    }

    private fun validateErrorResponse(response: String?): String {
        return try {
            val jsonResponse = gson.fromJson(response, ErrorResponse::class.java)
            // A recognised body with an unlisted or null code falls to the Unknown branch. A body
            // that cannot be parsed reaches the catch, which echoes the response.
            when (jsonResponse.code) {
                GAT_E001 -> "> Code L001: Network error, Please contact the AINU team."
                GAT_E002 -> "> Code L002: Invalid request, Please verify your app id and secret key."
                GAT_E005 -> "> Code L005: License invalid. Please verify your app id and secret key."
                GAT_E007 -> "> Code L007: Unauthorized. Please verify your app id and secret key."
                GAT_E008 -> "> Code L008: Partner not found. Please verify your app id and contact to the AINU team."
                GAT_E009 -> "> Code L009: Session invalid, Please contact the AINU team."
                GAT_E010 -> "> Code L010: Session not found, Please contact the AINU team."
                else -> "> Code Unknown: Network error, Please contact the AINU team."
            }
        } catch (e: Exception) {
            "> Code Unknown: Response error, Please check your network is connected to AINU service.\n * Response: $response"
        }
    }

    private fun generateTimestamp(): String {
        // The XXX pattern writes the offset as +07:00, so a value looks like
        // yyyy-MM-ddTHH:mm:ss.SSS+07:00 with milliseconds.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").apply {
            timeZone = TimeZone.getTimeZone("GMT+7")
        }
        val currentTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+07:00"), Locale.getDefault()).time
        return inputFormat.format(currentTime)
    }
}
