package tech.zaltedor.android.lic

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import tech.zaltedor.android.lic.license.LicenseRequest
import tech.zaltedor.android.lic.result.AinuLicenseResultCode

class LivenessLicenseTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun startService() = LicenseServiceStandIn.start()

        @JvmStatic
        @AfterAll
        fun stopService() = LicenseServiceStandIn.stop()
    }

    private val request = LicenseRequest("com.example.app", "7", "tech.zaltedor.facial.liveness", "2.4.1", "uat")

    @Test
    fun goodSettingsReachTheLicenceCheckAndGetItsRefusal() {
        val (message, _) = LivenessLicense("com.example.app", "s3cr3t-key", "UAT").verify(request)

        assertEquals("> Code L005: License invalid. Please verify your app id and secret key.", message)
    }

    @Test
    fun aBlankSecretIsRefusedByTheTokenCall() {
        val (message, _) = LivenessLicense("com.example.app", "", "PROD").verify(request)

        assertEquals("> Code L002: Invalid request, Please verify your app id and secret key.", message)
    }

    @Test
    fun withTheServiceDownAMissingSecretIsStillReportedAndACallIsAResponseError() {
        LicenseServiceStandIn.stop()
        try {
            assertEquals(Pair(AinuLicenseResultCode.AINU_E_KEY_NOT_FOUND, ""),
                LivenessLicense("com.example.app", null, "UAT").verify(request))
            val (message, _) = LivenessLicense("com.example.app", "s3cr3t-key", "UAT").verify(request)
            assertTrue(message.startsWith("> Code Unknown: Response error, Please check your network is connected to AINU service."))
        } finally {
            LicenseServiceStandIn.start()
        }
    }
}
