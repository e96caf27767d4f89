/*
 * Collapses a null or empty list to null; any other list comes back unchanged.
 */
package de.garlenex.roomex.extensions

internal fun <T> List<T>?.emptyToNull() =
    if (this.isNullOrEmpty()) null else this
