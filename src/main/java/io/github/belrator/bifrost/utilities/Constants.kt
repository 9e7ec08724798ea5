/*
 * Names shared by both plugins; the settings extension and the version catalog are both called
 * realm.
 */
package io.github.belrator.bifrost.utilities

object Constants {
    const val BIFROST_PROPERTY = "open.bifrost.gate"
    const val BIFROST_SETTING_EXTENSION_NAME = "realm"
    const val BIFROST_CATALOG_PATH = "gradle/realm.versions.toml"
    const val BIFROST_CATALOG_NAME = "realm"
    const val ACTIVE_BUNDLE_NAME = "active"
}
