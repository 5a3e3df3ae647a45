/*
 * Keeps the readable result messages for license checks, one constant per outcome, with AINU_OK
 * for success and the AINU_E_ ones for failures. The configuration failures say which ext.set
 * property to add to build.gradle(:app). The request, network, session and license failures ask
 * the reader to check the app id and secret key or to contact the team.
 */
package tech.zaltedor.android.lic.result

object AinuLicenseResultCode {
    const val AINU_OK = "Success"
    const val AINU_E_KEY_NOT_FOUND = "Secret key not found, Please use ext.set(\"ainu.secretKey\", \"String; <secret-key>\") to build.gradle(:app)."
    const val AINU_E_NETWORK = "Network error, Please contact the ZELTA team."
    const val AINU_E_RESPONSE_NETWORK = "Response error, Please check your network is connected to ZELTA service."
    const val AINU_E_INVALID_REQUEST = "Invalid request, Please verify your app id and secret key."
    const val AINU_E_SESSION_NOT_FOUND = "Session not found, Please contact the ZELTA team."
    const val AINU_E_SESSION_INVALID = "Session invalid, Please contact the ZELTA team."
    const val AINU_E_PARTNER_NOT_FOUND = "Partner not found. Please verify your app id and contact to the ZELTA team."
    const val AINU_E_LICENSE_INVALID = "License invalid. Please verify your app id and secret key."
    const val AINU_E_UNAUTHORIZED = "Unauthorized. Please verify your app id and secret key."
    /**
     * The values listed here are the same modes that URLInfo recognises; URLInfo sends any other
     * value to PROD.
     */
    const val AINU_E_NOT_SET_ENVIRONMENT = "Not set environment. Please use ext.set(\"ainu.env\", \"String; [DEV, SIT, UAT, PROD]\") to build.gradle(:app)."
    /**
     * The value is a single string of comma-separated paths.
     */
    const val AINU_E_NOT_SET_PATH_SDK = "Not set path zelta library. Please use ext.set(\"ainu.libPath\", \"<lib-path>,<lib2-path>,...\") to build.gradle(:app)."
    const val AINU_E_FILE_INVALID = "File invalid. Please verify path zelta library."
}
