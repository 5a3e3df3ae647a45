/*
 * Calls LivenessLicense.verify directly against LicenseServiceStandIn and checks the message pair
 * it returns for a blank secret, a null secret, an unreachable service and an error status with no
 * body. Every test that stops the shared service starts it again in finally, so the class-level
 * start and stop stay balanced for the other tests. The last test binds its own HTTPS server to
 * the same loopback port 443, which is why the service must be stopped first.
 */
package tech.zaltedor.android.lic

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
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
    fun aBlankSecretIsRefusedByTheTokenCall() {
        // A blank secret passes the local check and reaches the token call, which the service
        // answers 400 with GAT-E002.
        val (message, _) = LivenessLicense("com.example.app", "", "PROD").verify(request)

        assertEquals("> Code L002: Invalid request, Please verify your app id and secret key.", message)
    }

    @Test
    fun withTheServiceDownAMissingSecretIsStillReportedAndACallIsAResponseError() {
        LicenseServiceStandIn.stop()
        try {
            // A null secret gives AINU_E_KEY_NOT_FOUND even with the service down, so this check
            // happens before any network call.
            assertEquals(Pair(AinuLicenseResultCode.AINU_E_KEY_NOT_FOUND, ""),
                LivenessLicense("com.example.app", null, "UAT").verify(request))
            val (message, _) = LivenessLicense("com.example.app", "s3cr3t-key", "UAT").verify(request)
            assertTrue(message.startsWith("> Code Unknown: Response error, Please check your network is connected to AINU service."))
        } finally {
            LicenseServiceStandIn.start()
        }
    }

    @Test
    fun anErrorStatusWithAnEmptyBodyKeepsItsStatus() {
        LicenseServiceStandIn.stop()
        // The trust store given to the test JVM is loaded as this server's key store, so the
        // client trusts its certificate just as it trusts the service's.
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) })
        // A length of -1 sends the 500 status with no response body.
        server.createContext("/") { it.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1); it.close() }
        server.start()
        try {
            assertEquals(Pair("Network error, Please contact the AINU team.", ""),
                LivenessLicense("com.example.app", "s3cr3t-key", "UAT").verify(request))
        } finally {
            server.stop(0)
            LicenseServiceStandIn.start()
        }
    }
}
