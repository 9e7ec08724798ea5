package io.github.belrator.bifrost.utilities

import org.gradle.api.artifacts.component.ModuleComponentSelector

object DependencyExtension {
    // The module name is both the realm library alias and the name of its local project.
    fun getDependencyName(dependency: ModuleComponentSelector): String = dependency.module

    /**
     * Maps a name to a root-level project path, e.g. module-a gives :module-a.
     */
    fun toProjectPath(dependencyName: String): String = ":$dependencyName"

    fun substitutionReason(dependencyName: String): String =
        "'$dependencyName' is a realm library, so its local project is used"
}
