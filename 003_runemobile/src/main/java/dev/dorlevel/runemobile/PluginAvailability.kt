package dev.dorlevel.runemobile

// Bridge feature flags, in order: quest, world, XP, loot, Grand Exchange, overlay, info box.
internal suspend fun pluginAvailability(): BooleanArray =
    JvmLauncher.onBridge {
        // Runs on the bridge. Each flag's position follows the list above, so add new flags at the
        // end.
        booleanArrayOf(
            JvmLauncher.questAvailable(),
            JvmLauncher.worldAvailable(),
            JvmLauncher.xpAvailable(),
            JvmLauncher.lootAvailable(),
            JvmLauncher.geAvailable(),
            JvmLauncher.overlayAvailable(),
            JvmLauncher.infoBoxAvailable()
        )
    }.get()
