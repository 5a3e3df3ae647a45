package tech.zaltedor.android.lic

import java.io.File
import java.io.IOException
import java.net.Socket

/**
 * Starts and stops the licence service stand-in, stubs/LicenseService.java, for the tests. Its key
 * store is the trust store that the build hands the test JVM; its log goes to target/.
 */
object LicenseServiceStandIn {
    private var process: Process? = null

    fun start() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val started = ProcessBuilder(java, "stubs/LicenseService.java", System.getProperty("javax.net.ssl.trustStore"))
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/licence-service.log")))
            .start()
        process = started
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                Socket("127.0.0.1", 443).close()
                return
            } catch (e: IOException) {
                check(started.isAlive && System.currentTimeMillis() < deadline) { "the licence service stand-in did not start" }
                Thread.sleep(200)
            }
        }
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }
}
