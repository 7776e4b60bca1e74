/*
 * Callable that saves its fixed text with JvmLauncher.notesSet.
 */
package dev.dorlevel.runemobile

internal class NotesSetAction(private val text: String) : () -> String {
    override fun invoke() = JvmLauncher.notesSet(text)
}
