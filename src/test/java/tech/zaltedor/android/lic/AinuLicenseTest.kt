/*
 * Builds a real Android app project with this plugin applied and checks how the plugin handles
 * each variant. evaluateApp, which the build-config task test also uses, writes build.gradle and
 * evaluates it through ExampleBuild, so afterEvaluate actions have created the tasks. The test
 * crosses two flavor dimensions with two build types and checks each of the eight variants: the
 * verify task's group, its finalizer wiring, and the secret key, env and libPath it takes from the
 * build type and flavors. It also checks that the plugin's generated source folder joins the main
 * source set.
 */
package tech.zaltedor.android.lic

import java.io.File
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Writes an app's build.gradle into [dir], with [android] inside its android block, and evaluates it as ExampleBuild does. */
fun evaluateApp(dir: File, android: String): Project {
    // applicationId and versionCode give the appId com.example.ainu and appVersion 7 that the
    // verify output shows; buildConfig true enables BuildConfig generation for the variants.
    File(dir, "build.gradle").writeText("""
        apply plugin: 'com.android.application'
        apply plugin: 'tech.zaltedor.android.lic'
        android {
            namespace 'com.example.ainu'
            compileSdk 34
            buildFeatures { buildConfig true }
            defaultConfig {
                applicationId 'com.example.ainu'
                versionCode 7
            }
            $android
        }
    """.trimIndent())
    // Evaluation runs the afterEvaluate actions, and only after them do the ainuVerifyLicense
    // tasks exist.
    return ExampleBuild.evaluate(dir)
}

class AinuLicenseTest {
    @Test
    fun eachVariantGetsAVerifyTaskWiredAndConfiguredFromBuildTypeAndFlavors(@TempDir dir: File) {
        val project = evaluateApp(dir, """
            buildTypes {
                debug {
                    ext.set("ainu.secretKey", "debug-secret")
                    ext.set("ainu.env", "UAT")
                    ext.set("ainu.libPath", "a.aar, b.aar")
                }
                release {
                    ext.set("ainu.secretKey", "release-secret")
                    ext.set("ainu.env", "PROD")
                    ext.set("ainu.libPath", "r.aar")
                }
            }
            flavorDimensions 'tier', 'store'
            productFlavors {
                free { dimension 'tier' }
                pro {
                    dimension 'tier'
                    ext.set("ainu.secretKey", "pro-secret")
                    ext.set("ainu.env", "SIT")
                }
                play {
                    dimension 'store'
                    ext.set("ainu.env", "DEV")
                }
                web { dimension 'store' }
            }
        """)

        // Two tiers times two stores times two build types gives these eight names, flavors first
        // in dimension order, then the build type.
        for (variant in listOf("FreePlayDebug", "FreeWebDebug", "ProPlayDebug", "ProWebDebug",
                "FreePlayRelease", "FreeWebRelease", "ProPlayRelease", "ProWebRelease")) {
            val verify = project.tasks.getByName("ainuVerifyLicense$variant") as AinuGenerateBuildConfigTask
            assertEquals("ainu", verify.group)
            // The variant's BuildConfig generation is finalized by the verify task, which is in
            // turn finalized by Java compilation.
            assertTrue(verify in project.tasks.getByName("generate${variant}BuildConfig").finalizedBy.getDependencies(null))
            assertTrue(project.tasks.getByName("compile${variant}JavaWithJavac") in verify.finalizedBy.getDependencies(verify))
        }
        fun settings(variant: String) = (project.tasks.getByName("ainuVerifyLicense$variant") as AinuGenerateBuildConfigTask)
            .let { listOf(it.secretKey, it.env, it.libPath) }
        // FreeWebDebug: neither flavor sets anything, so debug's values apply, with "a.aar, b.aar"
        // split at the comma and the space dropped.
        assertEquals(listOf("debug-secret", "UAT", listOf("a.aar", "b.aar")), settings("FreeWebDebug"))
        // ProWebRelease: pro overrides the secret key and env, and libPath still comes from
        // release.
        assertEquals(listOf("pro-secret", "SIT", listOf("r.aar")), settings("ProWebRelease"))
        // ProPlayRelease: pro and play both set env, and play's DEV is the one taken.
        assertEquals(listOf("pro-secret", "DEV", listOf("r.aar")), settings("ProPlayRelease"))

        val android = project.extensions.getByType(com.android.build.gradle.AppExtension::class.java)
        // The plugin's output folder under the build directory is added to the main Java source
        // folders.
        assertTrue(File(project.buildDir, "generated/source/ainuConfig") in android.sourceSets.getByName("main").java.srcDirs)
    }
}
