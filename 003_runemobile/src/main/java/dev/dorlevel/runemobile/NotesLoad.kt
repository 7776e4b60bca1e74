/*
 * Returns the notes text from get() on JvmLauncher.onBridge running notesGet.
 */
package dev.dorlevel.runemobile

internal suspend fun loadNotes(): String = JvmLauncher.onBridge { JvmLauncher.notesGet() }.get()
