package io.github.belrator.bifrost.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails when bundles or its active list is absent from the catalog.
 */
@Serializable
data class CatalogEntries(val bundles: Bundles) {
    // Only the "active" bundle is read; other bundles are unknown keys.
    @Serializable
    data class Bundles(val active: List<String>)
}
