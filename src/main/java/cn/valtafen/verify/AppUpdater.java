/*
 * Checks a paired LAN service for a newer build of this app, downloads and verifies it, and
 * carries the install across screen changes. A check fetches a small JSON offer on one background
 * thread and stores it in preferences, tagged with the address|code pairing that fetched it. The
 * home prompt, a teacher action or a remote task then calls startUpdate, which downloads, verifies
 * and records a ready APK. continueInstall runs again from setScreen, after each background step
 * and on changes to "update/state", and either commits an installer session or opens the system
 * installer.
 */
package cn.valtafen.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Its shutdown method removes the preference listener and stops the executor, so it is meant to be
 * called when the owning activity goes away.
 */
final class AppUpdater {
    /**
     * 15 × 60 × 1000 = 900000 ms, the least gap between automatic checks for the same pairing.
     */
    private static final long CHECK_INTERVAL_MS = 15 * 60 * 1000L;
    /**
     * Receives a user-facing message; early exits in check call it on the caller's thread, and
     * later results come on the UI thread.
     */
    interface Result { void done(String message); }

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * One worker thread, so checks, downloads, verification and session commits queued here run
     * one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Held in a field so shutdown can unregister this same instance; SharedPreferences keeps
     * listeners only weakly, so the field also keeps it alive.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener;
    // Automatic checks start only after a random delay of up to 30 s.
    private final long firstEligibleAt = SystemClock.elapsedRealtime() + new Random().nextInt(30001);
    /**
     * Read and written from both the UI thread and the worker thread. busy is set before work is
     * queued and cleared when it ends; remoteCancelled makes a running download throw.
     */
    private volatile boolean foreground, home, busy, destroyed, remoteCancelled;
    private volatile long lastCheck;
    private volatile String serviceKey = "";
    /**
     * Pairing captured when startUpdate began; it is compared with key() at several steps so that
     * a pairing change aborts the update.
     */
    private String requestedKey = "";
    /**
     * Empty means no remote task owns the current update, and remoteState then writes nothing.
     */
    private String remoteId = "";
    /**
     * lastConnectionCheck at zero means no connection check yet; lastDownloadProgress limits
     * progress writes to one per second.
     */
    private long lastConnectionCheck, lastDownloadProgress;
    /**
     * waitingForPermission and installerOpened mark that a settings or installer screen was
     * launched, and setScreen resolves them on return. userRequested marks an update in progress;
     * manualRequest lets the install go on off the home screen.
     */
    private boolean waitingForPermission, installerOpened, userRequested, manualRequest;
    private final UpdatePromptPolicy policy = new UpdatePromptPolicy();
    private AlertDialog dialog;
    /**
     * Callback of the teacher action that started the current update; report forwards each later
     * message to it.
     */
    private Result actionResult;

    AppUpdater(Activity activity, SharedPreferences prefs) {
        this.activity = activity; this.prefs = prefs;
        // Any write to "update/state" re-runs continueInstall on the UI thread, including the
        // failed state that commit's error path writes, so a failed silent install moves on to the
        // system installer.
        listener = (preferences, key) -> {
            if ("update/state".equals(key)) activity.runOnUiThread(this::continueInstall);
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Pairing identity: for example, address A and code 1234 give "A|1234". A change in either one
     * gives a new key.
     */
    private String key() {
        return prefs.getString("address", "") + "|" + prefs.getString("code", "");
    }

    private boolean usable() {
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Re-checks usable() when the task runs, since the activity may have finished while the
     * background step was running.
     */
    private void onUi(Runnable task) {
        activity.runOnUiThread(() -> { if (usable()) task.run(); });
    }

    /**
     * The pending action callback gets the message even while the screen is hidden; the toast
     * appears only when visible.
     */
    private void report(String message) {
        Result pending = actionResult;
        if (pending != null) pending.done(message);
        if (foreground && usable()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Leaving the screen or the home page dismisses the prompt. On return, a pending permission
     * request or installer launch is resolved before the install is tried again.
     */
    void setScreen(boolean visible, boolean isHome) {
        foreground = visible;
        home = isHome;
        if (!visible || !isHome) {
            if (dialog != null) { dialog.dismiss(); dialog = null; }
        }
        if (visible) {
            // Back from the unknown-sources settings: if API 26+ still denies installs, the update
            // is dropped; if it is granted, continueInstall below proceeds.
            if (waitingForPermission) {
                waitingForPermission = false;
                if (Build.VERSION.SDK_INT >= 26
                        && !activity.getPackageManager().canRequestPackageInstalls()) {
                    userRequested = false;
                    remoteState("failed", "INSTALL_PERMISSION_DENIED");
                    report("安装权限尚未允许，请老师处理后再点更新。");
                }
            }
            // Back from the system installer, the update stops being user-requested either way, so
            // continueInstall below does nothing for it. The remote state becomes
            // failed/INSTALL_REJECTED if "update/state" is failed, otherwise pending_confirmation.
            if (installerOpened) {
                installerOpened = false;
                userRequested = false;
                remoteState("failed".equals(prefs.getString("update/state", ""))
                        ? "failed" : "pending_confirmation",
                        "failed".equals(prefs.getString("update/state", ""))
                                ? "INSTALL_REJECTED" : "");
            }
            continueInstall();
            maybePrompt();
        }
    }

    private JSONObject offer() {
        // An offer counts only for the pairing (address|code) that fetched it; offers at this
        // build's versionCode or lower are not newer than this build.
        if (!key().equals(prefs.getString("update/offerSource", ""))) return null;
        // A missing or malformed stored offer yields null, as if there were no offer.
        try { JSONObject value = new JSONObject(prefs.getString("update/offer", ""));
            return value.getInt("versionCode") > BuildConfigVersion.CODE ? value : null; }
        catch (Exception error) { return null; }
    }

    /**
     * Key passed to the prompt policy; it changes when either the pairing or the package hash
     * changes.
     */
    private String offerKey(JSONObject offer) {
        return key() + "|" + offer.optString("sha256");
    }

    /**
     * Synchronized with startUpdate and remoteUpdate, so testing and setting busy cannot
     * interleave between callers.
     */
    synchronized void check(String address, String code, boolean manual, Result result) {
        if (RelayEndpoint.internet(address)) {
            if (manual && result != null) {
                result.done("请连接老师局域网检查应用更新；互联网连接不提供安装包更新。");
            }
            return;
        }
        String pair = address + "|" + code;
        long now = SystemClock.elapsedRealtime();
        if (destroyed) return;
        // A busy updater answers at once and starts nothing.
        if (busy) { if (result != null) result.done("正在检查或下载更新，请稍后。"); return; }
        // Automatic checks wait out the random startup delay and the 15-minute interval for the
        // same pairing; a manual check or a different pairing skips the interval.
        if (!manual && (now < firstEligibleAt
                || (pair.equals(serviceKey) && now - lastCheck < CHECK_INTERVAL_MS))) return;
        // lastCheck is set before the request, so automatic calls made while it runs are throttled
        // too.
        busy = true; lastCheck = now; serviceKey = pair;
        executor.execute(() -> {
            String message;
            try {
                // The offer body is capped at 4096 bytes.
                byte[] body = get(address + "/api/app-update", code, 4096);
                JSONObject offer = new JSONObject(new String(body, StandardCharsets.UTF_8));
                validateInfo(offer);
                // If the pairing changed while the request ran, the result is dropped instead of
                // being stored under the wrong source.
                if (!pair.equals(key())) throw new Exception("配对已改变，请重新检查更新");
                // An offer that is not newer removes any downloaded package and its saved state,
                // so a stale APK cannot be installed later.
                if (offer.getInt("versionCode") <= BuildConfigVersion.CODE) {
                    clearObsolete();
                    prefs.edit().remove("update/offer").remove("update/offerSource").apply();
                    message = "当前已是最新版（" + BuildConfigVersion.NAME + "）";
                } else {
                    prefs.edit().putString("update/offer", offer.toString())
                            .putString("update/offerSource", pair).apply();
                    message = "发现新版 " + offer.getString("versionName") + "，可点击立即更新。";
                }
            } catch (Exception error) {
                // Failed checks may be retried after 30 s instead of the full interval.
                lastCheck = SystemClock.elapsedRealtime() - CHECK_INTERVAL_MS + 30000L;
                // After the rewind, now - lastCheck starts at 870000 ms, so the 900000 ms interval
                // passes 30 s later.
                Diagnostics.event(activity, "UPDATE_CHECK", error);
                message = "检查更新失败：" + error.getMessage();
            }
            // busy is cleared before posting, so maybePrompt and continueInstall in the UI
            // callback are not held back by this check.
            busy = false;
            String finalMessage = message;
            // An install that came due while this check was busy goes on once it is done.
            onUi(() -> { if (result != null) result.done(finalMessage); maybePrompt(); continueInstall(); });
        });
    }

    /**
     * Runs as a manual check, so it skips the startup delay and the 15-minute interval; it is
     * instead limited to once per 30 s and reports nothing.
     */
    synchronized void connected(String address, String code) {
        long now = SystemClock.elapsedRealtime();
        if (lastConnectionCheck == 0L || now - lastConnectionCheck > 30000L) {
            lastConnectionCheck = now;
            check(address, code, true, null);
        }
    }

    /**
     * Acts only on the current remote task; the download progress callback then throws, and
     * continueInstall stops.
     */
    void cancelRemote(String task) {
        if (task.equals(remoteId)) { remoteCancelled = true; userRequested = false; }
    }

    private void remoteState(String state, String error) {
        if (!remoteId.isEmpty()) {
            prefs.edit().putString("remote/state", state).putString("remote/error", error).apply();
        }
    }

    /**
     * Ignored while another update runs or the home screen is not visible. A task delivered again
     * while installing or awaiting confirmation is ignored, but other states let it start again.
     */
    synchronized void remoteUpdate(JSONObject task) {
        if (busy || userRequested || !foreground || !home) return;
        String taskId = task.optString("id");
        if (taskId.isEmpty()) return;
        if (taskId.equals(remoteId) && ("installing".equals(prefs.getString("remote/state", ""))
                || "confirmation".equals(prefs.getString("remote/state", "")))) return;
        try {
            JSONObject offer = task.getJSONObject("offer");
            validateInfo(offer);
            // An offer that is not newer is ignored without writing any remote state.
            if (offer.getInt("versionCode") <= BuildConfigVersion.CODE) return;
            // remoteId is set first so remoteState writes go to this task. The offer is tagged
            // with the current pairing so offer() accepts it, and it runs as non-manual, so
            // install goes on only from the home screen.
            remoteId = taskId;
            remoteCancelled = false;
            prefs.edit().putString("update/offer", offer.toString())
                    .putString("update/offerSource", key()).apply();
            remoteState("downloading", "");
            startUpdate(false, null);
        } catch (Exception error) {
            // An invalid offer still records the task id, so its failure is reported against this
            // task.
            remoteId = taskId;
            remoteState("failed", "INVALID_OFFER");
            Diagnostics.event(activity, "INVALID_OFFER", error);
        }
    }

    /**
     * The offer must name this package and the fixed APK path, give a 64-hex-digit SHA-256, a size
     * from 1 to APK_LIMIT and a versionName of at most 60 characters. A missing field throws a
     * JSON error, which callers treat as invalid.
     */
    private void validateInfo(JSONObject offer) throws Exception {
        String sha = offer.getString("sha256");
        long size = offer.getLong("size");
        if (!activity.getPackageName().equals(offer.getString("package"))
                || !"/classroom-inbox.apk".equals(offer.getString("url"))
                || !sha.matches("[0-9a-fA-F]{64}") || size <= 0
                || size > FileTransfer.APK_LIMIT || offer.getString("versionName").length() > 60)
            throw new Exception("更新信息无效");
    }

    /**
     * No prompt while an update is in progress or a remote task has not yet reached success,
     * failed, cancelled or expired.
     */
    private void maybePrompt() {
        JSONObject offer = offer();
        if (offer == null || !usable() || userRequested) return;
        String remote = prefs.getString("remote/task", "");
        String state = prefs.getString("remote/state", "");
        if (!remote.isEmpty() && !Arrays.asList("success", "failed", "cancelled", "expired").contains(state))
            return;
        String promptKey = offerKey(offer);
        if (!policy.shouldShow(promptKey, foreground, home, busy, dialog != null)) return;
        // For example, 5242880 bytes / 1048576 = 5.0 MB.
        String size = String.format(Locale.US, "%.1f MB", offer.optLong("size") / 1048576.0);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("课堂收件箱有新版本 " + offer.optString("versionName"))
                .setMessage("更新包：" + size + "\n"
                        + "更新后保留配对设置和已接收文件。\n"
                        + "点击后自动下载、校验并发起安装；系统可能要求老师确认。")
                // The student's own update clears an ended remote task, so that task's cancel
                // neither stops this update nor takes its reports.
                .setPositiveButton("立即更新", (di, i) -> { dialog = null; policy.handled(promptKey); remoteId = ""; remoteCancelled = false; startUpdate(false, null); })
                .setNegativeButton("稍后", (di, i) -> { dialog = null; policy.handled(promptKey); })
                .setOnCancelListener(di -> { dialog = null; policy.handled(promptKey); })
                .show();
    }

    /**
     * busy takes precedence, then the ready, installing and failed states, and then whether a
     * newer offer is stored.
     */
    String status() {
        String state = prefs.getString("update/state", "");
        if (busy) return "正在检查或下载更新…";
        if ("ready".equals(state))
            return "新版 " + prefs.getString("update/name", "") + " 已下载，可继续安装";
        if ("installing".equals(state)) return "新版正在安装，或等待系统确认";
        if ("failed".equals(state))
            return "安装未完成：" + prefs.getString("update/error", "请老师重试");
        JSONObject offer = offer();
        return offer == null
                ? "当前版本 " + BuildConfigVersion.NAME + "；学生首页会提醒更新"
                : "发现新版 " + offer.optString("versionName") + "，点击立即更新";
    }

    /**
     * Clears any remote task and runs as manual, so installing may go on off the home screen.
     * Without a stored offer it first runs a manual check and starts the update from that check's
     * callback, where busy is already clear.
     */
    void installWithTeacher(Result result) {
        if (busy) { result.done("正在处理更新，请稍后。"); return; }
        remoteId = ""; remoteCancelled = false;
        if (offer() == null) {
            String address = prefs.getString("address", ""), code = prefs.getString("code", "");
            if (address.isEmpty()) { result.done("请先保存配对设置。"); return; }
            check(address, code, true, message -> {
                result.done(message); if (offer() != null) startUpdate(true, result);
            });
        } else startUpdate(true, result);
    }

    /**
     * The pairing, address and code are captured here; the worker downloads with these values even
     * if preferences change.
     */
    private synchronized void startUpdate(boolean manual, Result result) {
        if (busy) { if (result != null) result.done("正在处理更新，请稍后。"); return; }
        JSONObject offer = offer();
        if (offer == null) { report("配对或更新信息已改变，请重新检查。"); return; }
        // actionResult is replaced, and prompt or remote starts pass null, so an earlier teacher
        // callback stops getting reports.
        userRequested = true; manualRequest = manual; actionResult = result;
        requestedKey = key();
        String address = prefs.getString("address", ""), code = prefs.getString("code", "");
        busy = true;
        report("正在下载并校验新版 " + offer.optString("versionName") + "…");
        executor.execute(() -> {
            String failure = null;
            try {
                int version = offer.getInt("versionCode");
                long size = offer.getLong("size");
                String sha = offer.getString("sha256").toLowerCase(Locale.ROOT);
                // An existing file of the right size is hashed and validated again; any failure
                // falls through to a fresh download.
                File output = readyFile();
                boolean already = false;
                if (output.isFile() && output.length() == size) {
                    try { verify(output, sha, size, version); already = true; }
                    catch (Exception ignored) { already = false; }
                }
                if (!already) {
                    File parent = output.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) throw new Exception("无法创建更新目录");
                    // The download goes to a part file that is renamed only after the hash,
                    // archive and pairing checks pass; the finally clause removes any leftover
                    // part file.
                    File part = new File(parent, "classroom-inbox.part");
                    try {
                        FileTransfer.Result downloaded = download(address + "/classroom-inbox.apk",
                                code, part, size);
                        if (!sha.equals(downloaded.sha256)) throw new Exception("更新包校验失败，请重试");
                        remoteState("verifying", "");
                        validateArchive(part, version);
                        if (!requestedKey.equals(key())) throw new Exception("配对已改变，已取消本次更新");
                        if (output.exists() && !output.delete()) throw new Exception("无法替换旧更新包");
                        if (!part.renameTo(output)) throw new Exception("无法保存更新包");
                    } finally { part.delete(); }
                }
                // Checked again for the reuse path, which skipped the check inside the download
                // block.
                if (!requestedKey.equals(key())) throw new Exception("配对已改变，已取消本次更新");
                // A different package hash drops the saved confirmation intent, since that intent
                // belongs to the earlier package.
                if (!sha.equals(prefs.getString("update/sha", ""))) UpdateResultReceiver.pendingAction = null;
                // Records the verified package; continueInstall reads these keys rather than the
                // offer.
                prefs.edit().putString("update/sha", sha)
                        .putString("update/name", offer.getString("versionName"))
                        .putInt("update/version", version).putLong("update/size", size)
                        .putString("update/state", "ready").remove("update/error").apply();
            } catch (Exception error) {
                failure = error.getMessage();
                Diagnostics.event(activity, "UPDATE_DOWNLOAD", error);
                int attempts = prefs.getInt("remote/retries", 0);
                // Remote tasks are re-queued up to three times on network errors.
                if (!remoteId.isEmpty() && !remoteCancelled
                        && (error instanceof SocketTimeoutException
                        || error instanceof ConnectException
                        || error instanceof SocketException) && attempts < 3) {
                    // Indexed by attempts, which is below 3 here: the first retry waits 10 s, the
                    // second 30 s, the third 60 s. For example, attempts 1 stores retries 2 and
                    // retryAt now + 30000.
                    long[] delays = {10000L, 30000L, 60000L};
                    prefs.edit().putInt("remote/retries", attempts + 1)
                            .putLong("remote/retryAt", System.currentTimeMillis() + delays[attempts]).apply();
                    remoteState("queued", "NETWORK_RETRY");
                } else remoteState(remoteCancelled ? "cancelled" : "failed",
                        remoteCancelled ? "CANCELLED" : "DOWNLOAD_OR_VERIFY");
            }
            // Cleared on the worker before posting, so the continueInstall posted for success can
            // start.
            busy = false;
            String finalFailure = failure;
            onUi(() -> {
                if (finalFailure != null) {
                    userRequested = false;
                    report("更新失败：" + finalFailure + "。可在老师设置中重试。");
                } else {
                    report("新版已下载并通过校验。");
                    continueInstall();
                }
            });
        });
    }

    /**
     * Checks the size, recomputes the SHA-256 over the whole file into a discarding stream, and
     * then runs the archive checks.
     */
    private void verify(File output, String expectedSha, long expectedSize, int version)
            throws Exception {
        if (!output.isFile() || output.length() != expectedSize) throw new Exception("更新包不完整");
        try (FileInputStream input = new FileInputStream(output)) {
            FileTransfer.Result check = FileTransfer.copy(input, new NullOutputStream(),
                    expectedSize, FileTransfer.APK_LIMIT, null);
            if (!expectedSha.equals(check.sha256)) throw new Exception("更新包校验失败");
        }
        validateArchive(output, version);
    }

    private static final class NullOutputStream extends OutputStream {
        @Override public void write(int value) { }
        @Override public void write(byte[] bytes, int offset, int length) { }
    }

    /**
     * Proceeds only when the activity is usable and visible, on the home screen unless manual,
     * while an update is requested and nothing is busy, waiting or cancelled. Both ready and
     * failed pass, so a failed session install goes on to the installer.
     */
    private void continueInstall() {
        if (!usable() || !foreground || (!home && !manualRequest) || !userRequested
                || busy || waitingForPermission || installerOpened || remoteCancelled) return;
        if (!requestedKey.equals(key())) {
            userRequested = false;
            report("配对已改变，请重新检查更新。");
            return;
        }
        String state = prefs.getString("update/state", "");
        if ("installing".equals(state)) return;
        if (!"ready".equals(state) && !"failed".equals(state)) return;
        // API 26+ needs the unknown-sources permission; its settings page is opened, and setScreen
        // resumes on return.
        if (Build.VERSION.SDK_INT >= 26
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            waitingForPermission = true;
            remoteState("permission", "");
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                report("请允许课堂收件箱安装应用，返回后将继续更新。");
            } catch (Exception error) {
                waitingForPermission = false;
                userRequested = false;
                remoteState("failed", "INSTALL_PERMISSION_BLOCKED");
                report("学习机限制了安装权限，请联系设备管理员。");
            }
            return;
        }
        // Set on the UI thread before queuing, so a second continueInstall cannot start another
        // verification.
        busy = true;
        executor.execute(() -> {
            try {
                File output = readyFile();
                long size = prefs.getLong("update/size", 0);
                String sha = prefs.getString("update/sha", "");
                // The file is verified again from the saved values, since it may have changed
                // since the download.
                verify(output, sha, size, prefs.getInt("update/version", 0));
                onUi(() -> {
                    // The conditions are checked again because the user may have left the screen
                    // while verification ran.
                    busy = false;
                    if (!foreground || (!home && !manualRequest) || !userRequested) return;
                    if (!requestedKey.equals(key())) { userRequested = false; return; }
                    // On API 31+ a silent session commit is tried once per package hash and only
                    // without a saved confirmation intent. Trace: state ready with no attemptedSha
                    // commits; on failure the state becomes failed, continueInstall re-runs,
                    // attemptedSha now matches, and openInstaller is used.
                    if (Build.VERSION.SDK_INT >= 31 && !sha.equals(prefs.getString("update/attemptedSha", ""))
                            && UpdateResultReceiver.pendingAction == null) {
                        prefs.edit().putString("update/attemptedSha", sha)
                                .putString("update/state", "installing").apply();
                        busy = true;
                        executor.execute(() -> {
                            try {
                                commit(output, size);
                                onUi(() -> report("已发起安装，请按系统提示完成更新。"));
                            } catch (Exception error) {
                                prefs.edit().putString("update/state", "failed")
                                        .putString("update/error", String.valueOf(error.getMessage())).apply();
                            } finally {
                                busy = false;
                                onUi(this::continueInstall);
                            }
                        });
                    } else openInstaller(output);
                });
            } catch (Exception error) {
                busy = false;
                onUi(() -> {
                    userRequested = false; remoteState("failed", "VERIFY_FAILED");
                    Diagnostics.event(activity, "VERIFY_FAILED", error);
                    report("安装前校验失败：" + error.getMessage());
                });
            }
        });
    }

    /**
     * Prefers a saved confirmation intent; otherwise it views the APK through a content URI under
     * authority "<package>.files" with read permission granted, and the ClipData also carries that
     * URI.
     */
    private void openInstaller(File output) {
        try {
            Intent confirm = UpdateResultReceiver.pendingAction;
            Uri uri = new Uri.Builder().scheme("content")
                    .authority(activity.getPackageName() + ".files").appendPath("updates")
                    .appendPath(output.getName()).build();
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, FileTransfer.APK_MIME)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setClipData(ClipData.newRawUri("课堂收件箱更新", uri));
            remoteState("confirmation", "");
            // installerOpened is set before launch so setScreen can resolve the attempt on return;
            // pendingAction is cleared so a saved intent is used once.
            installerOpened = true;
            UpdateResultReceiver.pendingAction = null;
            activity.startActivity(confirm != null ? confirm : install);
            report("请在系统安装界面确认更新。");
        } catch (Exception error) {
            installerOpened = false;
            userRequested = false;
            remoteState("failed", "INSTALL_BLOCKED");
            Diagnostics.event(activity, "INSTALL_BLOCKED", error);
            report("系统未允许安装，请老师处理：" + error.getMessage());
        }
    }

    /**
     * Streams the APK as base.apk into a full-install session for this package and commits it with
     * a broadcast to UpdateResultReceiver; the session is abandoned if anything fails before
     * commit.
     */
    private void commit(File output, long expectedSize) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        params.setSize(expectedSize);
        remoteState("installing", "");
        // Asks the system to install without a confirmation prompt where it allows this.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        int sessionId = installer.createSession(params);
        boolean committed = false;
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (FileInputStream input = new FileInputStream(output);
                 OutputStream out = session.openWrite("base.apk", 0, expectedSize)) {
                byte[] buffer = new byte[65536]; int count;
                while ((count = input.read(buffer)) != -1) out.write(buffer, 0, count);
                session.fsync(out);
            }
            Intent callback = new Intent(activity, UpdateResultReceiver.class)
                    .setAction("cn.valtafen.verify.UPDATE_RESULT");
            // The session id serves as request code, so each session gets its own PendingIntent;
            // FLAG_MUTABLE lets the installer add its result extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            PendingIntent pending = PendingIntent.getBroadcast(activity, sessionId, callback, flags);
            session.commit(pending.getIntentSender());
            committed = true;
        } finally {
            if (!committed) installer.abandonSession(sessionId);
        }
    }

    /**
     * The parsed APK must be this package, carry exactly the offered version, and have the same
     * signer list as the installed app.
     */
    private void validateArchive(File output, int expectedVersion) throws Exception {
        PackageManager pm = activity.getPackageManager();
        // API 28+ reads signingInfo; older releases read the legacy signatures field.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(output.getAbsolutePath(), flags);
        PackageInfo current = pm.getPackageInfo(activity.getPackageName(), flags);
        if (archive == null || !activity.getPackageName().equals(archive.packageName))
            throw new Exception("安装包不是本应用");
        long archiveCode = Build.VERSION.SDK_INT >= 28 ? archive.getLongVersionCode()
                : archive.versionCode;
        // The archive must carry exactly the offered version, which must also be above this
        // build's.
        if (archiveCode != expectedVersion || archiveCode <= BuildConfigVersion.CODE)
            throw new Exception("安装包版本不匹配");
        android.content.pm.Signature[] newSignatures =
                Build.VERSION.SDK_INT >= 28
                ? archive.signingInfo == null ? null : archive.signingInfo.getApkContentsSigners()
                : archive.signatures;
        android.content.pm.Signature[] currentSignatures =
                Build.VERSION.SDK_INT >= 28
                ? current.signingInfo == null ? null : current.signingInfo.getApkContentsSigners()
                : current.signatures;
        // Missing or empty signer lists are rejected; Arrays.equals compares the lists in order.
        if (newSignatures == null || currentSignatures == null || newSignatures.length == 0
                || !Arrays.equals(newSignatures, currentSignatures))
            throw new Exception("安装包签名与已安装应用不同");
    }

    /**
     * Requires HTTP 200 and a Content-Length equal to the expected size; an unknown length (-1) is
     * rejected.
     */
    private FileTransfer.Result download(String address, String code, File output, long expectedSize)
            throws Exception {
        HttpURLConnection connection = connection(address, code);
        try {
            if (connection.getResponseCode() != 200
                    || connection.getContentLength() != expectedSize)
                throw new Exception("下载地址或大小不匹配");
            try (java.io.InputStream input = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(output)) {
                FileTransfer.Result result = FileTransfer.copy(input, out, expectedSize,
                        FileTransfer.APK_LIMIT, (written, total) -> {
                            // Runs on the worker for each progress step; throwing aborts the copy
                            // when the remote task is cancelled or the pairing changed.
                            if (remoteCancelled || (!requestedKey.isEmpty()
                                    && !requestedKey.equals(key())))
                                throw new IllegalStateException("更新任务已取消");
                            long now = SystemClock.elapsedRealtime();
                            if (!remoteId.isEmpty() && now - lastDownloadProgress > 1000L) {
                                lastDownloadProgress = now;
                                // Long arithmetic before the division; for example, 2621440 of
                                // 5242880 bytes gives 50.
                                prefs.edit().putInt("remote/progress",
                                        (int) (written * 100 / total)).apply();
                            }
                        });
                // Synced before returning, so the later rename publishes fully written data.
                out.getFD().sync();
                return result;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The body is capped both by the declared length and while reading, since Content-Length may
     * be -1. For example, with limit 4096 and 4000 bytes read, a further 1024-byte chunk gives
     * 5024 and throws.
     */
    private byte[] get(String address, String code, int limit) throws Exception {
        HttpURLConnection connection = connection(address, code);
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new Exception("服务返回 HTTP " + status);
            if (connection.getContentLength() > limit) throw new Exception("更新信息过大");
            try (java.io.InputStream input = connection.getInputStream();
                 java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024]; int count;
                while ((count = input.read(buffer)) != -1) {
                    if (out.size() + count > limit) throw new Exception("更新信息过大");
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Redirects are not followed, so the request carrying the pair code stays on the paired
     * address; connect times out after 7 s and each read after 30 s.
     */
    private HttpURLConnection connection(String address, String code) throws Exception {
        HttpURLConnection connection = LanConnection.open(address);
        connection.setConnectTimeout(7000); connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("X-Pair-Code", code);
        return connection;
    }

    /**
     * The "updates" directory matches the path segment of the content URI built in openInstaller.
     */
    private File readyFile() {
        return new File(new File(activity.getFilesDir(), "updates"), "classroom-inbox.apk");
    }

    /**
     * Clearing attemptedSha lets the next package get its own silent commit attempt.
     */
    private void clearObsolete() {
        prefs.edit().remove("update/sha").remove("update/name").remove("update/version")
                .remove("update/size").remove("update/state").remove("update/error")
                .remove("update/attemptedSha").apply();
        readyFile().delete();
    }

    /**
     * After executor.shutdown, work already queued still runs, but new tasks are refused; removing
     * the listener stops preference changes from reaching continueInstall.
     */
    void shutdown() {
        destroyed = true;
        if (dialog != null) dialog.dismiss();
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        executor.shutdown();
    }
}
