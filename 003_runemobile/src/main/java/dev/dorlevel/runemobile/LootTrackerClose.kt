/*
 * Callable that tells JvmLauncher the loot tracker UI is closed.
 */
package dev.dorlevel.runemobile

internal object LootTrackerClose : () -> Unit {
    override fun invoke() = JvmLauncher.lootSetUiOpen(false)
}
