/*
 * Singleton observer that forwards resume, pause and stop from any lifecycle it is added to on to
 * PluginManager. Its callbacks pass no owner, so each registration shares one instance.
 */
package kr.co.branonia.charting.demo

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.tauri.plugin.PluginManager

object TauriLifecycleObserver : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        PluginManager.onResume()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        PluginManager.onPause()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        PluginManager.onStop()
    }
}
