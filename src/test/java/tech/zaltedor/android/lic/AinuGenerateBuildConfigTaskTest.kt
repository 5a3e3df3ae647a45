/*
 * Runs the ainuVerifyLicense task of each build type of one evaluated app against
 * LicenseServiceStandIn, and checks what the task prints and the AinuException message it fails
 * with. The companion builds the app and starts the service once for all tests, then stops the
 * service after them. verify swaps System.out for a buffer around the task's actions and takes the
 * message from the cause chain. Every case that reaches the licence check ends with L005, because
 * the service refuses any licence once it has issued a token.
 */
package tech.zaltedor.android.lic

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.Project
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class AinuGenerateBuildConfigTaskTest {
    companion object {
        /**
         * The failure message expected from each case that gets as far as the licence check.
         */
        private const val L005 = "> Code L005: License invalid. Please verify your app id and secret key."
        /**
         * Set once in the BeforeAll method and shared by every test, so the tests only look up its
         * tasks and run them.
         */
        private lateinit var project: Project

        /** One app, one build type a case, each verified through the licence service stand-in. */
        @JvmStatic
        @BeforeAll
        fun evaluateAppAndStartService() {
            val dir = Files.createTempDirectory("ainu-app").toFile()
            val unknownAar = File(dir, "unknown.aar")
            // An AAR whose classes.jar is an empty jar, so it holds no BuildConfig that the plugin
            // recognises; the Unknown case expects "File invalid".
            ZipOutputStream(unknownAar.outputStream()).use { aar ->
                aar.putNextEntry(ZipEntry("classes.jar"))
                JarOutputStream(aar).finish()
            }
            // The build packs these from the BuildConfig classes under stubs/sdk. The paths are
            // made absolute so they still resolve inside the generated build.gradle.
            val liveness = File("target/aar/liveness.aar").absolutePath
            val smartcapture = File("target/aar/smartcapture.aar").absolutePath
            // Each build type becomes a variant whose task is ainuVerifyLicense plus the
            // capitalised type name, for example Smartcapture. unset sets only the secret key.
            // hashed repeats liveness with ainu.hashedID set to true.
            project = evaluateApp(dir, """
                buildTypes {
                    liveness {
                        ext.set("ainu.secretKey", "s3cr3t-key-1234")
                        ext.set("ainu.env", "UAT")
                        ext.set("ainu.libPath", "$liveness")
                    }
                    smartcapture {
                        ext.set("ainu.secretKey", "s3cr3t-key-1234")
                        ext.set("ainu.env", "PROD")
                        ext.set("ainu.libPath", "$smartcapture")
                    }
                    unknown {
                        ext.set("ainu.secretKey", "s3cr3t-key-1234")
                        ext.set("ainu.env", "UAT")
                        ext.set("ainu.libPath", "${unknownAar.absolutePath}")
                    }
                    unset {
                        ext.set("ainu.secretKey", "s3cr3t-key-1234")
                    }
                    hashed {
                        ext.set("ainu.secretKey", "s3cr3t-key-1234")
                        ext.set("ainu.env", "UAT")
                        ext.set("ainu.hashedID", "true")
                        ext.set("ainu.libPath", "$liveness")
                    }
                }
            """)
            // The service is started after evaluation, since it is only contacted when a verify
            // task's actions run.
            LicenseServiceStandIn.start()
        }

        @JvmStatic
        @AfterAll
        fun stopService() = LicenseServiceStandIn.stop()
    }

    /** Runs the variant's verify task; gives what it printed and the message it stopped the build with. */
    private fun verify(variant: String): Pair<String, String?> {
        val printed = ByteArrayOutputStream()
        val out = System.out
        // Autoflush makes sure the buffer holds everything printed by the time it is read.
        System.setOut(PrintStream(printed, true))
        val failure = try {
            ExampleBuild.run(project.tasks.getByName("ainuVerifyLicense$variant"))
            null
        } catch (e: Exception) {
            // The message comes from the first AinuException in the cause chain; an exception
            // chain without one makes first throw, which fails the test.
            generateSequence<Throwable>(e) { it.cause }.first { it is AinuException }.message
        } finally {
            // Restored in finally, so a failing task does not leave later tests printing into this
            // buffer.
            System.setOut(out)
        }
        return Pair(printed.toString(), failure)
    }

    @Test
    fun theLivenessSdkIsCheckedWithTheServiceWhichRefusesIt() {
        val (printed, failure) = verify("Liveness")

        assertTrue(printed.contains("appId: com.example.ainu\n"), printed)
        assertTrue(printed.contains("appVersion: 7\n"), printed)
        // Only the first character and the last four characters of the secret key are shown.
        assertTrue(printed.contains("secretKey: s***********1234\n"), printed)
        assertTrue(printed.contains("sdkId: tech.zaltedor.facial.liveness\n"), printed)
        assertTrue(printed.contains("sdkVersion: 2.4.1"), printed)
        assertEquals(L005, failure)
    }

    @Test
    fun theSmartCaptureSdkIsReadFromItsOwnBuildConfig() {
        val (printed, failure) = verify("Smartcapture")

        // The SDK id and version come from the AAR's own BuildConfig fields, LIBRARY_PACKAGE_NAME
        // and VERSION.
        assertTrue(printed.contains("sdkId: tech.zaltedor.vision.smartcapture\n"), printed)
        assertTrue(printed.contains("sdkVersion: 1.0.3"), printed)
        assertEquals(L005, failure)
    }

    @Test
    fun anAarWithNoKnownBuildConfigIsInvalid() {
        assertEquals("File invalid. Please verify path ainu library.", verify("Unknown").second)
    }

    @Test
    fun theFirstMissingSettingIsReported() {
        // Unset lacks both env and libPath, yet only the env message is expected.
        assertEquals("Not set environment. Please use ext.set(\"ainu.env\", \"String; [DEV, SIT, UAT, PROD]\") to build.gradle(:app).",
            verify("Unset").second)
    }

    @Test
    fun aHashedIdIsTheSha256HexOfTheApplicationId() {
        // Lowercase hex with two digits per byte, so a byte of 10 prints as 0a.
        val sha256 = MessageDigest.getInstance("SHA-256").digest("com.example.ainu".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val (printed, failure) = verify("Hashed")

        assertTrue(printed.contains("appId: $sha256\n"), printed)
        assertEquals(L005, failure)
    }
}
