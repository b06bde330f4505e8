/*
 * Logs each uncaught exception through CrashLogger, then hands it to the default handler captured
 * when the instance was built. install sets it as default only when the foreground session's
 * setting is on, and uninstall restores the captured handler.
 */
package com.solnonia.vtlib.crashreports

import android.content.Context
import com.solnonia.vtlib.app.VtApplication

class VTUncaughtExceptionHandler : Thread.UncaughtExceptionHandler {
	private val defaultHandler: Thread.UncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

	override fun uncaughtException(thread: Thread, e: Throwable) {
		CrashLogger.logException(e)
		defaultHandler.uncaughtException(thread, e)
	}

	companion object {
		fun install(context: Context) {
			// The handler is installed if the user's log-uncaught-exceptions setting is on
			val userSession = VtApplication.getSessionManager(context).foregroundSession
			val shouldInstall = userSession?.preferenceUtil?.logUncaughtExceptions ?: false
			val currentHandler = Thread.getDefaultUncaughtExceptionHandler()

			// Without the type check a second instance would capture the first as its fallback and
			// log every crash twice.
			if (!shouldInstall || currentHandler is VTUncaughtExceptionHandler)
				return

			Thread.setDefaultUncaughtExceptionHandler(VTUncaughtExceptionHandler())
		}

		fun uninstall() {
			if (Thread.getDefaultUncaughtExceptionHandler() !is VTUncaughtExceptionHandler)
				return

			val currentHandler = Thread.getDefaultUncaughtExceptionHandler() as VTUncaughtExceptionHandler
			val defaultHandler = currentHandler.defaultHandler
			Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
		}
	}
}
