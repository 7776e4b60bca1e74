package dev.dorlevel.runemobile

/** Reads the panel dimensions + frame seq + pixels in a single bridge round trip. */
internal suspend fun loadPanelSnap(): PanelSnap = JvmLauncher.onBridge {
    // Arguments are read in order: width, height, frame seq, then pixels.
    PanelSnap(JvmLauncher.panelWidth(), JvmLauncher.panelHeight(), JvmLauncher.panelFrameSeq(), JvmLauncher.panelPixels())
}.get()
