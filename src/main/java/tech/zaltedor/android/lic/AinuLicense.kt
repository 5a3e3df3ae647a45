/*
 * Reads license settings from extra properties on each Android build type and product flavor, and
 * adds a license task for each variant's BuildConfig generation task that receives the merged
 * settings. All work runs in an afterEvaluate callback. Build types and flavors are copied into
 * maps keyed by name, task names are scanned, a generated source folder is added to the main
 * source set, and then addTask runs once per matching BuildConfig task. addTask maps the variant
 * name back to its build type and flavors, lets flavor values override build type values, and puts
 * the new task between the BuildConfig task and the Java compile task.
 */
package tech.zaltedor.android.lic

import com.android.build.gradle.AppExtension
import com.android.build.gradle.BaseExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Fields are filled inside apply's afterEvaluate callback and read later by the configuration
 * blocks that addTask registers.
 */
class AinuLicense : Plugin<Project> {

    /**
     * Each map goes from a build type or flavor name to the raw extra property value as a string;
     * a null value means the property was not set.
     */
    private val secretKeyBuildTypeMap = HashMap<String, String?>()
    private val secretKeyFlavorMap = HashMap<String, String?>()
    private val modeBuildTypeMap = HashMap<String, String?>()
    private val modeFlavorMap = HashMap<String, String?>()
    private val aarFilesBuildTypeMap = HashMap<String, List<String>?>()
    private val aarFilesFlavorMap = HashMap<String, List<String>?>()
    private val hashedIdBuildTypeMap = HashMap<String, String?>()
    private val hashedIdFlavorMap = HashMap<String, String?>()
    private val appIdBuildTypeMap = HashMap<String, String?>()
    private val appIdFlavorMap = HashMap<String, String?>()
    private val outputMap = HashMap<String, String?>()
    private val versionCodeFlavorsMap = HashMap<String, String?>()
    /**
     * Names are kept in the order Gradle's all callbacks visit them; addTask searches these lists
     * rather than the maps' keys.
     */
    private val buildTypesInfo = arrayListOf<String>()
    private val productFlavorsInfo = arrayListOf<String>()
    private var appId: String? = null
    private var appVersion: String? = null
    /**
     * Names of BuildConfig generation tasks found in the scan; each one gets its own license task.
     */
    private val taskGenerateBuildConfig = arrayListOf<String>()
    private val taskCompileJavaWithJavac = arrayListOf<String>()
    private val taskKaptGenerateStubs = arrayListOf<String>()

    override fun apply(project: Project) {
        // Deferred until the build script has been evaluated, so build types, flavors and their
        // ext properties are present when read.
        project.afterEvaluate {
            val android = project.extensions.getByType(BaseExtension::class.java)
            // all also runs for build types added after this call, not only existing ones.
            android.buildTypes.all { buildType ->
                var appIdSuffix = buildType.applicationIdSuffix
                var appIdBuildType: String? = null
                // The build type id exists only when appId is set; for example appId "com.x" with
                // suffix ".debug" gives "com.x.debug".
                if(appId != null) {
                    appIdBuildType = appId.toString()
                    if (appIdSuffix != null) {
                        appIdBuildType += appIdSuffix
                    }
                }
                val buildTypeName = buildType.name
                // A missing property is read as null and stored as a null entry.
                val secretKey = buildType.extensions.extraProperties.properties["ainu.secretKey"]
                secretKeyBuildTypeMap[buildTypeName] = secretKey?.toString()
                val mode = buildType.extensions.extraProperties.properties["ainu.env"]
                modeBuildTypeMap[buildTypeName] = mode?.toString()
                val hashedId = buildType.extensions.extraProperties.properties["ainu.hashedID"]
                hashedIdBuildTypeMap[buildTypeName] = hashedId?.toString()
                val aarFiles = buildType.extensions.extraProperties.properties["ainu.libPath"]
                val aarFilesStr = aarFiles?.toString()
                // A missing or blank list leaves no entry, so a later lookup returns null.
                // Each path is trimmed, so "a.aar, b.aar" gives "a.aar" and "b.aar".
                if (!aarFilesStr.isNullOrBlank()) {
                    aarFilesBuildTypeMap[buildTypeName] = aarFilesStr.split(",").map { it.trim() }
                }
                buildTypesInfo.add(buildTypeName)
                appIdBuildTypeMap[buildTypeName] = appIdBuildType
            }
            android.productFlavors.all { productFlavor ->
                val appIdFlavor = productFlavor.applicationId
                val appIdSuffix = productFlavor.applicationIdSuffix
                val appVersionFlavor = productFlavor.versionCode
                var appIdFlavorKeep: String? = null
                // A flavor's own applicationId wins over appId, and the suffix is then appended,
                // so "com.x" with ".free" gives "com.x.free".
                if(appIdFlavor != null){
                    appIdFlavorKeep = appIdFlavor.toString()
                } else if (appId != null) {
                    appIdFlavorKeep = appId.toString()
                }
                if (appIdFlavorKeep != null && appIdSuffix != null) {
                    appIdFlavorKeep += appIdSuffix
                }

                val flavorName = productFlavor.name
                val secretKey = productFlavor.extensions.extraProperties.properties["ainu.secretKey"]
                secretKeyFlavorMap[flavorName] = secretKey?.toString()
                val mode = productFlavor.extensions.extraProperties.properties["ainu.env"]
                modeFlavorMap[flavorName] = mode?.toString()
                val hashedId = productFlavor.extensions.extraProperties.properties["ainu.hashedID"]
                hashedIdFlavorMap[flavorName] = hashedId?.toString()
                val aarFiles = productFlavor.extensions.extraProperties.properties["ainu.libPath"]
                val aarFilesStr = aarFiles?.toString()
                // Unlike build types, a blank list stores an explicit null entry; a lookup returns
                // null in both cases.
                if (aarFilesStr != null && !aarFilesStr.isNullOrBlank()) {
                    aarFilesFlavorMap[flavorName] = aarFilesStr.split(",").map { it.trim() }
                } else {
                    aarFilesFlavorMap[flavorName] = null
                }
                // The flavor's versionCode, if set, is kept as a string; otherwise appVersion is
                // stored.
                if (appVersionFlavor != null) {
                    versionCodeFlavorsMap[flavorName] = appVersionFlavor.toString()
                } else {
                    versionCodeFlavorsMap[flavorName] = appVersion
                }
                productFlavorsInfo.add(flavorName)
                appIdFlavorMap[flavorName] = appIdFlavorKeep
            }

            // Only tasks that exist at this point are seen, because forEach walks the current task
            // set and does not react to later additions.
            project.tasks.forEach { task ->
                val taskName = task.name
                // Accepts names like generateFreeDebugBuildConfig and rejects test ones such as
                // generateDebugAndroidTestBuildConfig; the length check requires more than the
                // bare "generate" prefix.
                if (taskName.indexOf("generate") == 0) {
                    if (taskName.indexOf("BuildConfig") != -1) {
                        if (taskName.indexOf("Android") == -1) {
                            if (taskName.indexOf("Test") == -1 && taskName.length > 8) {
                                taskGenerateBuildConfig.add(taskName)
                            }
                        }
                    }
                }
                // Matching is by substring anywhere in the name, for example
                // compileFreeDebugJavaWithJavac or kaptGenerateStubsFreeDebugKotlin below.
                if (taskName.indexOf("compile") != -1) {
                    if (taskName.indexOf("JavaWithJavac") != -1) {
                        taskCompileJavaWithJavac.add(taskName)
                    }
                }
                if (taskName.indexOf("kaptGenerateStubs") != -1) {
                    if (taskName.indexOf("Kotlin") != -1) {
                        taskKaptGenerateStubs.add(taskName)
                    }
                }

            }
            // Created ahead of time and added as a Java source root of the main source set, so
            // sources placed here compile into every variant.
            val generatePath = project.buildDir.toString() + "/generated/source/ainuConfig"
            val generatedDir = project.file(generatePath)
            if(!generatedDir.exists()) {
                generatedDir.mkdirs()
            }
            val androidExtension = project.extensions.getByType(AppExtension::class.java)
            androidExtension.sourceSets.getByName("main").java.srcDirs(generatePath)
            taskGenerateBuildConfig.forEach {
                // Strips both words, so generateFreeDebugBuildConfig yields "FreeDebug", the
                // variant name used for the new task names.
                val variants = it.replace("generate", "").replace("BuildConfig", "")
                addTask(project, it, variants)
            }
        }
    }

    private fun addTask(project: Project, task: String, variants: String) {
        // For "FreeDebug" these are ainuVerifyLicenseFreeDebug and compileFreeDebugJavaWithJavac.
        val nameTask = "ainuVerifyLicense${variants}"
        val nameJavaCompileTask = "compile${variants}JavaWithJavac"
        val ainuGenerateBuildConfigTask =
            project.tasks.register(nameTask, AinuGenerateBuildConfigTask::class.java) {
                var buildType = ""
                val productFlavors = ArrayList<String>()
                val variantInfoExecute = ArrayList<String>()
                buildTypesInfo.forEach { buildTypeInfo ->
                    val buildTypeV = buildTypeInfo.capitalize()
                    // The match is case-sensitive on the capitalized name, so "debug" becomes
                    // "Debug". If several build types match, the last one wins. With no match,
                    // buildType stays empty and every build type lookup below gives null.
                    if (variants.indexOf(buildTypeV) != -1) {
                        buildType = buildTypeInfo
                    }
                }
                // Flavors are ordered by where they appear in the variant name
                val productFlavorsMap = HashMap<Int, String>()
                productFlavorsInfo.forEach { flavor ->
                    val idx = variants.indexOf(flavor, 0, ignoreCase = true)
                    if (idx != -1) {
                        productFlavorsMap[idx] = flavor
                    }
                }

                // Sorting by index puts flavors in variant-name order, here paid then eu.
                productFlavorsMap.toSortedMap().forEach { productFlavorSorted ->
                    val productFlavor = productFlavorSorted.value
                    productFlavors.add(productFlavor)
                    variantInfoExecute.add(productFlavor)
                }
                // The build type goes last, so productFlavors.last() below is the build type and
                // the loop can skip it by index.
                productFlavors.add(buildType)
                // Build type values are the defaults; flavor values, when set, override them
                var secretKey : String? = secretKeyBuildTypeMap[productFlavors.last()]
                var env : String? = modeBuildTypeMap[productFlavors.last()]
                var libPath : List<String>? = aarFilesBuildTypeMap[productFlavors.last()]
                var hashedId : String? = hashedIdBuildTypeMap[productFlavors.last()]
                // Flavors are visited in variant-name order and each non-null value replaces the
                // current one, so the rightmost flavor that sets a property wins. If debug sets
                // secretKey B, paid sets A and eu sets nothing, the result is A.
                productFlavors.forEachIndexed { idx, value ->
                    var secretKeyFilter = if (idx == productFlavors.lastIndex) {
                        null
                    } else {
                        secretKeyFlavorMap[value]
                    }
                    if (secretKeyFilter != null) {
                        secretKey = secretKeyFilter
                    }
                    val envFilter = if (idx == productFlavors.lastIndex) {
                        null
                    } else {
                        modeFlavorMap[value]
                    }
                    if (envFilter != null) {
                        env = envFilter
                    }
                    val hashedIdFilter = if (idx == productFlavors.lastIndex) {
                        null
                    } else {
                        hashedIdFlavorMap[value]
                    }
                    if (hashedIdFilter != null) {
                        hashedId = hashedIdFilter
                    }
                    val libPathFilter = if (idx == productFlavors.lastIndex) {
                        null
                    } else {
                        aarFilesFlavorMap[value]
                    }
                    if (libPathFilter != null) {
                        libPath = libPathFilter
                    }
                    val appIdFilter = if (idx == productFlavors.lastIndex) {
                        null
                    } else {
                        appIdFlavorMap[value]
                    }

                    val appVersionFilter = if (idx == productFlavors.lastIndex) {
                        null
                    } else {
                        versionCodeFlavorsMap[value]
                    }
                }
                // Unset values reach the task as an empty string or an empty list rather than
                // null.
                it.secretKey = secretKey ?: ""
                it.env = env ?: ""
                it.hashedId = hashedId ?: ""
                it.libPath = libPath ?: emptyList()
                // variantsExecute holds only the flavors in order; the build type is passed
                // separately.
                it.variantsExecute = variantInfoExecute
                it.buildTypeExecute = buildType
                it.buildConfigTaskName = task
            }
        // The BuildConfig task is finalized by the license task, which is finalized by the
        // variant's Java compile task, so each run of the BuildConfig task is followed by the
        // license task and then compilation.
        project.tasks.named(task).configure { taskConfig ->
            taskConfig.finalizedBy(ainuGenerateBuildConfigTask)
        }
        // Gradle's named lookup fails if no compile task by that name exists for this variant.
        ainuGenerateBuildConfigTask.configure { taskConfig ->
            taskConfig.finalizedBy(project.tasks.named(nameJavaCompileTask))
        }
    }
}
