/*
 * Installs a crash handler that records uncaught throwables through Diagnostics and then passes
 * them to the previously installed handler. On API 30 and later it also saves the most recent
 * process exit as JSON in the "verify" preferences.
 */
package cn.valtafen.verify;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.os.Build;

import java.util.List;

import org.json.JSONObject;

/** Records uncaught exceptions and the most recent process exit reason. */
public final class ClassroomApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    // The earlier handler is kept, so the normal crash handling still runs after logging.
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      // Any failure while logging is swallowed, so the original throwable still reaches the
      // previous handler.
      try { Diagnostics.failure(this, "UNCAUGHT", throwable); } catch (Throwable ignored) { }
      if (previous != null) previous.uncaughtException(thread, throwable);
    });
    // Stores the last process exit reason reported by the system.
    if (Build.VERSION.SDK_INT < 30) return;
    try {
      // A pid of 0 matches any process of the package, and a limit of 1 returns only the newest
      // exit.
      List<ApplicationExitInfo> exits =
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
          .getHistoricalProcessExitReasons(getPackageName(), 0, 1);
      if (!exits.isEmpty()) {
        ApplicationExitInfo exit = exits.get(0);
        JSONObject body = new JSONObject()
          .put("reason", exit.getReason()).put("status", exit.getStatus())
          .put("time", exit.getTimestamp()).put("pssKb", exit.getPss())
          .put("rssKb", exit.getRss());
        getSharedPreferences("verify", MODE_PRIVATE).edit()
          .putString("diagnostic/processExit", body.toString()).apply();
      }
    } catch (Exception ignored) { }
  }
}
