package dev.dorlevel.runemobile

/** Closes the panel through the launcher and returns its result. */
internal object ClosePanelAction : () -> String {
    /**
     * As a () -> String, this can be passed wherever a string-returning callback is expected.
     */
    override fun invoke(): String = JvmLauncher.closePanel()
}
