package io.github.belrator.bifrost.extension

import io.github.belrator.bifrost.utilities.Constants
import org.gradle.api.provider.Property

abstract class BifrostSettingExtension {
    // Resolved against the root directory by the settings plugin.
    abstract val bifrostCatalog: Property<String>

    /**
     * Project paths that are included while the gate is closed, e.g. listOf(":module-a").
     */
    var modules: List<String> = emptyList()

    init {
        // Applies only while bifrostCatalog is unset; a value assigned in the settings script
        // replaces it.
        bifrostCatalog.convention(Constants.BIFROST_CATALOG_PATH)
    }
}
