package tech.zaltedor.android.lic

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part for an app's build, since no Gradle distribution runs here: builds the project
 * in the app's folder with the real Gradle (ProjectBuilder), applies its build.gradle, marks it
 * evaluated so that the afterEvaluate actions (the Android plugin's, then this plugin's) run, and
 * runs one task's actions.
 *
 * Usage: ExampleBuild <app folder> <task>, for instance example ainuVerifyLicenseFreeDebug.
 */
object ExampleBuild {
    fun evaluate(appDir: File): Project {
        val project = ProjectBuilder.builder().withProjectDir(appDir).build()
        project.apply(mapOf("from" to File(appDir, "build.gradle")))
        val state = (project as ProjectInternal).state
        state.toBeforeEvaluate()
        state.toEvaluate()
        state.toAfterEvaluate()
        project.projectEvaluationBroadcaster.afterEvaluate(project, state)
        return project
    }

    fun run(task: Task) = task.actions.forEach { it.execute(task) }

    @JvmStatic
    fun main(args: Array<String>) {
        val task = evaluate(File(args[0]).absoluteFile).tasks.getByName(args[1])
        val failed = try {
            run(task)
            null
        } catch (e: Exception) {
            generateSequence<Throwable>(e) { it.cause }.firstOrNull { it is AinuException } ?: e
        }
        if (failed == null) {
            println("BUILD SUCCESSFUL: ${task.name}")
        } else {
            println("BUILD FAILED: ${task.name}\n${failed.message}")
        }
        // Gradle's services leave threads behind, so the JVM is ended here.
        exitProcess(if (failed == null) 0 else 1)
    }
}
