/*
 * Asks the launcher, through its bridge, whether notes are available and returns the result.
 */
package dev.dorlevel.runemobile

internal suspend fun loadNotesAvailable(): Boolean =
    JvmLauncher.onBridge { JvmLauncher.notesAvailable() }.get()
