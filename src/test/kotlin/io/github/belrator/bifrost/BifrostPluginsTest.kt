/*
 * Each test copies the example build into a fresh temporary directory, optionally edits the realm
 * catalog or a build script there, and runs it through GradleHost. The build prints the app's
 * runtime classpath tree and the list of included projects. Assertions then look for substitution
 * lines of the form "group:name:version -> project :name", for plain external leaves, or for the
 * absence of a project, with and without the open.bifrost.gate property.
 */
package io.github.belrator.bifrost

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class BifrostPluginsTest {
    @TempDir
    lateinit var dir: File

    /**
     * Report line showing that module-a was replaced by its local project; several tests expect it
     * in the output.
     */
    private val localA = "com.example:module-a:1.0 -> project :module-a"

    // Runs a copy of example/, after edit, for the app's runtime classpath and the included projects.
    private fun build(vararg properties: String, edit: (catalog: File) -> Unit = {}): Pair<Boolean, String> {
        // Edits are made to the copy in the per-test TempDir, so the example directory itself is
        // never changed.
        File("example").copyRecursively(dir, overwrite = true)
        edit(File(dir, "gradle/realm.versions.toml"))
        return GradleHost.run(dir, ":app:dependencies", "--configuration", "runtimeClasspath", "projects", *properties)
    }

    @Test
    fun `closed gate takes every realm library from its project`() {
        val (success, output) = build()
        assertTrue(success && localA in output && "module-b:1.0 -> project :module-b" in output, output)
        assertTrue("no 'open.bifrost.gate' gradle property defined" in output, output)
    }

    @Test
    fun `open gate takes only the active bundle from its projects`() {
        val (success, output) = build("-Popen.bifrost.gate=true")
        // A line that is exactly "\--- com.example:module-b:1.0", with no "-> project" suffix,
        // shows module-b stayed external; the next check shows it was not included as a project
        // either.
        assertTrue(success && localA in output && "\\--- com.example:module-b:1.0" in output.lines(), output)
        assertFalse("Project ':module-b'" in output, output)
    }

    @Test
    fun `open gate leaves the same name under another group external`() {
        val (success, output) = build("-Popen.bifrost.gate=true") {
            File(dir, "app/build.gradle").appendText("dependencies { implementation 'org.other:module-a:1.0' }\n")
        }
        // FAILED in the report means the dependency went to normal resolution and was not found,
        // so its matching module name alone did not make it a project.
        assertTrue(success && "org.other:module-a:1.0 FAILED" in output, output)
    }

    @Test
    fun `catalog path set in the extension is read`() {
        val (success, output) = build("-Popen.bifrost.gate=true") {
            // Moving the catalog off its default path means success shows the path set in
            // settings.gradle is the one read.
            it.renameTo(File(dir, "realm.toml"))
            File(dir, "settings.gradle").appendText("realm { bifrostCatalog = 'realm.toml' }\n")
        }
        assertTrue(success && localA in output, output)
    }

    @Test
    fun `catalog without an active bundle fails the build`() {
        for (gate in listOf("false", "true")) {
            // Cutting the text at "[bundles]" removes the bundle table, and the build is expected
            // to fail with the gate both closed and open.
            val (success, output) = build("-Popen.bifrost.gate=$gate") { it.writeText(it.readText().substringBefore("[bundles]")) }
            assertFalse(success, output)
        }
    }
}
