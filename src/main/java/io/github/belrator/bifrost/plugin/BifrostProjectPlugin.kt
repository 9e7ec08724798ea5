/*
 * Redirects dependencies on modules listed in the realm version catalog to local projects of the
 * build while dependencies are resolved. The gate property is read once when the plugin is
 * applied. A substitution rule is then added to every configuration. The rule takes each requested
 * module's name and looks it up in the catalog. It chooses which matches to swap, and the matches
 * become the root project's project at the path built from that name.
 */
package io.github.belrator.bifrost.plugin

import io.github.belrator.bifrost.utilities.Constants
import io.github.belrator.bifrost.utilities.DependencyExtension
import io.github.belrator.bifrost.utilities.VersionCatalogExtension.bifrostCatalog
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.component.ModuleComponentSelector

class BifrostProjectPlugin : Plugin<Project> {
    override fun apply(target: Project) {

        // A missing property, a failed read or any value other than "true" in any letter case
        // makes this false.
        val isGateOpened = runCatching {
            target.providers
                .gradleProperty(Constants.BIFROST_PROPERTY)
                .get()
                .toBoolean()
        }.getOrElse { false }

        target.configurations.configureEach { config ->
            config.resolutionStrategy.dependencySubstitution { substitutions ->
                val catalog = target.bifrostCatalog
                // Both lookups must succeed even when the gate is closed, so a catalog without an
                // "active" bundle fails here.
                val active = catalog.findBundle(Constants.ACTIVE_BUNDLE_NAME).get().get()

                substitutions.all { rule ->
                    val dependency = rule.requested
                    // Only group:name selectors are checked, so requests that already point at
                    // projects pass through unchanged.
                    if (dependency is ModuleComponentSelector) {
                        val dependencyName = DependencyExtension.getDependencyName(dependency)
                        // Catalog libraries become local projects; with the gate open only the active bundle does
                        val isSubstitute =
                            when {
                                catalog.findLibrary(
                                    dependencyName,
                                ).isPresent -> {
                                    when {
                                        isGateOpened -> {
                                            // Group and name must both match: a bundle entry
                                            // x:core matches a request for x:core but not y:core.
                                            active.any {
                                                it.group == dependency.group &&
                                                    it.name == dependencyName
                                            }
                                        }

                                        else -> true
                                    }
                                }

                                else -> false
                            }

                        if (isSubstitute) {
                            // The path must name a project included in the build, or the lookup
                            // under the root project fails.
                            rule.useTarget(
                                target.rootProject.project(
                                    DependencyExtension.toProjectPath(
                                        dependencyName,
                                    ),
                                ),
                                DependencyExtension.substitutionReason(
                                    dependencyName,
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}
