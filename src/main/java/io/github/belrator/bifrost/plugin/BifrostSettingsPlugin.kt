/*
 * Sets up the "realm" settings extension and registers a version catalog from the file it names.
 * It also decides which subprojects are included. The extension is created first so the settings
 * script can configure it. Only after settings evaluation does the plugin read the modules and
 * catalog path from it. When the gate is open, the included projects come from the catalog's
 * active bundle instead of the extension's module list. Once projects load, the project plugin is
 * applied to each project.
 */
package io.github.belrator.bifrost.plugin

import io.github.belrator.bifrost.extension.BifrostSettingExtension
import io.github.belrator.bifrost.model.CatalogEntries
import io.github.belrator.bifrost.utilities.Constants
import kotlinx.serialization.decodeFromString
import net.peanuuutz.tomlkt.Toml
import org.gradle.api.Plugin
import org.gradle.api.initialization.Settings

class BifrostSettingsPlugin : Plugin<Settings> {
    override fun apply(target: Settings) {

        val settingExtension =
            target.extensions.create(
                Constants.BIFROST_SETTING_EXTENSION_NAME,
                BifrostSettingExtension::class.java,
            )

        target.dependencyResolutionManagement.versionCatalogs.register(Constants.BIFROST_CATALOG_NAME) { builder ->
            builder.from(target.layout.rootDirectory.files(settingExtension.bifrostCatalog.get()))
        }

        val isGateOpened = runCatching {
            target.providers
                .gradleProperty(Constants.BIFROST_PROPERTY)
                .get()
                .toBoolean()
        }.getOrElse {
            println("There's no '${Constants.BIFROST_PROPERTY}' gradle property defined, defaulting the value to false")
            false
        }

        target.gradle.settingsEvaluated {
            val modules =
                if (isGateOpened) {
                    val toml =
                        Toml {
                            // The catalog also holds tables that CatalogEntries does not model,
                            // and decoding would fail on them without this.
                            ignoreUnknownKeys = true
                        }

                    val bifrostCatalog =
                        toml.decodeFromString<CatalogEntries>(
                            target.settingsDir.resolve(settingExtension.bifrostCatalog.get()).readText(),
                        )

                    // Bundle entries are bare names turned into root-relative paths, so ["core",
                    // "feature"] becomes [":core", ":feature"].
                    bifrostCatalog.bundles.active.map { ":$it" }
                } else {
                    settingExtension.modules
                }

            // This runs inside settingsEvaluated, so values set in the settings script are already
            // in place.
            target.include(modules)
        }

        target.gradle.projectsLoaded {
            target.gradle.rootProject.allprojects {
                // Applied to every project so each one's configurations get the catalog
                // substitution rules.
                it.pluginManager.apply("io.github.belrator.bifrost.project")
            }
        }
    }
}
