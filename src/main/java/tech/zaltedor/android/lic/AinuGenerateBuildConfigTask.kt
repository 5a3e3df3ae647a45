/*
 * Verifies a license for each library found in the configured archives and writes one generated
 * Java config class per library. The task action reads the application id and version code from
 * the Android build-config task, may hash the id, prints a masked summary and checks the required
 * settings. It then opens each path as a jar, extracts nested classes jars to the temp directory,
 * and loads their BuildConfig to collect package name and version into a map. Each map entry is
 * sent to verify, and only a "Success" result leads to an AinuConfig.java file under the build
 * directory.
 */
package tech.zaltedor.android.lic

import com.android.build.gradle.tasks.GenerateBuildConfig
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import tech.zaltedor.android.lic.license.LicenseRequest
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.jar.JarEntry
import java.util.jar.JarFile

open class AinuGenerateBuildConfigTask: DefaultTask() {

    @get:Input
    var buildConfigTaskName: String = ""

    @get:Input
    var variantsExecute: ArrayList<String> = arrayListOf()

    @get:Input
    var buildTypeExecute: String = ""

    @get:Input
    var appId: String = ""

    @get:Input
    var appVersion: String = ""

    @get:Input
    var secretKey: String = ""

    @get:Input
    var env: String = ""

    /**
     * Hashing is on only when this equals "true" in any letter case; any other value leaves the id
     * unchanged.
     */
    @get:Input
    var hashedId: String = ""

    /**
     * Each entry is opened as a jar archive, which works for an AAR because it is also a zip file.
     */
    @get:Input
    var libPath: List<String> = listOf()

    init {
        description = ""
        // Places the task under "ainu" in Gradle's task listing.
        group = "ainu"
    }

    @TaskAction
    fun addBuildConfig() {
        // named returns a provider, and the get calls below realize the task to read its
        // applicationId and versionCode.
        val buildConfig = project.tasks.named(buildConfigTaskName, GenerateBuildConfig::class.java)

        appId = buildConfig.get().applicationId.get().toString()
        appVersion = buildConfig.get().versionCode.get().toString()

        if(hashedId.lowercase()=="true") {
            // The hex digest replaces the plain id, so the banner, the license request and the
            // generated file all use the 64-character hash.
            appId = calculateSHA256(appId)
        }
        if (appId == "" || appVersion == "")
            throw Exception("** Please enable generate buildConfig in build.gradle application level\n" +
                    "android { \n    buildFeatures {\n        buildConfig = true\n    }\n}")
        val mapSDKId = hashMapOf<String, String?>()

        var maskSecret = ""
        // Keeps the first character and, for four or more characters, the last four; a
        // 10-character key becomes its first character, six asterisks and its last four
        // characters, a 3-character key becomes its first character plus one asterisk, and a
        // 1-character key stays as is.
        secretKey.length.also { len ->
            if (len != 0)
                maskSecret += secretKey[0]
            val maskLength = when {
                len >= 4 -> len - 4
                len == 3 -> len - 2
                len == 2 -> len - 1
                else -> 0
            }
            for (i in 0 until maskLength) {
                maskSecret += '*'
            }
            if (len >= 4) {
                maskSecret += secretKey.substring(len - 4, len)
            }
        }
        println("""
            verify ainu license
                information:
                    appId: $appId
                    appVersion: $appVersion
                    secretKey: $maskSecret
                    env: $env
        """.trimIndent())
        // Checks run in this order and the first failing one throws, so each run reports only one
        // missing setting.
        when {
            appId.isBlank() -> throw AinuException("Partner not found. Please verify your app id and contact to the AINU team.")
            secretKey.isBlank() -> throw AinuException("Secret key not found, Please use ext.set(\"ainu.secretKey\", \"String; <secret-key>\") to build.gradle(:app).")
            env.isBlank() -> throw AinuException("Not set environment. Please use ext.set(\"ainu.env\", \"String; [DEV, SIT, UAT, PROD]\") to build.gradle(:app).")
            libPath.isEmpty() -> throw AinuException("Not set path ainu library. Please use ext.set(\"ainu.libPath\", \"<lib-path>,<lib2-path>,...\") to build.gradle(:app).")
        }
        libPath.forEach { path ->
            val filePath = path
            val jarFileName = "classes.jar"
            val aarFile = JarFile(filePath)
            // Archives without a classes.jar entry are skipped but are still closed below.
            val jarEntry = aarFile.getJarEntry(jarFileName)

            jarEntry?.also {
                val entries = aarFile.entries()

                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    // Matches classes.jar and any other entry whose name starts with classes and
                    // ends in .jar.
                    if (!entry.isDirectory && entry.name.startsWith("classes") && entry.name.endsWith(".jar")) {
                        // Nested JAR file inside the AAR, extracted to the temp dir
                        val tmpDir = System.getProperty("java.io.tmpdir")
                        val jarPath = Paths.get(tmpDir, entry.name)
                        // The nested jar is copied into the system temp directory under its entry
                        // name so that it can be given a file URL for class loading.
                        extractJarFile(aarFile, entry, jarPath.toString())

                        val (sdkId, sdkV) = readClassesFromJar(jarPath.toString())
                        sdkId?.let{
                            // Keyed by sdkId, so when two archives carry the same package name the
                            // later version replaces the earlier one; a null id is dropped.
                            mapSDKId[sdkId] = sdkV
                        }
                        val jarFile = File(jarPath.toString())
                        // Removes the temp copy once its values have been read.
                        jarFile.delete()
                    }
                }
            }
            aarFile.close()
        }


        // HashMap order is not defined, so libraries are verified in no fixed order, and an
        // exception on one leaves the ones after it without a generated file.
        for ((sdkId, sdkVer) in mapSDKId) {
            val livenessLicense = LivenessLicense(appId, secretKey, env)
            val dataVerifyLicense = LicenseRequest(
                appId,
                appVersion,
                sdkId,
                sdkVer,
                env.lowercase()
            )

            println("""
            |       sdkId: $sdkId
            |       sdkVersion: $sdkVer
            """.trimIndent().replace("|", " ")
            )

            // verify returns the status text together with the info string that is embedded in the
            // generated class.
            val (result, getInfoString) = livenessLicense.verify(dataVerifyLicense)

            // Only the exact text "Success" continues; every other result, including the network
            // error text, aborts the task with that text as the message.
            when (result) {
                "Response error, Please check your network is connected to AINU service." -> {
                    throw AinuException(result)
                }

                "Success" -> Unit
                else -> {
                    throw AinuException(result)
                }
            }

            var pathDirProjectResource = ""
            variantsExecute.withIndex().forEach { (i, variant) ->
                pathDirProjectResource += if (i == 0) variant else (variant.capitalize())
            }

            pathDirProjectResource = "$pathDirProjectResource/$buildTypeExecute"

            // Turns the sdkId into a directory path, e.g. "tech.zaltedor.facial.liveness" becomes
            // tech/zaltedor/facial/liveness, so the file sits under its package declaration.
            val pathConfig = sdkId.split(".").joinToString("/")

            val generatePath = "${project.buildDir}/generated/source/ainuConfig"
            // Output goes under build/generated/source/ainuConfig followed by the package path,
            // and the folders are created when missing, for example after a clean.
            val generatedDir = project.file("$generatePath/${pathConfig}")
            if (!generatedDir.exists())
                generatedDir.mkdirs()
            val buildConfigFile = File(generatedDir, "AinuConfig.java")

            // With hashing on, the constant is "sha256" followed by the info string; otherwise it
            // is the info string alone.
            val hash256 = if (hashedId.lowercase() == "true") "sha256" else ""
            // trimMargin strips everything up to each leading |, giving Java source whose package
            // matches the directory built from sdkId.
            val codeConfig = """
                    |package $sdkId;
                    |
                    |public final class AinuConfig {
                    |    public static final String AINU_CONFIG = "$hash256$getInfoString";
                    |}
                    """.trimMargin()

            // writeText replaces any existing content, so each run overwrites the file.
            buildConfigFile.writeText(codeConfig)
        }
    }

    private fun extractJarFile(aarFile: JarFile, entry: JarEntry, destinationPath: String) {
        val destFile = File(destinationPath)
        // Creates the parent folder if it is missing; use closes both streams even when the copy
        // throws.
        destFile.parentFile.mkdirs()

        aarFile.getInputStream(entry).use { input ->
            FileOutputStream(destFile).use { output ->
                input.copyTo(output)
            }
        }
    }

    private fun calculateSHA256(input: String): String {
        val messageDigest = MessageDigest.getInstance("SHA-256")
        // Kotlin's toByteArray encodes as UTF-8, so the same id always gives the same digest.
        val hashedBytes = messageDigest.digest(input.toByteArray())
        val hexStringBuilder = StringBuilder()

        for (b in hashedBytes) {
            // Masking with 0xff turns the signed byte into 0..255; byte -1 gives "ff", and byte 10
            // gives "a", which the next line pads to "0a".
            val hex = Integer.toHexString(0xff and b.toInt())
            if (hex.length == 1) hexStringBuilder.append('0')
            hexStringBuilder.append(hex)
        }

        return hexStringBuilder.toString()
    }

    /**
     * Loads a BuildConfig class from the jar and reads its LIBRARY_PACKAGE_NAME and VERSION
     * fields, which get(null) can read because they are static; either value comes back as null if
     * the field holds null.
     */
    private fun readClassesFromJar(jarFilePath: String): Pair<String?, String?> {
        val url = URL("file", null, jarFilePath.trim())
        val urls = arrayOf(url)
        val classLoader = URLClassLoader(urls)
        try {
            // Tried first; a ClassNotFoundException moves on to the second class name.
            var clazz = classLoader.loadClass("tech.zaltedor.facial.liveness.BuildConfig")
            val field1 = clazz.getDeclaredField("LIBRARY_PACKAGE_NAME")
            val field2 = clazz.getDeclaredField("VERSION")
            val value1 = field1.get(null)
            val value2 = field2.get(null)
            classLoader.close()
            return Pair(value1?.toString(), value2?.toString())
        } catch (e: ClassNotFoundException) {
            try {
                var clazz = classLoader.loadClass("tech.zaltedor.vision.smartcapture.BuildConfig")
                val field1 = clazz.getDeclaredField("LIBRARY_PACKAGE_NAME")
                val field2 = clazz.getDeclaredField("VERSION")
                val value1 = field1.get(null)
                val value2 = field2.get(null)
                classLoader.close()
                return Pair(value1?.toString(), value2?.toString())
            } catch (e1: ClassNotFoundException) {
                classLoader.close()
                // A jar holding neither class aborts the whole task with this message.
                throw AinuException("File invalid. Please verify path ainu library.")
            }
        }
    }
}
