/*
 * Activity base that hands each lifecycle event it overrides to PluginManager, always after the
 * WryActivity superclass has handled it. onCreate registers the activity, and the later callbacks
 * pass along the intent, the configuration or the activity itself.
 */
package kr.co.branonia.charting.demo

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import app.tauri.plugin.PluginManager

abstract class TauriActivity() : WryActivity()  {
  override val handleBackNavigation: Boolean = false


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState);
    PluginManager.onActivityCreate(this);
  }

  /**
   * Exposes the PluginManager object itself, so every access returns the same shared instance.
   */
  val pluginManager: PluginManager
    get() = PluginManager

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    PluginManager.onNewIntent(intent);
  }

  override fun onRestart() {
    super.onRestart();
    PluginManager.onRestart(this);
  }

  override fun onDestroy() {
    super.onDestroy()
    PluginManager.onDestroy(this);
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    PluginManager.onConfigurationChanged(newConfig);
  }
}
