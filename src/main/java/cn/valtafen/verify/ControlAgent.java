/*
 * Polls a paired LAN server for control instructions while the host activity is in the foreground,
 * and applies what comes back: a teacher PIN, diagnostic requests, cast invites and remote
 * app-update jobs. resume() starts a tick loop on the main-thread Handler. Each tick with complete
 * pairing settings builds a JSON report on the single worker thread, POSTs it and checks the
 * reply's server identity. It then returns to the UI thread, which stores results in the "verify"
 * preferences and schedules the next tick. pause() stops the loop and any countdown; close() ends
 * it for good and shuts down the worker.
 */
package cn.valtafen.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ControlAgent {
    private final Activity activity;
    private final AppUpdater updater;
    private final SharedPreferences prefs;
    private final CastInvites casts;
    private final Handler timer = new Handler();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Name of the current screen; it is reported to the server and decides whether downloads or
     * casts may go ahead.
     */
    private String screen;
    private AlertDialog countdownDialog;
    /**
     * running blocks overlapping polls, active follows resume/pause, closed is permanent, and
     * countdown stops a second immediate-update dialog from opening.
     */
    private boolean running, active, closed, countdown;

    ControlAgent(Activity activity, AppUpdater updater, String screen) {
        this.activity = activity; this.updater = updater; this.screen = screen;
        prefs = activity.getSharedPreferences("verify", Activity.MODE_PRIVATE);
        casts = new CastInvites(activity);
    }

    void screen(String name) { screen = name; }

    /**
     * Polls at once; each later run is scheduled by tick itself.
     */
    void resume() { active = true; casts.resume(); tick(); }

    void pause() {
        // Clearing all callbacks drops pending ticks and the countdown redirect, so a paused
        // screen never navigates. A poll already in flight still completes, but its callback sees
        // active false and does not reschedule.
        active = false; casts.pause(); timer.removeCallbacksAndMessages(null); countdown = false;
        if (countdownDialog != null) { countdownDialog.dismiss(); countdownDialog = null; }
    }

    /**
     * Irreversible: with closed set, tick returns at once even if resume is called again.
     */
    void close() { closed = true; pause(); casts.close(); worker.shutdown(); }

    /**
     * Returns whatever CastInvites reports for this activity result.
     */
    boolean result(int request, int result, Intent data) {
        return casts.result(request, result, data);
    }

    private void tick() {
        // While a request is in flight, running makes further ticks no-ops.
        if (closed || !active || running) return;
        String address = prefs.getString("address", "");
        String code = prefs.getString("code", "");
        String identity = prefs.getString("trustedServer", "");
        // Without an address, a 64-character pair code and a trusted server identity, or when
        // RelayEndpoint.internet flags the address, nothing is sent and the check repeats in 5 s.
        if (address.isEmpty() || code.length() != 64 || identity.isEmpty() || RelayEndpoint.internet(address)) {
            timer.postDelayed(this::tick, 5000L); return;
        }
        running = true;
        // Captured before the request, so the report and the later job handling use the screen as
        // it was at send time; an active cast overrides it.
        String usedScreen = CastService.running ? "casting" : screen;
        long started = SystemClock.elapsedRealtime();
        worker.execute(() -> {
            JSONObject response = null;
            try {
                JSONObject body = Diagnostics.collect(activity);
                body.put("device", prefs.getString("deviceId", ""));
                body.put("versionCode", BuildConfigVersion.CODE).put("versionName", BuildConfigVersion.NAME);
                body.put("screen", usedScreen).put("castInviteVersion", 1);
                String task = prefs.getString("remote/task", "");
                // Task progress is acknowledged only to the server identity that issued the task,
                // so a new pairing never receives another server's task state.
                if (!task.isEmpty() && identity.equals(prefs.getString("remote/server", ""))) {
                    body.put("ack", new JSONObject().put("task", task)
                            .put("state", prefs.getString("remote/state", "received"))
                            .put("progress", prefs.getInt("remote/progress", 0))
                            .put("errorCode", prefs.getString("remote/error", "")));
                }
                // A second full Diagnostics snapshot is attached only when the previous reply's
                // requestDiagnostic flag was stored as true.
                if (prefs.getBoolean("remote/diagnostic", false)) body.put("diagnostic", Diagnostics.collect(activity));
                HttpURLConnection connection = LanConnection.open(address + "/api/control/poll");
                // Redirects are disabled so the request and its pair code go only to the
                // configured address.
                connection.setConnectTimeout(7000); connection.setReadTimeout(7000);
                connection.setInstanceFollowRedirects(false); connection.setRequestMethod("POST");
                connection.setDoOutput(true); connection.setRequestProperty("X-Pair-Code", code);
                connection.setRequestProperty("Content-Type", "application/json");
                try {
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Any status other than 200 is treated as a failed poll.
                    if (connection.getResponseCode() != 200) throw new IOException("CONTROL_HTTP");
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096]; int size;
                        while ((size = input.read(buffer)) != -1) {
                            // Caps the reply at 65536 bytes: for example, 63488 bytes already
                            // buffered plus a 4096-byte chunk gives 67584, and the read is
                            // aborted.
                            if (output.size() + size > 65536) throw new IOException("CONTROL_SIZE");
                            output.write(buffer, 0, size);
                        }
                        response = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                    }
                } finally {
                    // Runs even when writing or reading fails, so the connection is always
                    // released.
                    connection.disconnect();
                }
                // The reply must come from the paired server
                if (!identity.equals(response.optString("server"))) throw new IOException("CONTROL_IDENTITY");
            } catch (Exception error) {
                // Every failure, including a JSON parse error or an identity mismatch, is logged
                // and turned into a null response, so the UI thread only reschedules.
                Diagnostics.event(activity, "CONTROL_CONNECTION", error);
                response = null;
            }
            JSONObject poll = response;
            activity.runOnUiThread(() -> {
                // Cleared on the UI thread before any checks, so the next tick can start even when
                // this result is discarded.
                running = false;
                if (active && !closed) {
                    // Address and identity are compared again against current preferences because
                    // pairing may have changed during the request; a stale reply is ignored.
                    if (poll != null && address.equals(prefs.getString("address", ""))
                            && identity.equals(prefs.getString("trustedServer", ""))) {
                        JSONObject teacherPin = poll.optJSONObject("pin");
                        if (teacherPin != null) prefs.edit().putString("teacher/pin", teacherPin.toString())
                                .putString("teacher/server", identity).apply();
                        // A missing requestDiagnostic reads as false, so diagnostics are attached
                        // only to the poll right after a request.
                        prefs.edit().putBoolean("remote/diagnostic", poll.optBoolean("requestDiagnostic")).apply();
                        // Cast permission uses the current screen, not usedScreen: only home,
                        // reader or casting allow it.
                        if (poll.has("cast")) casts.handle(poll.optJSONObject("cast"), identity, started,
                                "home".equals(screen) || "reader".equals(screen) || "casting".equals(screen));
                        handle(poll, identity, usedScreen);
                    }
                    // The next poll follows 2 s after this one completes, and only while the agent
                    // is still active.
                    timer.postDelayed(this::tick, 2000L);
                }
            });
        });
    }

    /**
     * Applies the reply's job to the stored remote task. Terminal server states are recorded only
     * for the current task. A new job id resets retry bookkeeping. On the home screen the job is
     * downloaded or queued; elsewhere an immediate job forces a return home after 10 s, and any
     * other job waits for idle.
     */
    private void handle(JSONObject response, String server, String usedScreen) {
        JSONObject job = response.optJSONObject("job");
        if (job == null) return;
        String task = job.optString("id"), state = job.optString("state");
        if ("cancelled".equals(state) || "expired".equals(state) || "success".equals(state)) {
            if (task.equals(prefs.getString("remote/task", ""))) {
                prefs.edit().putString("remote/state", state).apply();
                if (updater != null) updater.cancelRemote(task);
            }
            return;
        }
        // A job failed on the server leaves local state untouched.
        if ("failed".equals(state)) return;
        if (!task.equals(prefs.getString("remote/task", ""))) {
            prefs.edit().putString("remote/task", task).putString("remote/server", server)
                    .putString("remote/state", "received").putInt("remote/retries", 0)
                    .putLong("remote/retryAt", 0).putString("remote/error", "").apply();
        }
        String current = prefs.getString("remote/state", "");
        // These local states mean the job has stopped or moved past download, so nothing more is
        // done here.
        if ("failed".equals(current) || "cancelled".equals(current) || "installing".equals(current)
                || "confirmation".equals(current) || "pending_confirmation".equals(current)) return;
        if ("home".equals(usedScreen)) {
            if (!response.optBoolean("downloadAllowed")) {
                // An ongoing downloading or verifying state is not overwritten by queued.
                if (!"downloading".equals(current) && !"verifying".equals(current)) prefs.edit().putString("remote/state", "queued").apply();
                return;
            }
            // retryAt is wall-clock milliseconds; the default 0 allows an immediate attempt.
            if (updater != null && System.currentTimeMillis() >= prefs.getLong("remote/retryAt", 0)) {
                updater.remoteUpdate(job);
            }
            return;
        }
        if ("immediate".equals(job.optString("mode"))) {
            if (!countdown) {
                countdown = true;
                countdownDialog = new AlertDialog.Builder(activity).setTitle("老师发起应用更新")
                        .setMessage("10 秒后返回首页更新。未提交的网页内容可能丢失。").setCancelable(false).show();
                // After 10 s, if still active, casting stops and MainActivity comes to the front,
                // with CLEAR_TOP and SINGLE_TOP reusing any existing instance; any other activity
                // then finishes.
                timer.postDelayed(() -> {
                    if (active && !closed) {
                        activity.stopService(new Intent(activity, CastService.class));
                        activity.startActivity(new Intent(activity, MainActivity.class).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        if (!(activity instanceof MainActivity)) activity.finish();
                    }
                    // Reset whether or not navigation happened, so a later immediate job can show
                    // the dialog again.
                    countdown = false;
                }, 10000L);
            }
        } else if (!"downloading".equals(current) && !"verifying".equals(current)) {
            // A non-immediate job off the home screen waits, unless a download or verification is
            // already running.
            prefs.edit().putString("remote/state", "waiting_idle").apply();
        }
    }
}
