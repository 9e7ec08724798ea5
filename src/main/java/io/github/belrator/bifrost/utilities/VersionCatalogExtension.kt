/*
 * Gives every Project the realm version catalog by name; the lookup fails if the settings plugin
 * did not register it.
 */
package io.github.belrator.bifrost.utilities

import org.gradle.api.Project
import org.gradle.api.artifacts.VersionCatalog
import org.gradle.api.artifacts.VersionCatalogsExtension

object VersionCatalogExtension {
    val Project.bifrostCatalog: VersionCatalog
        get() {
            return extensions.getByType(VersionCatalogsExtension::class.java).named(Constants.BIFROST_CATALOG_NAME)
        }
}
