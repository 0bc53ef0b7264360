/*
 * Runs the student screen of a classroom file inbox. It polls a paired teacher server over HTTP on
 * one background thread and downloads each offered task. Each download is checked against its
 * SHA-256, saved to a picked folder or the public Downloads, and then acknowledged to the server.
 * The home, teacher-settings and APK-list screens are built in code by replacing the content view.
 * Each switch bumps a generation counter, so background work started for an older screen posts
 * nothing to the new one. Pairing data, history and per-task done records share one
 * SharedPreferences file, and every poll round reschedules the next on the main Handler.
 */
package cn.valtafen.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network, disk and JSON work runs on the worker thread, and its UI effects are posted back
 * through ui or uiAny. The volatile fields below are those that the worker reads or writes while
 * the main thread may also change them.
 */
public class MainActivity extends Activity {
    private static final int GREEN = 0xFF17675B;
    private static final int DARK = 0xFF223B35;
    /**
     * Poll delays used by successPollDelay: 2 s in the fast windows, 5 s normally, 10 s after ten
     * minutes with no foreground start and no task.
     */
    private static final long IDLE_POLL_MS = 10_000L;
    private static final long NORMAL_POLL_MS = 5_000L;
    private static final long FAST_POLL_MS = 2_000L;
    private static final long STARTUP_FAST_WINDOW_MS = 60_000L;
    private static final long RECENT_TASK_FAST_WINDOW_MS = 30_000L;
    private static final long LONG_IDLE_AFTER_MS = 10 * 60_000L;
    /**
     * Main-looper Handler that carries pollTimer and the network-change posts, so scheduling and
     * flag checks happen on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so polls, install staging, settings checks and pairing calls run one at a
     * time in submission order. A pairing request queued behind a long download waits for it to
     * finish.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds "taskId:attempt" keys whose receive failed in this process; polls skip them until the
     * server offers a new attempt number. It is synchronized because the worker adds keys while
     * renderBatch reads the set on the main thread.
     */
    private final Set<String> failedThisSession = Collections.synchronizedSet(new HashSet<>());
    /**
     * Rolling in-memory log that log() appends to and trims; the copy-diagnostics button includes
     * it in the clipboard text.
     */
    private final StringBuilder logText = new StringBuilder();
    private SharedPreferences prefs;

    private String deviceId;
    /**
     * The batch, history and failed-key text last drawn by renderBatch. showHome clears it so the
     * cards are drawn again into the new container.
     */
    private String cardFingerprint = "";
    private TextView headline;
    private TextView filename;
    private TextView symbol;
    private TextView connection;
    private TextView connectionBadge;
    private TextView teacherResult;
    private ProgressBar progress;
    private Button files;
    private Button reconnect;
    private LinearLayout batchCards;
    // Bumped on every screen change so results of stale background work are dropped.
    private volatile int generation;
    /**
     * True between onResume and onPause; schedule and beginPoll do nothing while it is false.
     */
    private volatile boolean active;
    private volatile boolean destroyed;
    /**
     * True on the settings and package pages, where home rendering, status updates and polling are
     * suppressed.
     */
    private volatile boolean teacherMode;
    /**
     * Set by the reconnect button for one poll round. It enables the internet-route recovery
     * branch and is cleared on the main thread when that round ends.
     */
    private volatile boolean manualReconnect;
    /**
     * Records a network change that arrived mid-poll, so the finished round schedules the next
     * poll at once instead of after its computed delay.
     */
    private volatile boolean networkWake;
    /**
     * Both timestamps use the elapsedRealtime clock and feed successPollDelay.
     */
    private volatile long foregroundStartedAt;
    private volatile long lastTaskAt;
    /**
     * Number of failed polls in a row. It is reset by a successful poll, a recovery, onResume,
     * reconnectNow and showHome.
     */
    private volatile int consecutiveFailures;
    private boolean needsHelp;
    private boolean preparingInstall;
    private boolean pairingBusy;
    /**
     * Allows one poll round at a time. It is set on the main thread before the job is submitted
     * and cleared on the main thread in the round's finally post.
     */
    private boolean polling;
    private boolean testingSettings;
    private boolean teacherOnline;
    /**
     * True only on the APK list; install() refuses to run otherwise, and Back returns from it to
     * the settings page.
     */
    private boolean packagePage;
    /**
     * Makes updater.connected run once per streak of successful polls; a failed poll clears it, so
     * the next success reports again.
     */
    private boolean updateConnected;
    private AppUpdater updater;
    private ControlAgent control;
    private NetworkWatcher networkWatcher;
    private Button saveSettings;
    private EditText settingAddress;
    private EditText settingCode;
    private EditText settingName;
    /**
     * One shared Runnable instance, so removeCallbacks can cancel whichever poll is pending.
     */
    private final Runnable pollTimer = this::beginPoll;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        OfflineSpeech.warmup(this);
        LanConnection.init(this);
        prefs = getSharedPreferences("verify", MODE_PRIVATE);
        updater = new AppUpdater(this, prefs);
        control = new ControlAgent(this, updater, "home");
        // The device id is generated once and written with commit(), so every poll,
        // acknowledgement and join request carries the same id across restarts.
        deviceId = prefs.getString("deviceId", "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", deviceId).commit();
        }
        log("课堂收件箱 v" + BuildConfigVersion.NAME + " 已启动。");
        showHome();
        // The watcher's callback is posted to the main handler before it reads the flags. During a
        // running poll it only sets networkWake; otherwise it asks for an immediate poll.
        networkWatcher = new NetworkWatcher(this, () -> handler.post(() -> {
            if (!active || teacherMode || destroyed) return;
            if (polling) networkWake = true;
            else schedule(0L);
        }));
    }

    /**
     * Rounds dp to pixels for the current density, e.g. dp(24) at density 2.0 gives 48 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Full-width, wrap-height parameters with a 12 dp top margin, used for views stacked in
     * vertical pages.
     */
    private LinearLayout.LayoutParams width() {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parameters.topMargin = dp(12); return parameters;
    }

    /**
     * Replaces the whole content view, optionally inside a ScrollView. Every screen builder calls
     * it, so views held in fields from the previous screen become detached once the fields are
     * reassigned.
     */
    private LinearLayout root(boolean scroll) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFFF4F7F3);
        layout.setPadding(dp(24), dp(24), dp(24), dp(24));
        layout.setOnApplyWindowInsetsListener((view, insets) -> {
            // Base padding of 24 dp is added to the current system-window insets on each side,
            // keeping content clear of the status and navigation bars.
            view.setPadding(dp(24) + insets.getSystemWindowInsetLeft(),
                    dp(24) + insets.getSystemWindowInsetTop(),
                    dp(24) + insets.getSystemWindowInsetRight(),
                    dp(24) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        if (scroll) {
            ScrollView scrollView = new ScrollView(this);
            scrollView.addView(layout);
            setContentView(scrollView);
        } else setContentView(layout);
        // Asks for insets right away so the listener pads the freshly attached layout.
        layout.requestApplyInsets();
        return layout;
    }

    private TextView text(LinearLayout parent, String value, int size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(size); view.setTextColor(DARK); view.setLineSpacing(dp(3), 1f);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        parent.addView(view, width()); return view;
    }

    private Button button(LinearLayout parent, String value, Runnable action) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(value);
        button.setTextSize(19); styleButton(button, false); button.setMinHeight(dp(56));
        button.setOnClickListener(view -> action.run()); parent.addView(button, width()); return button;
    }

    /**
     * Primary buttons get a green fill and white text; others get a white fill, green text and a
     * light border. Both use 14 dp rounded corners.
     */
    private void styleButton(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : GREEN);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(primary ? GREEN : Color.WHITE); shape.setCornerRadius(dp(14));
        shape.setStroke(dp(1), primary ? GREEN : 0xFFD5E1DA);
        button.setBackground(shape); button.setPadding(dp(18), dp(10), dp(18), dp(10));
    }

    /**
     * Wrap-content button with an 8 dp left gap, for the horizontal title and status rows.
     */
    private Button compact(LinearLayout parent, String value, Runnable action, boolean primary) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextSize(15);
        button.setMinWidth(0);
        button.setMinHeight(dp(48));
        styleButton(button, primary);
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parameters.leftMargin = dp(8);
        parent.addView(button, parameters);
        return button;
    }

    /**
     * Request code 303 is handled in onActivityResult; a second scan is ignored while a pairing is
     * in progress.
     */
    private void scan() {
        if (pairingBusy) return;
        startActivityForResult(new Intent(this, ScanActivity.class), 303);
    }

    /**
     * Rebuilds the student page and restarts polling for it.
     */
    private void showHome() {
        packagePage = false;
        teacherMode = false;
        if (control != null) control.screen("home");
        updater.setScreen(active, true);
        // The new generation drops results from work started on the previous screen. The pending
        // poll is cancelled, and the 60-second fast-poll window restarts.
        generation++; handler.removeCallbacks(pollTimer); foregroundStartedAt = SystemClock.elapsedRealtime();
        consecutiveFailures = 0;
        // Clearing the fingerprint forces renderBatch to draw the cards into the new batchCards
        // container.
        LinearLayout page = root(false); cardFingerprint = "";
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(titleRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView logo = new ImageView(this);
        logo.setImageResource(getApplicationInfo().icon);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("课堂收件箱 Logo");
        // Long-pressing the logo or the title opens the settings page without a gate.
        logo.setOnLongClickListener(view -> { showTeacher(); return true; });
        LinearLayout.LayoutParams logoParameters = new LinearLayout.LayoutParams(dp(42), dp(42));
        logoParameters.rightMargin = dp(10);
        titleRow.addView(logo, logoParameters);
        TextView title = new TextView(this);
        title.setText("课堂收件箱");
        title.setTextSize(24);
        title.setTextColor(DARK);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setContentDescription("课堂收件箱，长按进入老师设置");
        title.setOnLongClickListener(view -> { showTeacher(); return true; });
        titleRow.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The width is converted to dp; below 600 dp the action buttons move to a second,
        // right-aligned row. For example, 1080 px at density 2.625 is about 411 dp, which counts
        // as narrow.
        boolean narrowScreen = metrics.widthPixels / metrics.density < 600f;
        if (narrowScreen) {
            titleRow = new LinearLayout(this);
            titleRow.setGravity(Gravity.RIGHT);
            page.addView(titleRow, width());
        }
        compact(titleRow, "屏幕共享", () -> startActivity(new Intent(this, CastActivity.class)), false);
        compact(titleRow, "扫码连接", this::scan, true);
        // A manual update check with the stored address and code; its message is shown as a long
        // toast.
        compact(titleRow, "检查更新", () -> updater.check(prefs.getString("address", ""),
                prefs.getString("code", ""), true, message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show()), false);
        compact(titleRow, "老师工具", () -> TeacherGate.open(this, () -> Diagnostics.show(this)), false);
        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(statusRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        connectionBadge = new TextView(this);
        connectionBadge.setTextSize(16);
        connectionBadge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        statusRow.addView(connectionBadge, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        reconnect = compact(statusRow, "重新连接", this::reconnectNow, false);
        compact(statusRow, "连接诊断", () -> ConnectionDiagnostics.show(this,
                prefs.getString("address", ""), prefs.getString("trustedServer", "")), false);
        teacherOnline = false;
        // The badge starts amber and turns green only after a successful poll.
        showConnection(prefs.getString("address", "").isEmpty()
                ? "未设置连接 · 请老师帮助" : "正在连接老师…", 0xFF916000);
        // If a manual reconnect is still running when the page is rebuilt, the new button stays
        // disabled until that round ends.
        reconnect.setEnabled(!manualReconnect);
        // The default device name is a fixed label plus the first four characters of the device
        // id; the same default is used wherever a name is read.
        text(page, prefs.getString("deviceName", "平板 " + deviceId.substring(0, 4)), 14, false);
        LinearLayout center = new LinearLayout(this);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);
        ScrollView centerScroll = new ScrollView(this);
        centerScroll.setFillViewport(true);
        centerScroll.addView(center);
        // The centre area takes all height left over from the header and bottom button (weight 1)
        // and scrolls if its content is taller.
        page.addView(centerScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        symbol = new TextView(this); symbol.setTextSize(60); symbol.setGravity(Gravity.CENTER);
        symbol.setTextColor(GREEN); GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL); circle.setColor(0xFFE5EEE7); symbol.setBackground(circle);
        center.addView(symbol, new LinearLayout.LayoutParams(dp(116), dp(116)));
        headline = text(center, "正在连接，请稍等", 30, true); headline.setGravity(Gravity.CENTER);
        filename = text(center, "", 21, false); filename.setGravity(Gravity.CENTER); filename.setMaxLines(3);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); center.addView(progress, width()); progress.setVisibility(ProgressBar.GONE);
        connection = text(center, "", 15, false); connection.setGravity(Gravity.CENTER);
        batchCards = new LinearLayout(this); batchCards.setOrientation(LinearLayout.VERTICAL);
        center.addView(batchCards, width());
        files = button(page, "打开最新课堂文件", this::showFiles); files.setTextColor(GREEN);
        // The single "latest file" button is enabled only when latestHtml finds a record;
        // renderBatch hides it once a classroom batch exists.
        files.setEnabled(latestHtml() != null); renderBatch();
        // Without a stored address the page asks for a QR scan; otherwise renderConnected picks
        // the state from the stored data.
        if (prefs.getString("address", "").isEmpty()) {
            setState("↓", "扫码，加入老师的课堂", "点击右上角“扫码连接”", "无法扫码时可在老师设置中手动连接。");
        } else {
            renderConnected(false);
        }
        // schedule posts nothing while the activity is inactive, e.g. from onCreate, so the first
        // poll then comes from onResume.
        schedule(0L);
    }

    /**
     * Prefixes the internet-fallback label when the stored address is an internet relay per
     * RelayEndpoint.internet. Text that already contains the label, such as joinQr's, is not
     * prefixed twice.
     */
    private void showConnection(String status, int color) {
        if (teacherMode || connectionBadge == null) return;
        String label = RelayEndpoint.internet(prefs.getString("address", ""))
                && !status.contains("互联网备用") ? "互联网备用 · " + status : status;
        connectionBadge.setText(label); connectionBadge.setTextColor(color);
    }

    /**
     * Without a stored address, reconnect falls back to scanning.
     */
    private void reconnectNow() {
        if (teacherMode || destroyed || pairingBusy) return;
        if (prefs.getString("address", "").isEmpty()) {
            scan();
            return;
        }
        // Marks this round as manual, resets back-off and the fast window, and cancels the timer.
        // A poll starts at once unless one is already running; that round's finally then restores
        // the button.
        manualReconnect = true;
        reconnect.setEnabled(false);
        reconnect.setText("连接中…");
        teacherOnline = false;
        showConnection("正在连接老师…", 0xFF916000);
        consecutiveFailures = 0;
        foregroundStartedAt = SystemClock.elapsedRealtime();
        handler.removeCallbacks(pollTimer);
        renderConnected(false);
        if (!polling) beginPoll();
    }

    /**
     * Besides the four texts, it refreshes the latest-file button and batch cards, so every state
     * change also redraws cards whose data changed.
     */
    private void setState(String icon, String main, String detail, String status) {
        if (teacherMode || headline == null) return;
        symbol.setText(icon); headline.setText(main); filename.setText(detail); connection.setText(status);
        files.setEnabled(latestHtml() != null); renderBatch();
    }

    /**
     * Precedence: no address, then needsHelp, then a stored classroom batch, then the newest
     * history record, then an empty state. For example, an online batch with 3 items shows a check
     * mark and a count of 3.
     */
    private void renderConnected(boolean online) {
        if (teacherMode) return;
        if (prefs.getString("address", "").isEmpty()) {
            setState("?", "请老师帮忙设置", "设置一次后，就能自动收文件。", "");
        } else if (needsHelp) {
            setState("!", "请老师帮忙", "文件暂时没有保存好。", "老师处理后会继续接收。");
        } else if (prefs.contains("classroomBatch")) {
            int count = ClassroomBatch.items(prefs).length();
            setState(count > 0 ? "✓" : "↓", count > 0 ? "本轮课堂内容 · " + count + " 项" : "等老师发内容",
                    "", online ? (count > 0 ? "点击下面的内容开始学习" : "已连接，老师发送后会自动收到。")
                    : "正在连接老师的电脑…");
        } else {
            JSONArray records = history();
            if (records.length() > 0) {
                // receive prepends new records, so index 0 is the newest file.
                JSONObject latest = records.optJSONObject(0);
                String name = latest.optString("originalName", latest.optString("name"));
                setState("✓", "文件已收好", name, online
                        ? (isApk(latest) ? "安装包已保存，请老师处理" : "已连接，等老师发新文件") : "正在连接老师的电脑…");
            } else setState(online ? "↓" : "…", online ? "等老师发文件" : "正在连接，请稍等",
                    online ? "收到文件后会自动保存。" : "请保持课堂 Wi-Fi 连接。", "");
        }
    }

    /**
     * Cancels any pending poll first, so at most one is ever queued. It posts only when active,
     * not on a teacher page, not destroyed and with an address set.
     */
    private void schedule(long delay) {
        handler.removeCallbacks(pollTimer);
        if (active && !teacherMode && !destroyed && !prefs.getString("address", "").isEmpty())
            handler.postDelayed(pollTimer, delay);
    }

    /**
     * Skipped while paused, on a teacher page, already polling, destroyed or pairing; all of these
     * are rechecked on the worker through the captured generation.
     */
    private void beginPoll() {
        if (!active || teacherMode || polling || destroyed || pairingBusy) return;
        String address = prefs.getString("address", ""), code = prefs.getString("code", "");
        String name = prefs.getString("deviceName", "平板 " + deviceId.substring(0, 4));
        if (address.isEmpty()) return;
        // Every step after a network call compares against this value and stops once the screen
        // has changed.
        int currentGeneration = generation;
        polling = true;
        worker.execute(() -> {
            long delay = NORMAL_POLL_MS;
            try {
                // On a manual reconnect over an internet address, AutoRoutes.recover is tried
                // first. If it returns true, this round skips its own poll and the next runs
                // immediately.
                if (manualReconnect && RelayEndpoint.internet(address)
                        && AutoRoutes.recover(prefs, true,
                        () -> active && !teacherMode && !destroyed && generation == currentGeneration,
                        () -> {})) {
                    delay = 0L;
                } else {
                    JSONObject status = poll(address, code, name);
                    // A screen change during the poll returns here; the finally block still runs
                    // and schedules with zero delay because the generation differs.
                    if (currentGeneration != generation) return;
                    RecoveryClient.remember(prefs, address, code, status, deviceId,
                            () -> active && !teacherMode && !destroyed && generation == currentGeneration);
                    if (currentGeneration != generation) return;
                    ClassroomBatch.accept(prefs, status);
                    // Tells the updater about the server once per success streak; the flag is
                    // cleared in the failure path.
                    if (!updateConnected) { updateConnected = true; updater.connected(address, code); }
                    // getJSONArray throws if the reply has no tasks array, which sends the round
                    // to the failure path. Success clears the back-off counter.
                    JSONArray tasks = status.getJSONArray("tasks"); consecutiveFailures = 0;
                    // Any offered task keeps polling at 2 s for the next 30 s.
                    if (tasks.length() > 0) lastTaskAt = SystemClock.elapsedRealtime();
                    ui(currentGeneration, () -> {
                        teacherOnline = true;
                        showConnection("● 已连接 · " + prefs.getString("classroomName", "老师"), GREEN);
                        renderConnected(true);
                    });
                    // The loop stops if the screen changes or the activity pauses mid-list; the
                    // remaining tasks are offered again on a later poll.
                    for (int index = 0; index < tasks.length() && active && !teacherMode
                            && currentGeneration == generation; index++) {
                        JSONObject task = tasks.getJSONObject(index);
                        // Keying on id plus attempt means a task that failed this session is
                        // retried once the server raises its attempt number.
                        String taskId = task.getString("id"), key = taskId + ":" + task.getInt("attempt");
                        String doneText = prefs.getString("done/" + taskId, "");
                        // A stored done record means the file was already saved, so only the
                        // acknowledgement is resent, e.g. after an earlier ack failed. An
                        // exception here sends the round to the failure path.
                        if (!doneText.isEmpty()) acknowledge(address, code, task, new JSONObject(doneText), null);
                        else if (!failedThisSession.contains(key)) receive(address, code, task, currentGeneration, key);
                    }
                    // A silent update check (no message callback) runs after the tasks, unless the
                    // screen changed.
                    if (active && !teacherMode && currentGeneration == generation)
                        updater.check(address, code, false, null);
                    delay = successPollDelay(SystemClock.elapsedRealtime());
                }
            } catch (Exception exception) {
                // Failures after a screen change or pause are ignored and do not count toward
                // back-off.
                if (currentGeneration == generation && active && !teacherMode && !destroyed) {
                    updateConnected = false;
                    consecutiveFailures++;
                    // RecoveryClient.recover is asked to restore the connection; its progress
                    // callback shows the searching state. On true, back-off and the fast window
                    // are reset and the next poll runs immediately.
                    if (RecoveryClient.recover(this, prefs, manualReconnect,
                            () -> active && !teacherMode && !destroyed && generation == currentGeneration,
                            () -> ui(currentGeneration, () -> {
                                teacherOnline = false;
                                showConnection("● 正在寻找原老师…", 0xFF916000);
                                connection.setText("正在核验已配对老师的连接信息…");
                            }))) {
                        consecutiveFailures = 0;
                        foregroundStartedAt = SystemClock.elapsedRealtime();
                        delay = 0L;
                        ui(currentGeneration, () -> {
                            showConnection("● 已找到原老师，正在连接…", 0xFF916000);
                            log("已核验原老师身份，连接地址已自动恢复。");
                        });
                        // The return still passes through finally, which schedules the zero delay
                        // set above.
                        return;
                    }
                    // The counter was already incremented, so the first failure waits 5 s, the
                    // second 10 s, and so on.
                    delay = failurePollDelay();
                    ui(currentGeneration, () -> {
                        teacherOnline = false;
                        // A PairingException (HTTP 401 or a changed server id) asks for a rescan
                        // instead of showing the auto-retry message.
                        boolean pairing = exception instanceof PairingException;
                        showConnection(pairing ? "● 配对失败 · 请老师帮助"
                                : "● 未连接 · 自动重试中", 0xFFB23B32);
                        progress.setVisibility(ProgressBar.GONE);
                        if (pairing) setState("!", "连接需要老师帮助",
                                "可重新扫码确认老师的课堂。", "原连接信息和已收文件仍保留。");
                        else { renderConnected(false); connection.setText(RecoveryClient.eligible(prefs)
                                ? "正在等待原老师上线；也可点击重新连接或扫码。已收内容可以继续打开。"
                                : "老师端暂时未连接，将自动重试；也可以点击“重新连接”。"); }
                        log("连接：" + error(exception));
                    });
                }
            } finally {
                // Runs for every exit, including the early returns. The delay is copied into a
                // final local so the posted lambda can use it.
                long nextDelay = delay;
                uiAny(() -> {
                    polling = false;
                    if (manualReconnect) {
                        manualReconnect = false;
                        if (!teacherMode && reconnect != null) {
                            reconnect.setEnabled(true);
                            reconnect.setText("重新连接");
                        }
                    }
                    // Clears the keep-screen-on flag that receive sets during a transfer.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // A network wake or a changed generation polls again at once; otherwise the
                    // computed delay is used. schedule still refuses if the activity is now
                    // inactive.
                    long scheduled = networkWake || currentGeneration != generation ? 0L : nextDelay;
                    networkWake = false;
                    schedule(scheduled);
                });
            }
        });
    }

    // Polls fast right after coming to the foreground or after a recent task, slowly after a long idle period.
    private long successPollDelay(long now) {
        if (now - foregroundStartedAt < STARTUP_FAST_WINDOW_MS) return FAST_POLL_MS;
        if (lastTaskAt > 0 && now - lastTaskAt < RECENT_TASK_FAST_WINDOW_MS) return FAST_POLL_MS;
        long lastActivity = Math.max(lastTaskAt, foregroundStartedAt);
        return now - lastActivity >= LONG_IDLE_AFTER_MS ? IDLE_POLL_MS : NORMAL_POLL_MS;
    }

    /**
     * Back-off by the failure count: 1 or fewer gives 5 s, 2 gives 10 s, 3 gives 20 s, and 4 or
     * more gives 30 s.
     */
    private long failurePollDelay() {
        if (consecutiveFailures <= 1) return NORMAL_POLL_MS;
        if (consecutiveFailures == 2) return 10_000L;
        if (consecutiveFailures == 3) return 20_000L;
        return 30_000L;
    }

    /**
     * The short forms check the server identity and take the auto-route flag from prefs, which
     * defaults to true.
     */
    private JSONObject poll(String address, String code, String name) throws Exception {
        return poll(address, code, name, true);
    }

    private JSONObject poll(String address, String code, String name, boolean checkIdentity) throws Exception {
        return poll(address, code, name, checkIdentity, prefs.getBoolean("autoRouteRequested", true));
    }

    /**
     * Sends the device description, accepted file kinds, per-kind size limits and batch protocol
     * 1, and returns the parsed status object.
     */
    private JSONObject poll(String address, String code, String name, boolean checkIdentity,
                            boolean autoRoutes) throws Exception {
        JSONObject body = new JSONObject();
        body.put("device", deviceId); body.put("name", name); body.put("auto_routes", autoRoutes);
        body.put("model", Build.MANUFACTURER + " " + Build.MODEL); body.put("android", Build.VERSION.RELEASE);
        body.put("sdk", Build.VERSION.SDK_INT);
        body.put("file_types", new JSONArray().put("html").put("apk").put("url").put("document")
                .put("image").put("video").put("audio"));
        body.put("file_limits", new JSONObject()
                .put("document", ExternalFileTypes.limit("file.pptx"))
                .put("image", ExternalFileTypes.limit("file.png"))
                .put("video", ExternalFileTypes.limit("file.mp4"))
                .put("audio", ExternalFileTypes.limit("file.mp3")));
        body.put("batch_protocol", 1);
        // The reply is capped at 512 KiB and decoded as UTF-8; progress generation 0 turns off
        // progress updates.
        JSONObject status = new JSONObject(new String(request(address + "/api/poll", code,
                body.toString().getBytes(StandardCharsets.UTF_8), 512 * 1024, 0), StandardCharsets.UTF_8));
        // Rejects replies whose service field is not the classroom inbox service.
        if (!"classroom-inbox".equals(status.optString("service"))) throw new Exception("请运行新版课堂收件箱电脑服务。");
        String trusted = prefs.getString("trustedServer", "");
        // The identity check runs only when a server id is pinned and the polled address and code
        // match the stored ones. Polls for a new address during settings or pairing are not
        // compared here.
        if (checkIdentity && !trusted.isEmpty() && address.equals(prefs.getString("address", ""))
                && code.equals(prefs.getString("code", "")) && !trusted.equals(status.optString("server_id")))
            throw new PairingException("老师身份已改变，请重新扫码确认。");
        return status;
    }

    /**
     * Downloads one task into a cache temp file, verifies it, saves it, records it and
     * acknowledges it. Every failure is recorded and reported to the server instead of being
     * thrown.
     */
    private void receive(String address, String code, JSONObject task, int taskGeneration, String key)
            throws Exception {
        String name = task.getString("name");
        // Shows the receiving state and keeps the screen on for the transfer; the finally block
        // undoes both.
        ui(taskGeneration, () -> { needsHelp = false; setState("↓", "正在接收，请稍等", name, "文件会自动保存");
            progress.setProgress(0); progress.setVisibility(ProgressBar.VISIBLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); });
        File file = null;
        try {
            long expected = task.getLong("size"), limit = FileTransfer.limit(name);
            // The declared size must be positive and within FileTransfer.limit for the file's
            // kind.
            if (expected <= 0 || expected > limit) throw new Exception("文档最大 500 MB，音视频最大 1 GB，图片及 HTML 最大 100 MB，APK 最大 200 MB，网址文件最大 64 KB；文件不能为空。");
            // Requires the file size plus 32 MiB free in the cache, e.g. 132 MiB for a 100 MiB
            // file. A reported 0 skips the check.
            long usableBytes = getCacheDir().getUsableSpace();
            if (usableBytes > 0 && usableBytes < expected + 32L * 1024L * 1024L)
                throw new Exception("平板缓存空间不足，请老师清理存储后重试。大文件保存期间建议预留文件大小两倍的空间。");
            // The temp file is deleted in finally whether or not the save succeeded.
            file = File.createTempFile("receive-", ".part", getCacheDir());
            String url = address + "/api/download?task=" + Uri.encode(task.getString("id"))
                    + "&device=" + Uri.encode(deviceId);
            // Ranged or sliced resume is turned off for APK files.
            FileTransfer.Result result = download(url, code, file, expected, limit, taskGeneration,
                    !"apk".equals(FileTransfer.kind(name)));
            // The hash computed while streaming must match the task's sha256, ignoring case.
            if (!result.sha256.equalsIgnoreCase(task.getString("sha256")))
                throw new Exception("文件完整性校验失败。");
            // save copies the temp file to its final place under a timestamped unique name and
            // returns the name, path label and URI.
            JSONObject record = save(file, uniqueName(name));
            record.put("taskId", task.getString("id")); record.put("originalName", name);
            record.put("size", result.size); record.put("sha256", result.sha256);
            record.put("type", FileTransfer.kind(name));
            record.put("received", System.currentTimeMillis());
            record.put("serverId", prefs.getString("trustedServer", ""));
            // History is kept newest first and capped at 100 entries: the new record plus up to 99
            // older ones.
            JSONArray oldHistory = history();
            JSONArray newHistory = new JSONArray(); newHistory.put(record);
            for (int index = 0; index < oldHistory.length() && index < 99; index++)
                newHistory.put(oldHistory.getJSONObject(index));
            // The done record and the new history are committed together and synchronously; a
            // failed commit takes the failure path.
            if (!prefs.edit().putString("done/" + task.getString("id"), record.toString())
                    .putString("history", newHistory.toString()).commit()) {
                throw new Exception("系统未保存领取记录。");
            }
            ui(taskGeneration, () -> { needsHelp = false; progress.setVisibility(ProgressBar.GONE);
                renderConnected(true); log("已保存：" + name); });
            // An ack failure does not fail the receive. Because the done record exists, the next
            // poll resends the ack.
            try { acknowledge(address, code, task, record, null); }
            catch (Exception ackException) {
                ui(taskGeneration, () -> log("文件已保存，稍后补发回执："
                        + error(ackException)));
            }
        } catch (Exception exception) {
            // Marks this attempt as failed for the session, stores the error per task id, flags
            // needsHelp and sends a failure ack, ignoring errors from that ack.
            failedThisSession.add(key);
            prefs.edit().putString("receiveError/" + task.getString("id"),
                    error(exception)).apply();
            ui(taskGeneration, () -> {
                needsHelp = true; progress.setVisibility(ProgressBar.GONE); renderConnected(true);
                log("接收失败：" + name + " / " + error(exception));
            });
            try { acknowledge(address, code, task, null, error(exception)); }
            catch (Exception ignored) { }
        } finally {
            if (file != null) file.delete();
            ui(taskGeneration, () -> { progress.setVisibility(ProgressBar.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); });
        }
    }

    /**
     * Reports "saved" with the stored name, path, size and hash, or "failed" with the error text;
     * the reply is capped at 32 KiB and otherwise unused.
     */
    private void acknowledge(String address, String code, JSONObject task, JSONObject saved, String error)
            throws Exception {
        JSONObject body = new JSONObject();
        body.put("device", deviceId); body.put("task", task.getString("id"));
        body.put("attempt", task.getInt("attempt")); body.put("status", error == null ? "saved" : "failed");
        if (error != null) body.put("error", error); else {
            body.put("name", saved.getString("name")); body.put("path", saved.getString("path"));
            body.put("size", saved.getLong("size")); body.put("sha256", saved.getString("sha256"));
        }
        request(address + "/api/ack", code, body.toString().getBytes(StandardCharsets.UTF_8), 32 * 1024, 0);
    }

    /**
     * Picks the target in this order: a teacher-picked document tree, MediaStore Downloads on API
     * 29+, or a direct file in public Downloads on older systems, which needs the storage
     * permission.
     */
    private JSONObject save(File source, String name) throws Exception {
        Uri uri; String label, treeText = prefs.getString("treeUri", "");
        String mime = FileTransfer.mime(name);
        if (!treeText.isEmpty()) {
            Uri tree = Uri.parse(treeText);
            // Resolves the document URI of the picked tree's root so a child document can be
            // created in it.
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            uri = DocumentsContract.createDocument(getContentResolver(), parent, mime, name);
            if (uri == null) throw new Exception("无法在指定文件夹创建文件。");
            try {
                write(uri, source, FileTransfer.limit(name));
            } catch (Exception exception) {
                // A partly written document is deleted before the error is rethrown; errors from
                // the delete are ignored.
                try { DocumentsContract.deleteDocument(getContentResolver(), uri); }
                catch (Exception ignored) { }
                throw exception;
            }
            label = "老师指定的文件夹/" + name;
        } else if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues(); values.put(MediaStore.Downloads.DISPLAY_NAME, name);
            values.put(MediaStore.Downloads.MIME_TYPE, mime);
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/局域网接收/");
            // IS_PENDING 1 hides the entry while it is written; it is cleared afterwards, and an
            // update touching no rows counts as failure.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new Exception("无法创建下载文件。");
            try {
                write(uri, source, FileTransfer.limit(name));
                ContentValues finish = new ContentValues(); finish.put(MediaStore.Downloads.IS_PENDING, 0);
                if (getContentResolver().update(uri, finish, null, null) < 1) {
                    throw new Exception("系统未确认保存完成。");
                }
            } catch (Exception exception) {
                try { getContentResolver().delete(uri, null, null); }
                catch (Exception ignored) { }
                throw exception;
            }
            label = "Download/局域网接收/" + name;
        } else {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new Exception("请老师授予存储权限或选择接收文件夹。");
            }
            File directory = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "局域网接收");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception("无法创建接收文件夹。");
            File target = new File(directory, name);
            try (InputStream input = new FileInputStream(source);
                 FileOutputStream output = new FileOutputStream(target)) {
                FileTransfer.copy(input, output, source.length(), FileTransfer.limit(name), null);
                // sync() flushes the copy to storage before the record is returned.
                output.getFD().sync();
            } catch (Exception exception) { target.delete(); throw exception; }
            // The direct-file route records a content URI under the app's own files authority,
            // because openExternal only accepts content URIs.
            uri = new Uri.Builder().scheme("content").authority(getPackageName() + ".files")
                    .appendPath("downloads").appendPath(name).build();
            label = target.getAbsolutePath();
        }
        JSONObject record = new JSONObject(); record.put("name", name); record.put("path", label);
        record.put("uri", uri.toString()); return record;
    }

    /**
     * Opens the target in "w" mode. A null stream from the resolver becomes an error, and the copy
     * is capped at the kind's limit.
     */
    private void write(Uri uri, File source, long limit) throws Exception {
        try (InputStream input = new FileInputStream(source);
             OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
            if (output == null) throw new Exception("无法写入所选位置。");
            FileTransfer.copy(input, output, source.length(), limit, null);
        }
    }

    /**
     * Replaces path separators, reserved characters and control characters with underscores. Only
     * the last 100 characters are kept so the extension survives, and a timestamp is inserted
     * before the extension.
     */
    private String uniqueName(String name) {
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (safe.length() > 100) safe = safe.substring(safe.length() - 100);
        int dot = safe.lastIndexOf('.');
        String base = dot > 0 ? safe.substring(0, dot) : safe;
        // With no dot, or only a leading dot, the whole name is the base and ".html" is appended,
        // e.g. ".notes" becomes ".notes-<timestamp>.html".
        String extension = dot > 0 ? safe.substring(dot) : ".html";
        return base + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date()) + extension;
    }

    /**
     * Unreadable history JSON yields an empty list instead of an error.
     */
    private JSONArray history() {
        try { return new JSONArray(prefs.getString("history", "[]")); }
        catch (Exception exception) { return new JSONArray(); }
    }

    /**
     * Uses the stored type when present and otherwise the ".apk" name suffix; a null record is
     * never an APK.
     */
    private boolean isApk(JSONObject record) {
        return record != null && "apk".equals(record.optString("type",
                record.optString("name").toLowerCase(Locale.ROOT).endsWith(".apk") ? "apk" : "html"));
    }

    /**
     * Draws one card per classroom batch item. The fingerprint skips the rebuild when batch,
     * history and failed keys are unchanged, which matters because setState calls this on every
     * state change.
     */
    private void renderBatch() {
        if (teacherMode || batchCards == null) return;
        String currentFingerprint = prefs.getString("classroomBatch", "") + prefs.getString("history", "")
                + failedThisSession.toString();
        if (currentFingerprint.equals(cardFingerprint)) return;
        cardFingerprint = currentFingerprint;
        batchCards.removeAllViews();
        boolean hasBatch = prefs.contains("classroomBatch");
        // In batch mode the cards replace the single latest-file button.
        files.setVisibility(hasBatch ? Button.GONE : Button.VISIBLE);
        if (!hasBatch) return;
        // Shrinks the symbol to 52 dp and the headline text to make room for the card list.
        symbol.setTextSize(28);
        symbol.getLayoutParams().height = symbol.getLayoutParams().width = dp(52);
        headline.setTextSize(24);
        JSONArray items = ClassroomBatch.items(prefs);
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            JSONObject record = ClassroomBatch.record(prefs, item.optString("id"));
            // Status precedence: a saved record (APK, external type or viewer), then an ended
            // item, then a failure reported by the server or seen this session, and otherwise
            // still receiving.
            String status = record != null ? (isApk(record) ? "已保存，请老师安装"
                    : ExternalFileTypes.external(record.optString("name")) ? "已保存 · 选择应用打开" : "打开学习")
                    : item.optInt("active", 1) == 0 ? "发送已结束"
                    : "failed".equals(item.optString("status"))
                    || failedThisSession.contains(item.optString("id") + ":" + item.optInt("attempt"))
                    ? "接收失败，请老师重试" : "接收中…";
            Button card = button(batchCards, item.optString("name") + "\n" + status, () -> open(record));
            // Only saved, non-APK records can be opened from a card.
            card.setEnabled(record != null && !isApk(record));
            card.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            card.setTextColor(GREEN);
        }
    }

    /**
     * In batch mode, returns the first batch item with a saved record, which may be an APK.
     * Otherwise it returns the newest non-APK history record, or null.
     */
    private JSONObject latestHtml() {
        if (prefs.contains("classroomBatch")) {
            JSONArray items = ClassroomBatch.items(prefs);
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                JSONObject record = ClassroomBatch.record(prefs, item.optString("id"));
                if (record != null) return record;
            }
            return null;
        }
        JSONArray history = history();
        for (int index = 0; index < history.length(); index++) {
            JSONObject record = history.optJSONObject(index);
            if (record != null && !isApk(record)) return record;
        }
        return null;
    }

    private void showFiles() { JSONObject latest = latestHtml(); if (latest != null) open(latest); }

    /**
     * APK records never open here. Types that ExternalFileTypes marks as external go to an app
     * chooser, and all others go to the in-app viewer.
     */
    private void open(JSONObject latest) {
        if (latest == null || isApk(latest)) return;
        if (ExternalFileTypes.external(latest.optString("name"))) {
            openExternal(latest);
            return;
        }
        try {
            Intent viewer = new Intent(this, HtmlViewerActivity.class);
            viewer.putExtra("uri", latest.getString("uri"));
            viewer.putExtra("kind", latest.optString("type", "html"));
            viewer.putExtra("size", latest.optLong("size", -1));
            viewer.putExtra("title", latest.optString("originalName", latest.optString("name", "课堂文件")));
            // The viewer scope is the server id stored with the record, falling back to the
            // currently pinned server id.
            viewer.putExtra("classroomScope", latest.optString("serverId",
                    prefs.getString("trustedServer", "")));
            startActivity(viewer);
        } catch (Exception exception) {
            log("课堂阅读器：" + error(exception));
            new AlertDialog.Builder(this).setTitle("文件已保存").setMessage("课堂阅读器暂时不能打开这个文件。请老师到文件管理器的 Download/局域网接收 文件夹检查。")
                    .setPositiveButton("打开下载列表", (dialog, id) -> openDownloads())
                    .setNegativeButton("返回", null).show();
        }
    }

    /**
     * Falls back to a dialog when no activity handles the system downloads view.
     */
    private void openDownloads() {
        try {
            startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
        } catch (Exception exception) {
            new AlertDialog.Builder(this)
                    .setMessage("请手动打开平板文件管理器，查看 Download/局域网接收 文件夹。")
                    .setPositiveButton("知道了", null).show();
        }
    }

    /**
     * Only content URIs are handed to other apps. Read access is granted through both the flag and
     * the ClipData, and the chooser raises ActivityNotFoundException when no app can open the
     * type.
     */
    private void openExternal(JSONObject latest) {
        try {
            Uri uri = Uri.parse(latest.getString("uri"));
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                throw new Exception("接收文件地址不可用，请老师重新发送。");
            }
            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, FileTransfer.mime(latest.getString("name")));
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            view.setClipData(ClipData.newUri(getContentResolver(),
                    latest.optString("originalName", latest.optString("name")), uri));
            startActivity(Intent.createChooser(view, "选择应用打开"));
        } catch (ActivityNotFoundException exception) {
            new AlertDialog.Builder(this).setTitle("文件已保存")
                    .setMessage("平板没有可用的打开应用。请老师安装或启用 WPS、图片查看器或音视频播放器后，再点击此文件。")
                    .setPositiveButton("知道了", null).show();
        } catch (Exception exception) {
            new AlertDialog.Builder(this).setTitle("文件已保存，暂时无法打开")
                    .setMessage("可能是读取权限、学校设备策略或打开应用受限。" + error(exception))
                    .setPositiveButton("知道了", null).show();
        }
    }

    /**
     * Adds a bold label above a single-line input of the given type, prefilled with the value.
     */
    private EditText field(LinearLayout parent, String label, String value, int inputType) {
        text(parent, label, 15, true); EditText input = new EditText(this);
        input.setSingleLine(true); input.setInputType(inputType); input.setText(value);
        parent.addView(input, width()); return input;
    }

    /**
     * Entering settings bumps the generation, cancels polling and clears keep-screen-on, so
     * nothing from the home page updates these views.
     */
    private void showTeacher() {
        packagePage = false;
        teacherMode = true;
        if (control != null) control.screen("settings");
        updater.setScreen(active, false);
        generation++; handler.removeCallbacks(pollTimer); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout page = root(true);
        text(page, "老师设置", 27, true);
        button(page, "设备管控能力检测（只读）", () -> DeviceControlDiagnostics.show(this));
        button(page, "完成设置，返回学生页", this::showHome);
        button(page, "扫码连接老师", this::scan);
        text(page, "首次设置后，学生只需打开 App。配对码会保留，重启电脑服务不需要重新绑定。", 15, false);
        settingName = field(page, "平板名称（例如 01号平板）", prefs.getString("deviceName", "平板 " + deviceId.substring(0, 4)), InputType.TYPE_CLASS_TEXT);
        settingAddress = field(page, "电脑 IP 或服务地址", ServiceAddress.display(prefs.getString("address", "")), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        settingAddress.setHint("例如 192.168.1.100");
        text(page, "只填 IP 即可，默认连接 8080；其他端口请填 IP:端口，完整网址按原地址连接。", 14, false);
        String savedCode = prefs.getString("code", "");
        // Only a 6-digit manual code is shown; a longer credential stored by QR pairing is left
        // out of the field, and the note below appears instead.
        settingCode = field(page, "6 位配对码（手动连接备用）", savedCode.length() == 6 ? savedCode : "", InputType.TYPE_CLASS_NUMBER);
        if (savedCode.length() > 6) text(page, "已扫码连接；更换老师可再次扫码，或填写新的地址和 6 位配对码。", 14, false);
        // The save button stays disabled if a verification started earlier is still running.
        saveSettings = button(page, "验证连接并保存设置", this::validateSettings); saveSettings.setEnabled(!testingSettings);
        button(page, "选择接收文件夹（可选）", () -> {
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Opens the tree picker with read, write, persistable and prefix grants; the result
            // comes back under request 201.
            picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            try { startActivityForResult(picker, 201); }
            catch (Exception exception) { teacherResult.setText("系统没有文件夹选择器：" + error(exception)); }
        });
        // Removing treeUri sends later saves back to the Downloads route in save().
        button(page, "恢复公共下载文件夹", () -> { prefs.edit().remove("treeUri").commit(); teacherResult.setText("接收位置已恢复为 Download/局域网接收/。"); });
        // The runtime storage permission is requested only on API 28 and lower and only when
        // missing; the result arrives under request 202.
        button(page, "检查旧版安卓存储权限", () -> {
            if (Build.VERSION.SDK_INT <= 28 && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 202);
            } else teacherResult.setText("当前保存方式无需额外申请旧版存储权限。");
        });
        teacherResult = text(page, "接收位置：" + (prefs.getString("treeUri", "").isEmpty()
                ? "Download/局域网接收/" : "老师指定的文件夹"), 15, false); teacherResult.setTextIsSelectable(true);
        text(page, deviceInfo() + "\n设备标识：" + deviceId, 14, false);
        // Copies device info, device id, service address and the rolling log as plain text.
        button(page, "复制诊断信息", () -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("课堂收件箱诊断",
                    deviceInfo() + "\n设备标识：" + deviceId + "\n服务地址：" + prefs.getString("address", "")
                    + "\n" + logText));
            teacherResult.setText("诊断信息已复制。");
        });
        button(page, "打开系统下载列表", this::openDownloads);
        button(page, "管理收到的安装包（老师使用）", this::showPackages);
        text(page, "应用更新 · " + BuildConfigVersion.NAME, 19, true);
        TextView updateStatus = text(page, updater.status(), 15, false);
        button(page, "立即检查应用更新", () -> {
            String address = prefs.getString("address", ""), code = prefs.getString("code", "");
            if (address.isEmpty() || code.isEmpty()) { updateStatus.setText("请先保存电脑服务地址与配对码。"); return; }
            updateStatus.setText("正在检查更新…");
            // Update callbacks write to the status view only while the settings page is still
            // shown.
            updater.check(address, code, true, status -> {
                if (teacherMode && !packagePage) updateStatus.setText(status);
            });
        });
        button(page, "立即更新 / 继续安装", () -> {
            updateStatus.setText("正在校验更新包…");
            updater.installWithTeacher(status -> {
                if (teacherMode && !packagePage) updateStatus.setText(status);
            });
        });
        text(page, "长按学生页标题可进入这里。老师设置入口用于避免误操作，不是权限锁。", 13, false);
    }

    /**
     * Lists APK records from history, newest first, each with size, receive time and an install
     * button; entering it bumps the generation and stops polling.
     */
    private void showPackages() {
        teacherMode = true;
        if (control != null) control.screen("settings");
        updater.setScreen(active, false);
        packagePage = true;
        generation++;
        handler.removeCallbacks(pollTimer);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout page = root(true);
        text(page, "收到的安装包", 27, true);
        button(page, "返回老师设置", this::showTeacher);
        text(page, "安装包已保存在本地。点击后由系统确认安装；学习机的安装限制仍然有效。", 16, false);
        teacherResult = text(page, "请选择要安装的 APK。", 15, false);
        JSONArray records = history();
        int apkCount = 0;
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.optJSONObject(index);
            if (!isApk(record)) continue;
            apkCount++;
            text(page, record.optString("originalName", record.optString("name")), 19, true);
            // Size is shown in MiB to one decimal, e.g. 52,428,800 bytes shows as 50.0 MB, and the
            // time is month-day hours:minutes.
            text(page, String.format(Locale.US, "%.1f MB", record.optLong("size") / 1_048_576d)
                    + " · " + new SimpleDateFormat("MM-dd HH:mm", Locale.US)
                    .format(new Date(record.optLong("received"))), 14, false);
            button(page, "安装此 APK", () -> install(record));
        }
        if (apkCount == 0) teacherResult.setText("还没有收到 APK。请在电脑网页上传安装包并发送。");
    }

    /**
     * Runs only on the package page, for an APK record, with no other install being prepared.
     */
    private void install(JSONObject record) {
        if (!teacherMode || !packagePage || !isApk(record) || preparingInstall) return;
        // On API 26+ without permission to install packages, a dialog offers the system setting
        // instead of staging.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this).setTitle("需要老师允许安装")
                    .setMessage("系统要求允许“课堂收件箱”安装应用。完成设置后返回这里，再点击“安装此 APK”。")
                    .setPositiveButton("打开系统设置", (dialog, id) -> {
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception exception) { teacherResult.setText("学习机无法打开此设置，请联系管理员处理安装权限。"); }
                    }).setNegativeButton("返回", null).show();
            return;
        }
        int installGeneration = generation;
        preparingInstall = true;
        teacherResult.setText("正在检查并准备安装包，请稍等…");
        worker.execute(() -> {
            File target = null;
            try {
                // The staging folder is emptied first, so earlier staged copies do not pile up,
                // and the new copy gets a random name.
                File installDirectory = new File(getCacheDir(), "install");
                if (!installDirectory.isDirectory() && !installDirectory.mkdirs()) throw new Exception("无法创建安装暂存位置。");
                File[] oldFiles = installDirectory.listFiles();
                if (oldFiles != null) for (File old : oldFiles) if (old.isFile()) old.delete();
                String stagedName = UUID.randomUUID().toString() + ".apk";
                target = new File(installDirectory, stagedName);
                try (InputStream input = getContentResolver().openInputStream(Uri.parse(record.getString("uri")));
                     FileOutputStream output = new FileOutputStream(target)) {
                    if (input == null) throw new Exception("安装包已移走或删除。");
                    // The copy is capped at the 200 MiB APK limit and re-hashed. An APK changed
                    // since it was received is refused.
                    FileTransfer.Result result = FileTransfer.copy(input, output, record.getLong("size"),
                            FileTransfer.APK_LIMIT, null);
                    output.getFD().sync();
                    // The staged copy's hash must match the hash recorded at receive time.
                    if (!result.sha256.equalsIgnoreCase(record.getString("sha256"))) {
                        throw new Exception("安装包内容发生变化，请老师重新发送。");
                    }
                }
                // The installer reads the staged copy through a content URI under the app's files
                // authority, with a read grant in both the flag and the ClipData.
                Uri installUri = new Uri.Builder().scheme("content").authority(getPackageName() + ".files")
                        .appendPath("install").appendPath(stagedName).build();
                ui(installGeneration, () -> {
                    // The install is not launched if the user left the package page while the copy
                    // was made.
                    if (!teacherMode || !packagePage) return;
                    try {
                        Intent installer = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(installUri, FileTransfer.APK_MIME);
                        installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        installer.setClipData(ClipData.newRawUri("安装包", installUri));
                        startActivity(installer);
                        teacherResult.setText("已交给系统安装器。电脑端的“已保存”表示文件接收成功，不代表安装完成。");
                    } catch (Exception exception) {
                        teacherResult.setText("系统未允许打开安装器，请老师在文件管理器安装，或联系学习机管理员。\n" + error(exception));
                    }
                });
            } catch (Exception exception) {
                // A failed staging deletes its partial copy; the busy flag is cleared in finally
                // whatever the generation.
                if (target != null) target.delete();
                ui(installGeneration, () -> teacherResult.setText("安装准备失败：" + error(exception)));
            } finally {
                uiAny(() -> preparingInstall = false);
            }
        });
    }

    /**
     * Files over 10 MiB that allow resume, at addresses RelayEndpoint.request accepts, are read
     * through SliceDownload. All others use a single GET sending the pair code header.
     */
    private FileTransfer.Result download(String address, String code, File target, long expected,
                                         long limit, int downloadGeneration,
                                         boolean allowResume)
            throws Exception {
        if (allowResume && expected > 10L * 1024L * 1024L && RelayEndpoint.request(address)) {
            try (InputStream input = new SliceDownload(address, code, expected, LanConnection::open)) {
                return copyDownload(input, target, expected, limit, downloadGeneration);
            }
        }
        HttpURLConnection connection = LanConnection.open(address);
        // The read timeout is 60 s for files over 100 MiB and 30 s otherwise; redirects are not
        // followed, so a 3xx reply ends as a non-200 error.
        connection.setConnectTimeout(7000); connection.setReadTimeout(expected > 100L * 1024L * 1024L ? 60000 : 30000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("X-Pair-Code", code);
        try {
            int status = connection.getResponseCode();
            if (status == 401) throw new PairingException("配对码不匹配。");
            if (status != 200) throw new Exception("HTTP " + status);
            long length = connection.getContentLength();
            // A declared length must equal the task size; an unknown length (-1) is allowed and
            // the copy enforces the limit.
            if (length >= 0 && length != expected) throw new Exception("文件大小与任务不匹配。");
            try (InputStream input = connection.getInputStream()) {
                return copyDownload(input, target, expected, limit, downloadGeneration);
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Streams to the target file and returns the size and hash. A progress update is posted only
     * when the integer percent changes, so at most 101 posts are made per file.
     */
    private FileTransfer.Result copyDownload(InputStream input, File target, long expected,
                                             long limit, int downloadGeneration) throws Exception {
        // A one-element array lets the progress lambda update the last percent it posted.
        final int[] lastPercent = { -1 };
        try (FileOutputStream output = new FileOutputStream(target)) {
            FileTransfer.Result result = FileTransfer.copy(input, output, expected, limit, (received, total) -> {
                int percent = (int) (received * 100L / total);
                if (percent != lastPercent[0]) { lastPercent[0] = percent;
                    ui(downloadGeneration, () -> progress.setProgress(percent)); }
            });
            output.getFD().sync(); return result;
        }
    }

    private String normalize(String value) throws Exception {
        return ServiceAddress.normalize(value);
    }

    /**
     * Checks the typed address, code and name, then verifies them with a poll before anything is
     * saved.
     */
    private void validateSettings() {
        if (testingSettings) return;
        int verificationGeneration = generation;
        final String address, code, name;
        try {
            address = normalize(settingAddress.getText().toString()); code = settingCode.getText().toString().trim();
            name = settingName.getText().toString().trim();
            // The code must be exactly six digits and the name 1 to 40 characters after trimming.
            if (!code.matches("[0-9]{6}")) throw new Exception("配对码应为 6 位数字。");
            if (name.isEmpty() || name.length() > 40) throw new Exception("请填写不超过 40 字的平板名称。");
        } catch (Exception exception) { teacherResult.setText(exception.getMessage()); return; }
        // On API 28 and lower, with no picked folder and no storage permission, it only requests
        // the permission and returns; the teacher must press save again.
        if (Build.VERSION.SDK_INT <= 28 && prefs.getString("treeUri", "").isEmpty()
                && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 202); return;
        }
        testingSettings = true;
        saveSettings.setEnabled(false);
        settingAddress.setEnabled(false); settingCode.setEnabled(false); settingName.setEnabled(false);
        teacherResult.setText("正在验证连接…");
        worker.execute(() -> {
            try {
                // The identity check is off because the typed address may belong to a different
                // server.
                JSONObject status = poll(address, code, name, false);
                if (verificationGeneration == generation && !destroyed) {
                // Saving the new address drops the stored auto-route, pinned server, classroom
                // name, recovery and discovery entries and turns auto routes off.
                SharedPreferences.Editor editor = prefs.edit().putString("address", address)
                        .putString("code", code).putString("deviceName", name)
                        .putBoolean("autoRouteRequested", false)
                        .remove("autoRoutes").remove("autoRoutesServer")
                        .remove("trustedServer").remove("classroomName").remove("recoveryConfirmed")
                        .remove("discoveryPort");
                // A new server id is pinned only when it is exactly 32 lowercase hex characters.
                if (status.optString("server_id").matches("[0-9a-f]{32}")) {
                    editor.putString("trustedServer", status.optString("server_id"));
                }
                if (!editor.commit()) throw new Exception("设置保存失败。");
                RecoveryClient.remember(prefs, address, code, status, deviceId,
                        () -> verificationGeneration == generation && !destroyed);
                ui(verificationGeneration, () -> { needsHelp = false;
                    teacherResult.setText("连接成功，设置已保存。点击上方“完成设置”即可自动收件。"); log("老师设置已保存。"); });
                }
            } catch (Exception exception) { ui(verificationGeneration,
                    () -> teacherResult.setText("连接未成功：" + error(exception) + "\n请确认电脑运行新版服务，并核对地址、配对码和防火墙。")); }
            finally { uiAny(() -> { testingSettings = false; if (teacherMode) {
                    saveSettings.setEnabled(true); settingAddress.setEnabled(true);
                    settingCode.setEnabled(true); settingName.setEnabled(true); } });
            }
        });
    }

    /**
     * Marks failures that need re-pairing (401 or a changed server id) so the UI can tell them
     * apart from connectivity failures.
     */
    private static class PairingException extends Exception {
        PairingException(String message) { super(message); }
    }

    /**
     * Ends a pairing attempt on the main thread and shows the error with rescan and diagnostics
     * choices; the diagnostics use the last address and server parsed from the QR code. Polling
     * restarts afterwards.
     */
    private void pairingFailed(Exception exception) {
        pairingBusy = false;
        updater.setScreen(active, !teacherMode);
        new AlertDialog.Builder(this).setTitle("连接未完成")
                .setMessage(exception.getMessage())
                .setPositiveButton("重新扫码", (dialog, id) -> scan())
                .setNegativeButton("返回", null)
                .setNeutralButton("连接诊断", (dialog, id) ->
                        ConnectionDiagnostics.show(this, lastPairAddress, lastPairServer))
                .show();
        schedule(0L);
    }

    /**
     * Written on the worker during verifyQr and read when the failure dialog's diagnostics button
     * is pressed.
     */
    private String lastPairAddress = "";
    private String lastPairServer = "";

    /**
     * Pairing bumps the generation and cancels the timer, so a running poll's results are dropped;
     * beginPoll also refuses while pairingBusy is set.
     */
    private void verifyQr(String qr) {
        if (pairingBusy) return;
        lastPairAddress = "";
        lastPairServer = "";
        pairingBusy = true;
        updater.setScreen(active, false);
        generation++;
        handler.removeCallbacks(pollTimer);
        int pairGeneration = generation;
        AlertDialog progressDialog = new AlertDialog.Builder(this)
                .setMessage("正在验证老师身份，请稍等…").setCancelable(false).show();
        worker.execute(() -> {
            try {
                JSONObject data = PairClient.parse(qr);
                // Only the first listed address is kept for diagnostics.
                lastPairAddress = data.getJSONArray("addresses").getString(0);
                lastPairServer = data.getString("server");
                PairClient.Candidate candidate = PairClient.preview(qr);
                uiAny(() -> {
                    progressDialog.dismiss();
                    // The user confirms the classroom name and base address before joining.
                    // Cancel, or backing out of the dialog, clears pairingBusy and resumes
                    // polling.
                    AlertDialog confirmDialog = new AlertDialog.Builder(this)
                            .setTitle("加入这个课堂？")
                            .setMessage(candidate.name() + "\n" + candidate.base
                                    + "\n\n请与老师屏幕上的课堂名称核对。确认后会记住连接，下次打开自动连接。")
                            .setPositiveButton("确认连接", (dialog, id) ->
                                    joinQr(candidate, pairGeneration))
                            .setNegativeButton("取消", (dialog, id) -> {
                                pairingBusy = false;
                                updater.setScreen(active, !teacherMode);
                                schedule(0L);
                            }).create();
                    confirmDialog.setOnCancelListener(dialog -> {
                        pairingBusy = false;
                        updater.setScreen(active, !teacherMode);
                        schedule(0L);
                    });
                    confirmDialog.show();
                });
            } catch (Exception exception) {
                uiAny(() -> {
                    progressDialog.dismiss();
                    pairingFailed(exception);
                });
            }
        });
    }

    /**
     * Joins the chosen classroom, gets a credential, and verifies it with a poll against the
     * candidate base before saving anything.
     */
    private void joinQr(PairClient.Candidate selected, int pairGeneration) {
        AlertDialog progressDialog = new AlertDialog.Builder(this)
                .setMessage("正在保存课堂连接…").setCancelable(false).show();
        worker.execute(() -> {
            try {
                PairClient.Joined joined = PairClient.joinAvailable(selected, deviceId);
                PairClient.Candidate candidate = joined.candidate;
                JSONObject response = joined.response;
                String code = response.getString("credential");
                JSONObject status = poll(candidate.base, code,
                        prefs.getString("deviceName", "平板 " + deviceId.substring(0, 4)),
                        true,
                        "auto".equals(candidate.data.optString("transport")));
                // The server id from the poll must equal the server in the QR data, independent of
                // the stored pin.
                if (!candidate.data.getString("server").equals(status.optString("server_id"))) {
                    throw new Exception("课堂身份不一致，请重新扫码。");
                }
                // A join finishing after the screen changed is not saved, and ends as a failure.
                if (pairGeneration != generation || destroyed) throw new Exception("页面已切换，连接未保存，请重新扫码。");
                // Stores the new address, credential, pinned server and classroom name in one
                // commit, and clears recovery, discovery and auto-route entries from the previous
                // pairing.
                if (!prefs.edit().putString("address", candidate.base).putString("code", code)
                        .putString("trustedServer", response.getString("server"))
                        .putString("classroomName", candidate.name())
                        .putBoolean("autoRouteRequested",
                                "auto".equals(candidate.data.optString("transport")))
                        .remove("recoveryConfirmed").remove("discoveryPort")
                        .remove("autoRoutes").remove("autoRoutesServer").commit()) {
                    throw new Exception("连接未保存，请重新扫码。");
                }
                RecoveryClient.remember(prefs, candidate.base, code, status, deviceId,
                        () -> pairGeneration == generation && !destroyed);
                ClassroomBatch.accept(prefs, status);
                uiAny(() -> {
                    progressDialog.dismiss();
                    pairingBusy = false;
                    needsHelp = false;
                    // showHome bumps the generation and renders the waiting state; the badge is
                    // then set to connected because the verifying poll has just succeeded.
                    showHome();
                    teacherOnline = true;
                    showConnection("● 已连接 · "
                            + (RelayEndpoint.internet(candidate.base) ? "互联网备用 · " : "")
                            + candidate.name(), GREEN);
                    renderConnected(true);
                    schedule(0L);
                });
            } catch (Exception exception) {
                uiAny(() -> {
                    progressDialog.dismiss();
                    pairingFailed(exception);
                });
            }
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // ControlAgent gets the first chance to handle any result.
        if (control != null && control.result(request, result, data)) return;
        if (request == 303) {
            // A scan with a QR result starts verification; a scan that returns the "manual" extra
            // opens the settings page.
            if (result == RESULT_OK && data != null) verifyQr(data.getStringExtra("qr"));
            else if (data != null && data.getBooleanExtra("manual", false)) showTeacher();
            return;
        }
        if (request != 201 || result != RESULT_OK || data == null || data.getData() == null) return;
        try {
            int grantedFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The folder is accepted only with a write grant; the read and write grants that were
            // given are persisted before the URI is stored.
            if ((data.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
                throw new Exception("未获得文件夹写入权限。");
            }
            getContentResolver().takePersistableUriPermission(data.getData(), grantedFlags);
            if (!prefs.edit().putString("treeUri", data.getData().toString()).commit()) {
                throw new Exception("文件夹设置保存失败。");
            }
            if (teacherResult != null) teacherResult.setText("已记住所选文件夹。请返回学生页接收。");
            needsHelp = false;
        } catch (Exception exception) {
            if (teacherResult != null) teacherResult.setText("选择文件夹失败：" + error(exception));
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Reports the storage permission result; settings must then be saved again.
        if (request == 202) {
            if (teacherResult != null) teacherResult.setText(results.length > 0
                    && results[0] == PackageManager.PERMISSION_GRANTED
                    ? "存储权限已允许，请再次验证并保存设置。" : "存储权限未允许，可以选择接收文件夹。");
        }
    }

    /**
     * Sends an optional JSON POST with the pair code header and returns the body. It stops once
     * the body exceeds the limit, e.g. with a 512 KiB limit a 600,000-byte reply without a length
     * header fails after 524,288 bytes.
     */
    private byte[] request(String address, String code, byte[] body, int limit, int progressGeneration)
            throws Exception {
        HttpURLConnection connection = LanConnection.open(address);
        connection.setConnectTimeout(7000);
        // Read timeout is 20 s for addresses RelayEndpoint.request accepts and 12 s otherwise.
        connection.setReadTimeout(RelayEndpoint.request(address) ? 20000 : 12000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("X-Pair-Code", code);
        try {
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            int status = connection.getResponseCode();
            // 401 becomes a PairingException; any other non-200 status is a plain error.
            if (status == 401) throw new PairingException("配对码不匹配。");
            if (status != 200) throw new Exception("HTTP " + status);
            int length = connection.getContentLength();
            if (length > limit) throw new Exception("返回内容超过限制。");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int count, total = 0, lastPercent = -1;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    if (total > limit) throw new Exception("返回内容超过限制。");
                    output.write(buffer, 0, count);
                    // Progress is reported only for a positive generation and a known length;
                    // callers here pass 0, which turns it off.
                    if (progressGeneration > 0 && length > 0) {
                        int percent = (int) (total * 100L / length);
                        if (percent != lastPercent) { lastPercent = percent;
                            ui(progressGeneration, () -> progress.setProgress(percent)); }
                    }
                }
                return output.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    private String deviceInfo() {
        String info = Build.MANUFACTURER + " / " + Build.MODEL + "\nAndroid " + Build.VERSION.RELEASE + " · API " + Build.VERSION.SDK_INT;
        if (Build.VERSION.SDK_INT >= 26) {
            // The WebView package and version are read on API 26+ only.
            PackageInfo web = WebView.getCurrentWebViewPackage();
            info += "\nWebView: " + (web == null ? "未知" : web.packageName + " " + web.versionName);
        }
        return info;
    }

    /**
     * Formats an exception as its simple class name and message, with a fixed placeholder when the
     * message is null.
     */
    private String error(Exception exception) { return exception.getClass().getSimpleName() + ": " + (exception.getMessage() == null ? "无详细信息" : exception.getMessage()); }
    private void log(String message) {
        logText.append(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())).append("  ").append(message).append('\n');
        // Above 8000 characters, the oldest text is cut so the last 6000 remain.
        if (logText.length() > 8000) logText.delete(0, logText.length() - 6000);
    }

    private void ui(int expectedGeneration, Runnable action) {
        // The generation is compared when the action runs on the main thread, not when it is
        // posted.
        uiAny(() -> { if (generation == expectedGeneration) action.run(); });
    }
    private void uiAny(Runnable action) {
        // Drops the action once the activity is destroyed or finishing.
        runOnUiThread(() -> { if (!destroyed && !isFinishing()) action.run(); });
    }

    /**
     * Coming to the foreground resets back-off and the fast-poll window. The badge and state are
     * redrawn unless a poll is already running, and a poll is requested at once.
     */
    @Override protected void onResume() {
        super.onResume();
        if (control != null) control.resume();
        active = true;
        updater.setScreen(true, !teacherMode && !pairingBusy);
        foregroundStartedAt = SystemClock.elapsedRealtime();
        consecutiveFailures = 0;
        if (!teacherMode && headline != null && !polling) {
            teacherOnline = false;
            showConnection(prefs.getString("address", "").isEmpty()
                    ? "未设置连接 · 请老师帮助" : "正在连接老师…", 0xFF916000);
            renderConnected(false);
        }
        schedule(0L);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces the stored one and always returns to the student page.
        setIntent(intent);
        showHome();
    }

    /**
     * Stops the timer and keep-screen-on. A running poll finishes, but its schedule call posts
     * nothing while active is false.
     */
    @Override protected void onPause() {
        active = false;
        if (control != null) control.pause();
        updater.setScreen(false, false);
        handler.removeCallbacks(pollTimer);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // The destroyed flag is set first, so UI posts from queued worker jobs are dropped;
        // shutdown lets already-queued jobs run.
        destroyed = true;
        if (control != null) control.close();
        if (networkWatcher != null) networkWatcher.close();
        handler.removeCallbacks(pollTimer); worker.shutdown(); updater.shutdown(); super.onDestroy();
    }

    /**
     * Back goes from the package page to settings and from settings to the student page; only the
     * student page leaves the activity.
     */
    @Override public void onBackPressed() {
        if (packagePage) showTeacher();
        else if (teacherMode) showHome();
        else super.onBackPressed();
    }
}
