/*
 * Maps a mode name, ignoring case, to the API host or to the host with the /v1 path. DEV, SIT and
 * UAT share one non-production host, and PROD has its own.
 */
package tech.zaltedor.android.lic.sevice

object URLInfo {
    // DEV
    private const val urlDEV = "uat.nonprod-api.sdk-vendor.example"
    // SIT
    private const val urlSIT = "uat.nonprod-api.sdk-vendor.example"
    // UAT
    private const val urlUAT = "uat.nonprod-api.sdk-vendor.example"
    // PROD
    private const val urlPROD = "api.sdk-vendor.example"

    fun get(mode:String): String {
        // Any unknown mode, including an empty one, falls back to the PROD URL.
        return when (mode.uppercase()){
            "DEV" -> "${urlDEV}/v1"
            "SIT" -> "${urlSIT}/v1"
            "UAT" -> "${urlUAT}/v1"
            "PROD" -> "${urlPROD}/v1"
            else -> "${urlPROD}/v1"
        }
    }

    fun getHost(mode:String): String {
        // Uses the same matching as get, but without the /v1 suffix.
        return when (mode.uppercase()){
            "DEV" -> urlDEV
            "SIT" -> urlSIT
            "UAT" -> urlUAT
            "PROD" -> urlPROD
            else -> urlPROD
        }
    }
}
