/*
 * Runs the screen-cast invite flow for one activity: an incoming invite candidate is joined on a
 * worker thread, then the system screen-capture consent is requested, the grant is accepted with
 * the server token, and the resulting intent starts CastService. Each network reply comes back
 * through the main-thread handler, where it is dropped if the page has closed, the invite changed,
 * or the stored teacher address or server no longer match those captured at join time. The host
 * must forward lifecycle calls to resume, pause and close, and activity results to result. A 500
 * ms polling task shows a floating end button while the service runs.
 */
package cn.valtafen.verify;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONObject;

// 投屏邀请处理器只处理同一教师发出的授权请求，离开页面时所有异步回调都不能操作已经关闭的界面。
final class CastInvites {
    /**
     * result() returns false for any other request code, so the host activity can still handle its
     * own results.
     */
    static final int PERMISSION = 7462;
    private final Activity activity;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * active follows resume/pause, closed is permanent once close() runs, and joining/accepting
     * keep a second join or accept request from starting while one is in flight.
     */
    private boolean active, closed, joining, accepting;
    /**
     * Captured when an invite is joined; sameTeacher() compares address and serverId with the
     * current preferences so replies that arrive after a teacher switch are ignored.
     */
    private String requestId = "", serverId = "", address = "";
    private JSONObject config;
    /**
     * A fully built service intent waiting for the page to be active, so a grant that returns
     * while paused is started on the next resume.
     */
    private Intent prepared;
    private Button end;

    CastInvites(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("verify", Activity.MODE_PRIVATE);
    }

    /**
     * Restarting the badge here resumes the polling that pause() cancelled.
     */
    void resume() { active = true; startPrepared(); badge.run(); }
    void pause() { active = false; main.removeCallbacks(badge); }
    void close() {
        // Clearing prepared means a grant still pending cannot start the service after the page is
        // gone.
        closed = true; pause(); prepared = null;
        if (end != null && end.getParent() instanceof ViewGroup) ((ViewGroup) end.getParent()).removeView(end);
    }
    private boolean sameTeacher() {
        return address.equals(prefs.getString("address", "")) &&
                serverId.equals(prefs.getString("trustedServer", ""));
    }
    private boolean alive() { return !closed && !activity.isFinishing() && !activity.isDestroyed(); }

    void handle(JSONObject candidate, String server, long now, boolean foreground) {
        String invite = candidate == null ? "" : candidate.optString("request");
        // The stop check runs before any early return, so a running cast is ended by policy even
        // when this page is in the background or busy.
        if (CastService.running && CastInvitePolicy.shouldStop(CastService.inviteId, invite, now, CastService.startedAt))
            activity.stopService(new Intent(activity, CastService.class));
        if (!active || !alive() || !foreground || joining || accepting || prepared != null || candidate == null) return;
        // The last prompted request id is passed in, so the same invite seen on repeated polls
        // does not prompt again.
        if (!CastInvitePolicy.shouldPrompt(invite, prefs.getString("cast/lastRequest", ""),
                candidate.optString("state"))) return;
        if (CastService.running) return;
        // Stored before the join call, so an invite whose join fails is still not prompted a
        // second time.
        prefs.edit().putString("cast/lastRequest", invite).apply();
        requestId = invite; serverId = server; address = prefs.getString("address", ""); joining = true;
        new Thread(() -> {
            JSONObject joined;
            try {
                JSONObject body = new JSONObject().put("device", prefs.getString("deviceId", ""))
                        .put("invite", invite);
                joined = new JSONObject(CastService.request(prefs, "/api/cast/join",
                        body.toString().getBytes("UTF-8"), null));
            } catch (Exception e) {
                joined = null; Diagnostics.event(activity, "CAST_INVITE_JOIN", e);
            }
            JSONObject answer = joined;
            main.post(() -> {
                joining = false;
                // The invite equality check drops replies for an invite that has since been
                // replaced.
                if (!alive() || !sameTeacher() || !requestId.equals(invite)) return;
                if (answer == null) {
                    toast("投屏邀请已失效，请老师重新发起"); return;
                }
                config = answer;
                // If the page paused while joining, the invite is declined rather than showing the
                // consent screen behind another page.
                if (!active) { decline(answer); return; }
                try {
                    MediaProjectionManager manager = (MediaProjectionManager)
                            activity.getSystemService(Activity.MEDIA_PROJECTION_SERVICE);
                    activity.startActivityForResult(manager.createScreenCaptureIntent(), PERMISSION);
                } catch (Exception e) {
                    Diagnostics.event(activity, "CAST_INVITE_PERMISSION", e);
                    decline(config);
                    toast("设备未能打开系统投屏授权，请联系老师");
                }
            });
        }, "cast-invite-join").start();
    }

    boolean result(int code, int result, Intent data) {
        if (code != PERMISSION) return false;
        // The code is still consumed (true) when ignored, so the host does not treat it as its
        // own.
        if (config == null || !alive() || !sameTeacher()) return true;
        if (result != Activity.RESULT_OK || data == null) {
            decline(config); toast("未授权，屏幕没有共享"); return true;
        }
        if (accepting) return true;
        accepting = true;
        // Snapshot of config and requestId, since the fields may change before the worker thread
        // reads them.
        JSONObject resource = config; String invite = requestId;
        new Thread(() -> {
            JSONObject refreshed;
            try {
                JSONObject body = new JSONObject().put("device", prefs.getString("deviceId", ""))
                        .put("invite", invite).put("token", resource.getString("token"));
                refreshed = new JSONObject(CastService.request(prefs, "/api/cast/accept",
                        body.toString().getBytes("UTF-8"), null));
            } catch (Exception e) {
                refreshed = null; Diagnostics.event(activity, "CAST_INVITE_ACCEPT", e);
            }
            final JSONObject ready = refreshed;
            main.post(() -> {
                accepting = false;
                if (!alive() || !sameTeacher() || !requestId.equals(invite)) return;
                if (ready == null) {
                    config = null; toast("老师已取消或切换设备，本次不会投屏"); return;
                }
                config = ready;
                // Server values default to edge 1920, quality 90 and fps 10 when the reply omits
                // them.
                prepared = new Intent(activity, CastService.class)
                        .putExtra("grant", data).putExtra("result", result)
                        .putExtra("token", ready.optString("token"))
                        .putExtra("invite", invite)
                        .putExtra("edge", ready.optInt("edge", 1920))
                        .putExtra("quality", ready.optInt("quality", 90))
                        .putExtra("fps", ready.optInt("fps", 10));
                startPrepared();
            });
        }, "cast-invite-accept").start();
        return true;
    }
    private void startPrepared() {
        if (!active || !alive() || prepared == null) return;
        // prepared is cleared before starting, so one grant can start the service at most once.
        Intent intent = prepared; prepared = null;
        // If the teacher changed or another cast is already running, the grant is declined instead
        // of used.
        if (!sameTeacher() || CastService.running) { decline(config); return; }
        try {
            if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(intent);
            else activity.startService(intent);
        } catch (Exception e) {
            Diagnostics.event(activity, "CAST_INVITE_START", e);
            decline(config); toast("系统未允许启动投屏");
        }
    }
    private void decline(JSONObject resource) {
        // requestId is read on the calling thread before the worker starts; decline failures are
        // swallowed and not retried.
        String invite = requestId;
        if (resource == null) return;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("invite", invite)
                        .put("token", resource.getString("token"));
                CastService.request(prefs, "/api/cast/decline", body.toString().getBytes("UTF-8"), null);
            } catch (Exception ignored) { }
        }, "cast-invite-decline").start();
    }

    private final Runnable badge = new Runnable() {
        @Override public void run() {
            // Returning here without reposting ends polling until resume() runs the task again.
            if (!active || !alive()) return;
            if (CastService.running) {
                if (end == null) {
                    end = new Button(activity); end.setText("正在投屏 · 结束");
                    end.setTextSize(14); end.setTextColor(0xffffffff);
                    end.setBackgroundTintList(ColorStateList.valueOf(0xff17675b));
                    end.setContentDescription("正在向老师共享屏幕，点击立即结束投屏");
                    end.setOnClickListener(view -> {
                        activity.stopService(new Intent(activity, CastService.class));
                        // The button hides at once; the next tick shows it again only if the
                        // service is still reported running.
                        end.setVisibility(View.GONE);
                    });
                }
                if (end.getParent() == null) {
                    // With a display density of 2.0, dp(164) by dp(48) gives a 328 by 96 pixel
                    // button anchored bottom-right.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(164), dp(48), Gravity.RIGHT | Gravity.BOTTOM);
                    params.rightMargin = dp(12); params.bottomMargin = dp(28);
                    activity.addContentView(end, params);
                }
                end.setVisibility(View.VISIBLE);
            } else if (end != null) end.setVisibility(View.GONE);
            // Removing pending callbacks before reposting keeps at most one scheduled tick even
            // when resume() also calls run().
            main.removeCallbacks(this); main.postDelayed(this, 500);
        }
    };
    private void toast(String text) { if (alive()) Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }
    /**
     * Converts density-independent units to pixels, rounded to the nearest pixel.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
