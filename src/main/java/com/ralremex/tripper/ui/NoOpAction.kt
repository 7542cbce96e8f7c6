/*
 * A single shared callback that does nothing, for places that need a no-argument action.
 */
package com.ralremex.tripper.ui

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
