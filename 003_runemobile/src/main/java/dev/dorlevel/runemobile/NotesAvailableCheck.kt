package dev.dorlevel.runemobile

/**
 * Runs the notes check through onBridge and returns its get() result.
 */
private suspend fun loadNotesAvailable(): Boolean =
    JvmLauncher.onBridge { JvmLauncher.notesAvailable() }.get()
