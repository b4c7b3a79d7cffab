/*
 * Sends the recorder's messages to logcat under the tag SessionReplay and drops the ones below the
 * chosen level.
 */
package com.amplitude.android.sessionreplay

import android.util.Log
import com.amplitude.common.Logger

/** Writes to logcat the messages at or above [logMode]. */
class LogcatLogger : Logger {
    override var logMode: Logger.LogMode = Logger.LogMode.INFO

    private fun log(mode: Logger.LogMode, priority: Int, message: String) {
        // A message passes when logMode does not come after the message's own mode in LogMode's
        // order, so raising logMode silences the lower levels.
        if (logMode <= mode) Log.println(priority, "SessionReplay", message)
    }

    override fun debug(message: String) = log(Logger.LogMode.DEBUG, Log.DEBUG, message)
    override fun info(message: String) = log(Logger.LogMode.INFO, Log.INFO, message)
    override fun warn(message: String) = log(Logger.LogMode.WARN, Log.WARN, message)
    override fun error(message: String) = log(Logger.LogMode.ERROR, Log.ERROR, message)
}
