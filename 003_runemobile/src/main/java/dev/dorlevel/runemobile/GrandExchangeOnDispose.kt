package dev.dorlevel.runemobile

import androidx.compose.runtime.DisposableEffectResult

/** Runs the Grand Exchange teardown on the bridge thread when the panel leaves composition. */
internal class GrandExchangeOnDispose : DisposableEffectResult {
    /**
     * Unlike the fetch helpers, this does not call get() on the onBridge result.
     */
    override fun dispose() { JvmLauncher.onBridge(GrandExchangeDisposeAction) }
}

/** Marks the Grand Exchange UI as closed; run on the bridge. */
private object GrandExchangeDisposeAction : () -> Unit {
    override fun invoke() = JvmLauncher.geSetUiOpen(false)
}
