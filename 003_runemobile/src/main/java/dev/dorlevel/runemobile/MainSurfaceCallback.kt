package dev.dorlevel.runemobile

import android.view.SurfaceHolder

/** Hands the game surface to the JVM while it exists and clears it when the surface is destroyed. */
class MainSurfaceCallback : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) = JvmLauncher.setSurface(holder.surface)
    /**
     * The same surface is handed over again on every size or format change.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = JvmLauncher.setSurface(holder.surface)
    override fun surfaceDestroyed(holder: SurfaceHolder) { JvmLauncher.setSurface(null) }
}
