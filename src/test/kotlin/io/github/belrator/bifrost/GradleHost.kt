/*
 * Runs one Gradle build inside the current JVM and returns whether it succeeded, together with its
 * captured console output. A service registry is built lazily on first use and shared by every
 * later run. Building it first writes small module jars under the Gradle home. Each run turns its
 * arguments into start parameters and attaches a new logging manager to an in-memory buffer. It
 * then executes the build with this project's plugin and serialization jars as the injected class
 * path, and stops logging afterwards. main exposes the same run from the command line.
 */
package io.github.belrator.bifrost

import io.github.belrator.bifrost.plugin.BifrostSettingsPlugin
import kotlinx.serialization.KSerializer
import net.peanuuutz.tomlkt.Toml
import org.gradle.api.Project
import org.gradle.api.internal.StartParameterInternal
import org.gradle.api.logging.LogLevel.LIFECYCLE
import org.gradle.api.logging.configuration.ConsoleOutput
import org.gradle.initialization.*
import org.gradle.internal.buildprocess.BuildProcessScopeServices
import org.gradle.internal.classpath.DefaultClassPath
import org.gradle.internal.instrumentation.agent.AgentStatus
import org.gradle.internal.logging.LoggingManagerInternal
import org.gradle.internal.logging.services.LoggingServiceRegistry
import org.gradle.internal.nativeintegration.services.NativeServices
import org.gradle.internal.service.ServiceRegistryBuilder
import org.gradle.internal.service.scopes.GlobalScopeServices
import org.gradle.launcher.exec.*
import org.gradle.tooling.internal.provider.action.ExecuteBuildAction
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.jar.*
import javax.inject.Inject
import kotlin.system.exitProcess

// Stand-in for the Gradle launcher, which isn't installed here: runs one real Gradle build in-process, with this
// project's plugins on its plugin class path. The only code that uses Gradle's internals.
object GradleHost {
    /**
     * One directory serves as the native-services directory, the Gradle user home and the place
     * the generated module jars are written.
     */
    private val home = File("target/gradle-home").absoluteFile

    /**
     * The jar or class directory the given class was loaded from.
     */
    private fun jarOf(type: Class<*>) = File(type.protectionDomain.codeSource.location.toURI())

    private val services by lazy {
        NativeServices.initializeOnClient(home, NativeServices.NativeServicesMode.ENABLED)
        // Gradle finds its modules as <module>-<version>.jar files that hold <module>-classpath.properties.
        val manifest = Manifest()
        // The Class-Path attribute points every generated module jar at the real Gradle API jar
        // and the javax.inject jar.
        manifest.mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
        manifest.mainAttributes[Attributes.Name.CLASS_PATH] =
            listOf(Project::class.java, Inject::class.java).joinToString(" ") { jarOf(it).toURI().toString() }
        // Each entry ending in -classpath.properties names one module Gradle looks for.
        val names = JarFile(jarOf(Project::class.java)).use { api -> api.entries().toList().map { it.name } }
        val modules = names.filter { it.endsWith("-classpath.properties") }.map { name ->
            File(home, name.replace("classpath.properties", "8.11.1.jar")).also { jar ->
                JarOutputStream(jar.outputStream(), manifest).use {
                    it.putNextEntry(JarEntry(name))
                    // Empty projects and runtime lists, so a module brings nothing beyond its
                    // manifest class path.
                    it.write("projects=\nruntime=\n".toByteArray())
                }
            }
        }
        ServiceRegistryBuilder.builder()
            .parent(LoggingServiceRegistry.newEmbeddableLogging())
            .parent(NativeServices.getInstance())
            .provider(GlobalScopeServices(false, AgentStatus.disabled(), DefaultClassPath.of(modules)))
            .provider(BuildProcessScopeServices())
            .build()
    }

    /** Runs task names, task options and -Pname=value properties on [dir]: whether it succeeded, and its output. */
    fun run(dir: File, vararg args: String): Pair<Boolean, String> {
        // Only arguments starting with -P become properties; everything else, including option
        // values such as runtimeClasspath, stays a task name in its original order.
        val (properties, tasks) = args.partition { it.startsWith("-P") }
        val start = StartParameterInternal().apply {
            currentDir = dir
            projectDir = dir
            gradleUserHomeDir = home
            setTaskNames(tasks)
            // For example, "-Popen.bifrost.gate=true" gives the key "open.bifrost.gate" and the
            // value "true".
            projectProperties = properties.associate { it.substring(2).substringBefore('=') to it.substringAfter('=') }
        }
        // The plugin jar plus the jars holding Toml and KSerializer, passed as the class path the
        // build loads plugins from.
        val plugins = listOf(BifrostSettingsPlugin::class.java, Toml::class.java, KSerializer::class.java).map(::jarOf)
        val output = ByteArrayOutputStream()
        val logging = services.getFactory(LoggingManagerInternal::class.java).create()!!
        // Standard output and error both go into the same buffer, as plain console text at
        // lifecycle level.
        logging.captureSystemSources().setLevelInternal(LIFECYCLE).attachConsole(output, output, ConsoleOutput.Plain)
        logging.start()
        @Suppress("UNCHECKED_CAST")
        val executor = services.get(BuildActionExecutor::class.java)
            as BuildActionExecutor<BuildActionParameters, BuildRequestContext>
        val result = try {
            executor.execute(
                ExecuteBuildAction(start),
                DefaultBuildActionParameters(emptyMap<Any, Any>(), System.getenv(), dir, LIFECYCLE, false, DefaultClassPath.of(plugins)),
                DefaultBuildRequestContext(
                    DefaultBuildRequestMetaData(System.currentTimeMillis()),
                    DefaultBuildCancellationToken(),
                    NoOpBuildEventConsumer(),
                ),
            )
        } finally {
            // Stopping in finally releases the capture of System.out and System.err even when
            // execute throws.
            logging.stop()
        }
        return (result.failure == null) to output.toString()
    }
}

// args[0] is the build directory, the rest go to run. Gradle leaves threads behind, so this exits.
fun main(args: Array<String>) {
    // The directory is made absolute before run uses it for the current, project and build
    // directories.
    val (success, output) = GradleHost.run(File(args[0]).absoluteFile, *args.drop(1).toTypedArray())
    print(output)
    exitProcess(if (success) 0 else 1)
}
