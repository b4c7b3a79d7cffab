package com.zalratro.printerremote.launchericon

import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// App icon switcher: sets exactly one of the MainActivity launcher aliases to enabled,
// and disables the rest.
class LauncherIconModule : Module() {
  private companion object {
    const val ALIAS_PREFIX = "MainActivity"
  }

  override fun definition() = ModuleDefinition {
    Name("LauncherIcon")

    // Returns the suffix of the first enabled alias, or null when none is enabled.
    Function("getLauncherAlias") { ->
      aliases().firstOrNull { isEnabled(it) }?.let { aliasName(it.name) }
    }

    Function("isRunningUnderAlias") { ->
        runningAliasName() != null
    }

    Function("setLauncherAlias") { aliasName: String ->
      setLauncherAlias(aliasName)
    }
  }

  private val packageManager: PackageManager
    get() = (appContext.reactContext ?: throw Exceptions.ReactContextLost()).packageManager

  private val packageName: String
    get() = (appContext.reactContext ?: throw Exceptions.ReactContextLost()).packageName

  /** Just the alias suffix: the simple class name with the MainActivity prefix removed. */
  private fun aliasName(className: String): String =
    className.substringAfterLast('.').removePrefix(ALIAS_PREFIX)

  /** All declared icon alias activities (a real targetActivity and a MainActivity* name). */
  private fun aliases(): List<ActivityInfo> {
    // Without MATCH_DISABLED_COMPONENTS, disabled aliases would be left out and could never be
    // switched back on.
    val activities =
      packageManager
        .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES or PackageManager.MATCH_DISABLED_COMPONENTS)
        .activities ?: return emptyList()
    // A non-null targetActivity marks an activity-alias. The bare MainActivity is excluded, so
    // "x.MainActivityDark" is kept as "Dark".
    return activities.filter {
      val simple = it.name.substringAfterLast('.')
      it.targetActivity != null && simple != ALIAS_PREFIX && simple.startsWith(ALIAS_PREFIX)
    }
  }

  /** Whether an alias's launcher entry is currently enabled, honoring any runtime override. */
  private fun isEnabled(info: ActivityInfo): Boolean {
    // A runtime setting overrides the manifest; DEFAULT falls back to the manifest's enabled flag.
    val state = packageManager.getComponentEnabledSetting(ComponentName(packageName, info.name))
    return when (state) {
      PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> info.enabled
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
      else -> false
    }
  }

  /**
   * The variant icon alias the app is currently running under, or null when running under
   * the default launcher icon.
   */
  private fun runningAliasName(): String? {
    // Null when no activity is current, which reads as the default icon.
    val className = appContext.activityProvider?.currentActivity?.componentName?.className?: return null
    val simple = className.substringAfterLast('.')
    if (simple == ALIAS_PREFIX || !simple.startsWith(ALIAS_PREFIX)) return null
    return aliasName(className)
  }

  private fun setLauncherAlias(aliasName: String) {
    val aliases = aliases()
    // An empty aliasName always throws, since the bare MainActivity is filtered out of aliases().
    val target = aliases.firstOrNull { it.name.substringAfterLast('.').removePrefix(ALIAS_PREFIX) == aliasName }
      ?: throw IllegalArgumentException(
        "No launcher alias named $ALIAS_PREFIX$aliasName is declared")

    // Enable the target first, then disable only the other aliases that are currently enabled.
    packageManager.setComponentEnabledSetting(
      ComponentName(packageName, target.name),
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
      PackageManager.DONT_KILL_APP)
    // Enabling before disabling keeps at least one launcher entry enabled throughout.
    // DONT_KILL_APP keeps the process running across each change.
    aliases.forEach {
      if (it.name != target.name && isEnabled(it)) {
        packageManager.setComponentEnabledSetting(
          ComponentName(packageName, it.name),
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP)
      }
    }
  }
}
