/*
 * Callable that tells JvmLauncher the time tracking UI is closed.
 */
package dev.dorlevel.runemobile

internal object TimeTrackingClose : () -> Unit {
    override fun invoke() = JvmLauncher.timeTrackingSetUiOpen(false)
}
