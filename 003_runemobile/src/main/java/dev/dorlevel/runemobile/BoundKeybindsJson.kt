package dev.dorlevel.runemobile

/** Fetches the bound keybinds as JSON on the bridge thread. */
internal suspend fun boundKeybindsJson(): String =
    JvmLauncher.onBridge { JvmLauncher.boundKeybindsJson() }.get()
