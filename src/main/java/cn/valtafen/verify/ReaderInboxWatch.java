/*
 * Polls the paired classroom server for new batches while the activity is active. Each request
 * runs on a single worker thread, and results come back to the UI thread. running lets only one
 * poll be in flight at a time. After each poll the finally block schedules the next after 5
 * seconds, or at once when a network change or a successful recovery set networkWake. The caller
 * must pair resume with pause and call destroy once, at the end.
 */
package cn.valtafen.verify;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReaderInboxWatch {
  private final Activity activity;
  private final SharedPreferences prefs;
  private final Runnable changed;
  private final NetworkWatcher watcher;
  private final Handler handler = new Handler();
  /**
   * A single thread means poll requests never overlap, even if the running check were bypassed.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Runnable timer = this::poll;
  private volatile boolean active;
  private volatile boolean closed;
  private volatile boolean networkWake;
  /**
   * Not volatile: poll sets it, and it is cleared only inside the runOnUiThread callback of the
   * finally block.
   */
  private boolean running;

  ReaderInboxWatch(Activity activity, Runnable changed) {
    this.activity = activity;
    this.changed = changed;
    prefs = activity.getSharedPreferences("verify", Activity.MODE_PRIVATE);
    watcher =
        new NetworkWatcher(
            activity,
            () ->
                handler.post(
                    () -> {
                      if (!active || closed) return;
                      // While a request is in flight, the wake is only recorded, and the finally
                      // block reschedules with zero delay. Otherwise any pending timer is dropped
                      // and the poll runs now, so two polls are never queued.
                      if (running) networkWake = true;
                      else {
                        handler.removeCallbacks(timer);
                        poll();
                      }
                    }));
  }

  void resume() {
    active = true;
    // If a poll is already running, nothing more is needed: its finally block reschedules once it
    // sees active is true again.
    if (!running) poll();
  }

  void pause() {
    active = false;
    // Stops future timer runs only; an in-flight request still finishes, and its UI callback
    // ignores the result because active is false.
    handler.removeCallbacks(timer);
  }

  void destroy() {
    // closed is set before the watcher and worker are stopped, so callbacks already posted bail
    // out. shutdown lets a queued request finish.
    closed = true;
    watcher.close();
    pause();
    worker.shutdown();
  }

  private void poll() {
    if (!active || closed || running) return;
    String address = prefs.getString("address", "");
    String password = prefs.getString("code", "");
    // No address means no request and no timer. Polling then stays stopped until resume or a
    // network wake calls poll again.
    if (address.isEmpty()) return;
    running = true;
    worker.execute(
        () -> {
          try {
            JSONObject request = new JSONObject();
            request.put("device", prefs.getString("deviceId", ""));
            request.put("name", prefs.getString("deviceName", "平板"));
            request.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            request.put("android", Build.VERSION.RELEASE);
            request.put("sdk", Build.VERSION.SDK_INT);
            request.put(
                "file_limits",
                new JSONObject()
                    .put("document", ExternalFileTypes.limit("file.pptx"))
                    .put("image", ExternalFileTypes.limit("file.png"))
                    .put("video", ExternalFileTypes.limit("file.mp4"))
                    .put("audio", ExternalFileTypes.limit("file.mp3")));
            // Defaults to true when the preference was never written.
            request.put("auto_routes", prefs.getBoolean("autoRouteRequested", true));
            request.put("batch_protocol", 1);
            request.put(
                "file_types",
                new JSONArray()
                    .put("html")
                    .put("url")
                    .put("apk")
                    .put("document")
                    .put("image")
                    .put("video")
                    .put("audio"));
            HttpURLConnection connection = LanConnection.open(address + "/api/poll");
            connection.setConnectTimeout(7_000);
            connection.setReadTimeout(7_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The stored code travels as a header, never in the JSON body.
            connection.setRequestProperty("X-Pair-Code", password);
            connection.setRequestProperty("Content-Type", "application/json");
            try {
              try (OutputStream output = connection.getOutputStream()) {
                output.write(request.toString().getBytes(StandardCharsets.UTF_8));
              }
              // A non-200 status falls into the outer catch, which starts recovery.
              if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new java.io.IOException();
              JSONObject response;
              try (ByteArrayOutputStream capturedResponse = new ByteArrayOutputStream();
                  InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                  // Caps the response at 512 KiB (524,288 bytes), checked before each 8 KiB write.
                  if (capturedResponse.size() + count > 512 * 1024) throw new java.io.IOException();
                  capturedResponse.write(buffer, 0, count);
                }
                response = new JSONObject(new String(capturedResponse.toByteArray(), StandardCharsets.UTF_8));
              }
              // The service must be "classroom-inbox". If no trusted server id is stored, any
              // server_id is accepted; otherwise it must match exactly.
              String trustedServer = prefs.getString("trustedServer", "");
              if (!"classroom-inbox".equals(response.optString("service"))
                  || (!trustedServer.isEmpty()
                      && !trustedServer.equals(response.optString("server_id")))) {
                throw new java.io.IOException("课堂身份已改变");
              }
              RecoveryClient.remember(
                  prefs,
                  address,
                  password,
                  response,
                  prefs.getString("deviceId", ""),
                  () -> active && !closed);
              activity.runOnUiThread(
                  () -> {
                    // Drops the response if the watch closed or paused, or if the stored address
                    // changed after this request began. changed fires only when the current batch
                    // id is non-empty and differs from the id before accept.
                    if (closed || !active || !address.equals(prefs.getString("address", ""))) return;
                    try {
                      String before = ClassroomBatch.current(prefs).optString("id");
                      ClassroomBatch.accept(prefs, response);
                      String after = ClassroomBatch.current(prefs).optString("id");
                      if (!after.isEmpty() && !after.equals(before)) changed.run();
                    } catch (Exception ignored) {
                    }
                  });
            } finally {
              connection.disconnect();
            }
          } catch (Exception ignored) {
            // Recovery is tried only while active. If it returns true, networkWake makes the next
            // poll run at once instead of after 5 seconds.
            if (active
                && !closed
                && RecoveryClient.recover(
                    activity,
                    prefs,
                    false,
                    () -> active && !closed,
                    () -> {})) {
              networkWake = true;
            }
          } finally {
            activity.runOnUiThread(
                () -> {
                  // Clearing running here, on the UI thread, is what lets the next poll start.
                  // networkWake is reset after use, so each wake speeds up only one cycle.
                  running = false;
                  if (active && !closed) handler.postDelayed(timer, networkWake ? 0 : 5_000);
                  networkWake = false;
                });
          }
        });
  }
}
