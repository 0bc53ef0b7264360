/*
 * Shows one classroom lesson, or the page named by a web-shortcut file, inside a WebView, with a
 * collapsible reader toolbar, teacher emergency actions and per-page camera and microphone grants.
 * onCreate reads the intent's uri. For the url kind it parses an InternetShortcut file and loads
 * the address at once; otherwise a background thread reads a small lesson into memory or snapshots
 * a large one to the cache, and loadLesson then opens it under a synthetic https origin.
 * shouldInterceptRequest answers requests for that origin from the in-memory HTML or the snapshot
 * file, sends an empty 204 for optional icons and a 404 notice for other local paths.
 * documentGeneration goes up on each page start, which ties delayed callbacks and capture requests
 * to the page that made them. onDestroy stops the loader threads, releases the helpers and deletes
 * the snapshot.
 */
package cn.valtafen.verify;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Fields that shouldInterceptRequest reads are volatile, because WebView calls it off the UI
 * thread; the lesson fields are set inside runOnUiThread blocks.
 */
public class HtmlViewerActivity extends Activity {
    private ControlAgent control;
    private WebView webView;
    /**
     * Decoded text of a lesson read fully into memory; it stays null when the lesson was
     * snapshotted to a file or the intent was a URL shortcut.
     */
    private String localHtml;
    /**
     * Set from localHtml by loadLesson so the interceptor can serve it as the index page without
     * touching UI-thread state.
     */
    private volatile String resourceHtml;
    /**
     * Both threads are kept so onDestroy can interrupt them; external() also checks externalLoader
     * to refuse a second copy while one is running.
     */
    private Thread lessonLoader;
    private Thread externalLoader;
    private SpeechCompat speech;
    private WebFileChooser fileChooser;
    private WebExports exports;
    private ReaderInboxWatch inboxWatch;
    private FrameLayout root;
    private HorizontalScrollView toolbar;
    /**
     * legacyStorage selects the shared origin in loadLesson; runtimePermissionPending makes
     * requestCapture deny new web requests while the system prompt for CAPTURE_PERMISSION is open.
     */
    private boolean legacyStorage, runtimePermissionPending;
    /**
     * Limits the missing-resource toast and diagnostic to once per loadLesson call.
     */
    private volatile boolean missingResourceNotified;
    private AlertDialog captureDialog;
    private AlertDialog teacherMenu;
    /**
     * The single web capture request awaiting an answer; grantCapture and clearCapture both null
     * it before replying.
     */
    private PermissionRequest pendingCapture;
    /**
     * Snapshot on disk for a lesson above the inline limit or of unknown size; its file is deleted
     * in onDestroy.
     */
    private volatile LessonDocument largeLesson;
    private Button zoomLabel, revealButton, compactButton, toolToggle;
    /**
     * Script from the web_exports raw resource, passed to exports.attach after each page; it stays
     * empty if that resource fails to load.
     */
    private String exportScript = "";
    /**
     * zoomPercent stays within 40 to 200; documentGeneration counts page starts, and
     * captureGeneration records which page a pending capture belongs to.
     */
    private int zoomPercent = 100, documentGeneration, captureGeneration;
    /**
     * WebView scale sampled 300 ms after a page finishes; 0 means not measured yet, so the reset
     * button skips zoomBy.
     */
    private float baselineScale;
    /**
     * Flags sent to the injected reader script; compactHeader starts true, so every page opens
     * with the compact header.
     */
    private boolean revealContent, compactHeader = true, fullScreen = true;
    /**
     * Script from the reader_tools raw resource, prefixed to every applyReader evaluation.
     */
    private String readerScript = "";

    // Origin of the current lesson; resourceRoot switches to the shared inbox origin in legacy mode.
    private String lessonRoot = "https://classroom-inbox.invalid/";
    /**
     * Volatile because the interceptor compares each request against it from a WebView worker
     * thread.
     */
    private volatile String resourceRoot = "https://classroom-inbox.invalid/";
    /**
     * Request code for runtime permissions asked on behalf of a web page, told apart from
     * WebFileChooser.CAMERA_PERMISSION in onRequestPermissionsResult.
     */
    private static final int CAPTURE_PERMISSION = 401;
    /**
     * Converts dp to pixels by display density with rounding; for example 48 at density 2.75 gives
     * 132.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Builds the view tree and loads both injected scripts, then branches on the intent: URL
     * shortcuts load at once, lessons are read on a worker thread, and early failures show the
     * fail dialog.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override public void onCreate(Bundle b) {
        // control is created before the uri check, so onActivityResult, onResume, onPause and
        // onDestroy can forward to it even when setup stops early.
        super.onCreate(b); LanConnection.init(this);
        control = new ControlAgent(this, null, "reader");
        String uri = getIntent().getStringExtra("uri"), title = getIntent().getStringExtra("title");
        // Returning here leaves webView, speech, fileChooser and the other helpers null; the
        // lifecycle methods null-check them for this case.
        if (uri == null || uri.isEmpty()) { fail("没有找到课堂文件。"); return; }
        // The title takes part in the lesson origin computation below, so a default replaces a
        // null or empty one.
        String lessonTitle = title == null || title.isEmpty() ? "课堂文件" : title;
        fileChooser = new WebFileChooser(this);
        exports = new WebExports(this);
        root = new FrameLayout(this); root.setBackgroundColor(0xffffffff);
        webView = new WebView(this); webView.setBackgroundColor(0xffffffff);
        // Consuming long presses keeps the WebView's own long-press handling from running;
        // configure runs before SpeechCompat is given the view.
        webView.setOnLongClickListener(v -> true); webView.setLongClickable(false); configure(webView); speech = new SpeechCompat(this, webView);
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // Both listeners tell speech about a user gesture and return false, so the WebView still
        // handles the touch or key itself.
        webView.setOnTouchListener((v, ev) -> { if (ev.getActionMasked()==MotionEvent.ACTION_DOWN) speech.userGesture(); return false; });
        webView.setOnKeyListener((v, k, e) -> { if (e.getAction()==KeyEvent.ACTION_DOWN) speech.userGesture(); return false; });
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Collapsible reader toolbar, hidden until the tool button is tapped.
        toolbar = new HorizontalScrollView(this); toolbar.setFillViewport(false); toolbar.setHorizontalScrollBarEnabled(false);
        LinearLayout tools = new LinearLayout(this); tools.setGravity(Gravity.CENTER_VERTICAL); tools.setBackgroundColor(0xf017675b);
        toolbar.addView(tools); toolbar.setVisibility(View.GONE);
        // Because root is a FrameLayout, the toolbar overlays the top 48 dp of the page instead of
        // pushing it down.
        FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(48), Gravity.TOP);
        root.addView(toolbar, toolbarParams);
        tool(tools, "返回收件箱", this::finish);
        tool(tools, "网页后退", () -> { if (webView.canGoBack()) webView.goBack(); });
        tool(tools, "− 缩小", () -> changeZoom(-10));
        // This reset button is kept as zoomLabel, whose text applyReader rewrites with the current
        // percentage.
        zoomLabel = tool(tools, "100% 还原", () -> { zoomPercent = 100; revealContent = false; revealButton.setText("显示裁切内容"); applyReader();
            // Reset the WebView visual scale to the baseline measured for this page.
            if (baselineScale > 0) webView.zoomBy(baselineScale / webView.getScale()); });
        tool(tools, "＋ 放大", () -> changeZoom(10));
        revealButton = tool(tools, "显示裁切内容", () -> { revealContent = !revealContent; revealButton.setText(
                revealContent ? "恢复原滚动" : "显示裁切内容"); applyReader(); });
        // The label names the action the next tap performs: while compactHeader is true it offers
        // the original header.
        compactButton = tool(tools, "恢复原页眉", () -> { compactHeader = !compactHeader; compactButton.setText(
                compactHeader ? "恢复原页眉" : "精简页眉"); applyReader(); });
        tool(tools, "切换全屏", () -> { fullScreen = !fullScreen; applyFullScreen(); });
        // Teacher actions are reached only through TeacherGate.open, which receives teacherTools
        // as its callback.
        tool(tools, "老师操作", () -> TeacherGate.open(this, this::teacherTools));
        tool(tools, "收起工具", () -> toggleTools(false));
        toolToggle = new Button(this); toolToggle.setText("工具"); toolToggle.setTextSize(14);
        toolToggle.setAllCaps(false); toolToggle.setContentDescription("阅读工具：返回、页面缩放和显示裁切内容");
        toolToggle.setTextColor(Color.WHITE);
        GradientDrawable toggleBackground = new GradientDrawable(); toggleBackground.setColor(0xdd17675b);
        toggleBackground.setCornerRadius(dp(22)); toolToggle.setBackground(toggleBackground);
        FrameLayout.LayoutParams toggleParams = new FrameLayout.LayoutParams(dp(56), dp(44), Gravity.TOP | Gravity.RIGHT);
        toggleParams.topMargin = dp(6); toggleParams.rightMargin = dp(8); root.addView(toolToggle, toggleParams);
        // Tapping the floating button shows the toolbar and hides itself; the last toolbar button
        // reverses this.
        toolToggle.setOnClickListener(v -> toggleTools(true));

        // Starts hidden; ReaderInboxWatch's callback reveals it, and tapping it finishes the
        // reader.
        Button inboxHint = new Button(this); inboxHint.setText("老师发来新内容 · 返回收件箱查看");
        inboxHint.setVisibility(View.GONE); root.addView(inboxHint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(48), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        inboxHint.setOnClickListener(v -> finish());
        // Show the hint when new content arrives in the inbox.
        inboxWatch = new ReaderInboxWatch(this, () -> inboxHint.setVisibility(View.VISIBLE));
        setContentView(root);
        // root pads itself by the system window insets so its children sit inside the area the
        // bars leave free.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Asks for an insets pass so the listener just set also runs for the first layout.
        root.requestApplyInsets();
        applyFullScreen();
        // getIdentifier looks the raw resource up by name; a missing one gives id 0,
        // openRawResource throws, and the catch leaves readerScript empty and shows a toast.
        try (java.io.InputStream in = getResources().openRawResource(getResources().
                getIdentifier("reader_tools", "raw", getPackageName()))) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096]; int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            readerScript = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Toast.makeText(this, "页面兼容工具加载失败，仍可尝试双指缩放", Toast.LENGTH_LONG).show();
        }
        // Same read loop for the export helper script; a failure leaves exportScript empty but the
        // lesson still opens.
        try (java.io.InputStream in = getResources().openRawResource(getResources().
                getIdentifier("web_exports", "raw", getPackageName()))) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096]; int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            exportScript = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) { Toast.makeText(this, "作品保存模块加载失败", Toast.LENGTH_LONG).show(); }
        Uri source = Uri.parse(uri);
        // For the url kind the uri is a shortcut file read with a 64 KB cap; only the http or
        // https address extracted from it is loaded, and lesson loading is skipped.
        if ("url".equals(getIntent().getStringExtra("kind"))) {
            try { webView.loadUrl(shortcut(read(source, 64*1024))); }
            catch (Exception e) { fail("网址读取失败。\n" + e.getMessage()); }
            return;
        }
        // A size of -1 means unknown; such lessons, and a size of 0, skip the inline path below
        // and go through a snapshot.
        long size = getIntent().getLongExtra("size", -1);
        // Only a known size can be rejected up front; unknown sizes pass this check.
        if (size > FileTransfer.HTML_LIMIT) { fail("HTML 文件超过 100 MB。"); return; }
        String classroomScope = getIntent().getStringExtra("classroomScope");
        TextView loading = new TextView(this); loading.setText("正在打开课件…");
        loading.setTextSize(18); loading.setGravity(Gravity.CENTER);
        root.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Read the lesson off the UI thread: lessons up to 10 MB are decoded in
        // memory, others are snapshotted to the cache directory.
        lessonLoader = new Thread(() -> {
            try {
                // Inline path: the bytes are read, LessonDocument.charset picks their encoding,
                // and LessonOriginPolicy.root derives the lesson origin from scope, title and
                // content.
                if (size > 0 && size <= FileTransfer.INLINE_HTML_LIMIT) {
                    byte[] bytes = read(source, FileTransfer.INLINE_HTML_LIMIT);
                    String html = new String(bytes, LessonDocument.charset(bytes, bytes.length));
                    String lessonBase = LessonOriginPolicy.root(classroomScope, lessonTitle, bytes);
                    runOnUiThread(() -> {
                        // The activity may have closed while the file was read; the result is then
                        // dropped.
                        if (isFinishing() || isDestroyed() || webView == null) return;
                        // localHtml and lessonRoot are set before loadLesson because it reads
                        // both.
                        root.removeView(loading); localHtml = html; lessonRoot = lessonBase; loadLesson();
                    });
                } else {
                    LessonDocument document;
                    // The source stream closes once snapshot returns; the snapshot file itself
                    // lives until onDestroy.
                    try (java.io.InputStream in = lessonSource(source)) {
                        document = LessonDocument.snapshot(in, getCacheDir(), classroomScope, lessonTitle);
                    }
                    runOnUiThread(() -> {
                        // If the activity closed meanwhile, onDestroy has already run and would
                        // not see this document, so its file is deleted here.
                        if (isFinishing() || isDestroyed() || webView == null) { document.file.delete(); return; }
                        root.removeView(loading); largeLesson = document; lessonRoot = document.root; loadLesson();
                    });
                }
            } catch (Exception e) {
                // Errors from either path arrive here; the loading text is removed before the
                // failure dialog.
                runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return;
                    root.removeView(loading);
                    fail("文件读取失败，请老师检查保存位置和可用空间。\n" + e.getMessage()); });
            }
        }, "lesson-open"); lessonLoader.start();
    }

    /**
     * Each entry's index goes to teacherAction, so the labels must stay in the order it switches
     * on: 0 reload, 1 reopen, 2 external browser, 3 diagnostics, 4 storage switch.
     */
    private void teacherTools() {
        // The storage switch is offered only once a local lesson is loaded.
        String[] labels = (localHtml == null && largeLesson == null) ? new String[]{
                "重新加载当前页", "关闭后重新打开课件", "用其他浏览器打开", "查看诊断"
        } : new String[]{
                "重新加载当前页", "关闭后重新打开课件", "用其他浏览器打开", "查看诊断",
                legacyStorage ? "返回课件独立空间" : "查看旧版共享进度（老师）"
        };
        Runnable[] actions = new Runnable[labels.length];
        // choice copies i so each lambda captures its own index, since the loop variable is not
        // effectively final.
        for (int i = 0; i < labels.length; i++) { int choice = i; actions[i] = () -> teacherAction(choice); }
        teacherMenu = NativeChoices.show(this, "老师应急操作", labels, actions, null);
        // Close the menu automatically after two minutes.
        new Handler().postDelayed(teacherMenu::dismiss, 120000L);
    }

    /**
     * Called once a lesson is read and again after the storage switch flips; both branches load
     * resourceRoot plus index.html, so the interceptor serves the page in either mode.
     */
    private void loadLesson() {
        // Legacy mode loads the lesson under the shared classroom-inbox origin.
        resourceRoot = legacyStorage ? "https://classroom-inbox.invalid/" : lessonRoot;
        // The flag is reset so the first missing resource of this load is reported again.
        resourceHtml = localHtml; missingResourceNotified = false;
        // Reset the missing-resource diagnostic for this load.
        getSharedPreferences("verify", MODE_PRIVATE).edit().putString("diagnostic/resource", "").apply();
        String target = resourceRoot + "index.html";
        // A snapshot lesson is fetched through loadUrl so the interceptor streams it from disk; an
        // inline lesson is passed as data with the same URL as base and history entry.
        if (largeLesson != null) webView.loadUrl(target);
        else webView.loadDataWithBaseURL(target, localHtml, "text/html", "UTF-8", target);
    }

    private void teacherAction(int which) {
        // Index 4 exists only when a local lesson is loaded; confirming flips legacyStorage and
        // reloads under the other origin, so the page uses that origin's web storage.
        if (which == 4) {
            String message = legacyStorage ? "回到当前课件的独立存储空间。未提交内容可能丢失。"
                    : "旧版本的本地课件共用网页存储。此入口只供老师查看可能保留的旧进度，不会自动迁移到当前课件；旧空间中的数据可能属于其他课件。是否继续？";
            teacherMenu = new AlertDialog.Builder(this).setTitle("课件存储空间").setMessage(message)
                    .setPositiveButton("继续", (d,x) -> { legacyStorage = !legacyStorage; loadLesson(); })
                    .setNegativeButton("取消", null).show();
            return;
        }
        // Diagnostics needs no confirmation, unlike the other actions.
        if (which == 3) { Diagnostics.show(this); return; }
        // Actions 0 to 2 share one confirmation dialog, whose title and message depend on whether
        // it is the external-browser action.
        teacherMenu = new AlertDialog.Builder(this).setTitle(which == 2 ? "使用外部浏览器" : "恢复当前课件")
                .setMessage(which == 2 ? "外部浏览器可以访问其他网站，请老师现场使用并在结束后返回。登录状态不会同步。"
                        : "未提交的网页内容可能丢失，是否继续？")
                .setPositiveButton("继续", (d, x) -> {
                    // A reload first denies any pending capture, since the request belongs to the
                    // page being replaced.
                    if (which == 0) { clearCapture(true); webView.reload(); }
                    else if (which == 1) { Intent i = new Intent(getIntent()); finish(); startActivity(i); }
                    else external();
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * A remote http or https page is handed over by its URL; anything else has the lesson bytes
     * copied to cache/emergency and shared as a content URI.
     */
    private void external() {
        String target = webView.getUrl();
        // Local lesson origins are excluded because only this WebView's interceptor can answer
        // them.
        if(target != null && (target.startsWith("https://") || target.startsWith("http://")) && !LessonOriginPolicy.local(target)) {
            launchExternal(Uri.parse(target), false);
            return;
        }
        // While a copy is still running, further taps do nothing.
        if (externalLoader != null && externalLoader.isAlive()) return;
        Uri source = Uri.parse(getIntent().getStringExtra("uri"));
        // largeLesson is read on the UI thread so the worker copies from the snapshot when there
        // is one, and from the original uri otherwise.
        LessonDocument ready = largeLesson;
        externalLoader = new Thread(() -> {
            File exported = null;
            try {
                File export = new File(getCacheDir(), "emergency"); export.mkdirs();
                // A random name keeps repeated exports from overwriting a file another browser may
                // still be reading.
                exported = new File(export, UUID.randomUUID() + ".html");
                try (java.io.InputStream in = ready == null ? lessonSource(source) : new java.io.FileInputStream(ready.file);
                     java.io.FileOutputStream out = new java.io.FileOutputStream(exported)) {
                    // The copy is capped at HTML_LIMIT, the same bound as lesson opening.
                    LessonDocument.copy(in, out, FileTransfer.HTML_LIMIT, null);
                }
                File copy = exported;
                // If the activity went away, the copy is discarded; a failed launch also deletes
                // it, while a successful one leaves it for the chosen browser to read.
                runOnUiThread(() -> { if (isFinishing() || isDestroyed()) { copy.delete(); return; }
                    // The URI is built from the package name plus .files and the emergency folder,
                    // matching the cache subdirectory the file was written to.
                    Uri content = new Uri.Builder().scheme("content").authority(getPackageName()+".files")
                            .appendPath("emergency").appendPath(copy.getName()).build();
                    if (!launchExternal(content, true)) copy.delete(); });
            } catch (Exception e) {
                // Partial output is deleted before the error is reported on the UI thread.
                if (exported != null) exported.delete();
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) externalError(e); });
            }
        }, "lesson-external");
        externalLoader.start();
    }

    /**
     * Returns whether the chooser started; for a local copy it adds the html type, a read grant
     * and ClipData so the grant carries through the chooser to the chosen app.
     */
    private boolean launchExternal(Uri target, boolean localCopy) {
        try { Intent open = new Intent(Intent.ACTION_VIEW);
            if (localCopy) { open.setDataAndType(target, "text/html"); open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); open.setClipData(ClipData.newRawUri("当前课件", target)); }
            else open.setData(target);
            startActivity(Intent.createChooser(open, "选择浏览器（老师应急）")); return true;
        } catch (Exception e) { externalError(e); return false; }
    }
    /**
     * Records the failure as an EXTERNAL_BROWSER diagnostic event and tells the user with a long
     * toast.
     */
    private void externalError(Exception e) { Diagnostics.event(this, "EXTERNAL_BROWSER", e); Toast.makeText(this, "无法交给浏览器，请检查可用空间和系统限制", Toast.LENGTH_LONG).show(); }

    /**
     * Adds a button 48 dp high with no minimum width, so short labels stay narrow and the row
     * scrolls sideways once it is full.
     */
    private Button tool(LinearLayout row, String text, Runnable action) {
        Button button = new Button(this); button.setText(text); button.setTextSize(14); button.setAllCaps(false);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(dp(12), 0, dp(12), 0);
        button.setOnClickListener(v -> action.run()); row.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));
        return button;
    }
    /**
     * Shows exactly one of the toolbar and the floating toggle.
     */
    private void toggleTools(boolean visible) {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        toolToggle.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
    /**
     * Clamps the result: from 190, +10 gives 200 and another +10 stays at 200; from 50, -10 gives
     * 40 and then stays there.
     */
    private void changeZoom(int delta) { zoomPercent = Math.max(40, Math.min(200, zoomPercent + delta)); applyReader(); }
    /**
     * Re-evaluates the whole reader script each time, then calls its setters only if it defined
     * window.__classroomReaderTools, so an empty script just skips them; zoomPercent 130 sends
     * setZoom(1.3).
     */
    private void applyReader() {
        // webView is null after a renderer crash, and the zoom label is only updated after this
        // check.
        if (webView == null) return; zoomLabel.setText(zoomPercent + "% 还原");
        webView.evaluateJavascript(readerScript + ";if(window.__classroomReaderTools)"
            + "{window.__classroomReaderTools.setZoom(" + (zoomPercent/100.0) + ");"
            + "window.__classroomReaderTools.setReveal(" + revealContent + ");"
            + "window.__classroomReaderTools.setCompact(" + compactHeader + ");}", null);
    }

    /**
     * With fullScreen on, immersive sticky flags hide the status and navigation bars; with it off,
     * every flag is cleared.
     */
    @SuppressWarnings("deprecation")
    private void applyFullScreen() {
        int flags = fullScreen ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE) : 0;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Dialogs and other windows can make the system clear immersive mode, so the flags are set
     * again whenever focus returns.
     */
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) applyFullScreen(); }

    /**
     * Called once from onCreate on the first WebView, before SpeechCompat exists; it applies
     * settings and installs the chrome and view clients.
     */
    @SuppressLint({"SetJavaScriptEnabled","JavascriptInterface"})
    private void configure(WebView view) {
        WebView.setWebContentsDebuggingEnabled(false); WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        // File URLs are turned off while content URIs stay readable; lessons are served through
        // the synthetic https origin instead.
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(true);
        settings.setBlockNetworkLoads(false); settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false); settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true);
        settings.setSupportMultipleWindows(false); settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportZoom(true); settings.setTextZoom(100); settings.setMediaPlaybackRequiresUserGesture(true);
        // Pinch zoom stays on with the on-screen controls hidden, and http subresources are never
        // loaded into https pages.
        settings.setBuiltInZoomControls(true); settings.setDisplayZoomControls(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= 26) settings.setSafeBrowsingEnabled(true);
        // Downloads go to exports.network with URL, user agent, content disposition and MIME type;
        // the length is not passed on.
        view.setDownloadListener((url, ua, cd, mime, length) -> exports.network(url, ua, cd, mime));
        view.setWebChromeClient(new WebChromeClient() {
            // The chooser's result tells WebView whether it will deliver files through the
            // callback.
            @Override public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> c, FileChooserParams p) { return fileChooser.show(c, p); }
            @Override public void onPermissionRequest(PermissionRequest request) { requestCapture(request); }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (pendingCapture == request) clearCapture(false); }
            // Geolocation is refused, and the refusal is not remembered for that origin.
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { callback.invoke(origin, false, false); }
        });
        view.setWebViewClient(new WebViewClient() {
            // Returning true keeps the app alive after the renderer dies; the dead WebView must
            // not be used again, so every helper tied to it is released and webView nulled before
            // a recovery panel replaces it.
            @Override public boolean onRenderProcessGone(WebView w, RenderProcessGoneDetail detail) {
                // A callback for a WebView other than the current one is ignored but still
                // reported as handled.
                if (w != webView) return true;
                if (speech != null) speech.close(); clearCapture(true);
                fileChooser.cancel(); exports.navigated(); root.removeView(w); webView = null; w.destroy(); toolbar.setVisibility(View.GONE); toolToggle.setVisibility(View.GONE);
                LinearLayout recovery = new LinearLayout(HtmlViewerActivity.this); recovery.setOrientation(LinearLayout.VERTICAL);
                recovery.setGravity(Gravity.CENTER); recovery.setPadding(dp(24), dp(24), dp(24), dp(24));
                TextView message = new TextView(HtmlViewerActivity.this);
                message.setText("课件页面意外停止\n可以重新打开课件。未提交的内容可能无法恢复。");
                message.setTextSize(18); message.setTextColor(0xff183e35); message.setGravity(Gravity.CENTER);
                recovery.addView(message);
                Button reopen = new Button(HtmlViewerActivity.this); reopen.setText("重新打开课件");
                reopen.setOnClickListener(v -> { Intent i = new Intent(getIntent()); finish(); startActivity(i); });
                recovery.addView(reopen);
                Button back = new Button(HtmlViewerActivity.this); back.setText("返回收件箱");
                back.setOnClickListener(v -> finish()); recovery.addView(back);
                root.addView(recovery, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Stores whether the renderer crashed or was killed by the system in the verify
                // preferences under diagnostic/renderer.
                getSharedPreferences("verify", MODE_PRIVATE).edit()
                        .putString("diagnostic/renderer", detail.didCrash() ? "renderer-crashed" : "renderer-killed").apply();
                return true;
            }
            // Reads the volatile fields once into locals; non-local URLs, and every URL while no
            // lesson is loaded, return null and go to the network as usual.
            @Override public WebResourceResponse shouldInterceptRequest(WebView w, WebResourceRequest request) {
                String url = request.getUrl().toString(); String html = resourceHtml;
                LessonDocument entry = largeLesson; boolean local = (html != null || entry != null) && LessonOriginPolicy.local(url);
                if (!local) return null; boolean sameRoot = LessonOriginPolicy.same(url, resourceRoot);
                String path = request.getUrl().getPath();
                // Optional icon paths on the lesson origin get an empty 204 so they are not
                // counted as missing resources.
                if (sameRoot && LocalResourcePolicy.optionalIcon(path))
                    return new WebResourceResponse("text/plain", "UTF-8", 204, "No Content",
                            Collections.singletonMap("Cache-Control", "no-store"),
                            new ByteArrayInputStream(new byte[0]));
                // Only the root path or /index.html of the current root counts as the lesson page;
                // another path on the same root is not index.
                boolean index = sameRoot && (path == null || path.equals("/") || path.equals("/index.html"));
                Map<String,String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store"); headers.put("X-Content-Type-Options", "nosniff");
                // A snapshot lesson is streamed from its file with the encoding found at snapshot
                // time; an IO error yields a 404 notice page.
                if (index && entry != null) {
                    try {
                        headers.put("Content-Length", String.valueOf(entry.file.length()));
                        return new WebResourceResponse("text/html", entry.encoding, 200, "OK", headers,
                            new java.io.FileInputStream(entry.file));
                    } catch (IOException e) {
                        // Content-Length described the file, so it is removed once the body is
                        // replaced.
                        headers.remove("Content-Length");
                        return new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", headers,
                            new ByteArrayInputStream("<!doctype html><p>课件暂时无法读取，请返回后重新打开。</p>".getBytes(StandardCharsets.UTF_8)));
                    }
                }
                // Any other local URL, including pages on a different local origin, gets the
                // notice; the index of the current root without a snapshot keeps the in-memory
                // HTML.
                if (!index) html = "<!doctype html><meta charset=utf-8><p>该资源没有随课件发送。请老师使用完整课件或可访问的 HTTPS 地址。</p>";
                // Only the first missing resource after loadLesson writes the diagnostic and posts
                // a toast to the UI thread.
                if (!index && !missingResourceNotified) {
                    missingResourceNotified = true;
                    getSharedPreferences("verify", MODE_PRIVATE).edit()
                            .putString("diagnostic/resource", "local-resource-not-in-package").apply();
                    runOnUiThread(() -> Toast.makeText(HtmlViewerActivity.this,
                            "课件引用的部分资源没有随文件发送，请老师检查课件完整性。", Toast.LENGTH_LONG).show());
                }
                // Status follows index: 200 for the lesson page, 404 for the notice.
                return new WebResourceResponse("text/html","UTF-8", index ? 200 : 404, index ? "OK" : "Not Found",
                    headers, new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
            }
            // A new page resets zoom, reveal and baselineScale, while compactHeader and fullScreen
            // carry over; it also bumps documentGeneration and cancels any chooser, export or
            // capture tied to the previous page.
            @Override public void onPageStarted(WebView w, String u, Bitmap icon) {
                if (speech != null) speech.navigated(); zoomPercent = 100; revealContent = false; baselineScale = 0;
                if (zoomLabel != null) zoomLabel.setText("100% 还原");
                if (revealButton != null) revealButton.setText("显示裁切内容");
                documentGeneration++; fileChooser.cancel(); exports.navigated(); clearCapture(true);
            }
            @Override public void onPageFinished(WebView w, String u) {
                // Reader settings and the export script are injected again after every page load,
                // because injected state does not survive navigation.
                applyReader(); exports.attach(w, exportScript);
                // The baseline is sampled after 300 ms only if neither the WebView nor the
                // generation changed; a navigation within that delay bumps documentGeneration and
                // the stale callback does nothing.
                final int generation = documentGeneration;
                w.postDelayed(() -> { if (webView == w && documentGeneration == generation) {
                    baselineScale = w.getScale(); applyReader(); } }, 300);
            }
            // A URI without a scheme counts as web, while a null uri gives an empty scheme that
            // matches none and so counts as non-web.
            private boolean webScheme(Uri uri) {
                String scheme = uri == null ? "" : uri.getScheme(); if (scheme == null) return true;
                return scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                        || scheme.equalsIgnoreCase("data") || scheme.equalsIgnoreCase("blob")
                        || scheme.equalsIgnoreCase("about") || scheme.equalsIgnoreCase("javascript");
            }
            // Returning true for schemes such as intent or mailto blocks them without launching
            // anything; web schemes load in this WebView.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !webScheme(request.getUrl());
            }
            // Older API levels call this String overload instead, which applies the same rule.
            @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView view, String u) {
                return !webScheme(Uri.parse(u));
            }
        });
    }
    /**
     * A pending capture stays valid only while the activity is alive, the page generation matches
     * the one recorded for it, and the WebView still shows the requester's origin.
     */
    private boolean currentCapture() {
        return pendingCapture != null && webView != null && !isFinishing() && !isDestroyed()
                && captureGeneration == documentGeneration
                && MediaPermissionPolicy.sameOrigin(webView.getUrl(), pendingCapture.getOrigin().toString());
    }
    /**
     * Denies at once while another request or system prompt is open, or when the requester's
     * origin differs from the displayed page; otherwise keeps this request pending and asks the
     * user.
     */
    private void requestCapture(PermissionRequest request) {
        if (runtimePermissionPending || pendingCapture != null || webView == null || isFinishing()
                || !MediaPermissionPolicy.sameOrigin(webView.getUrl(), request.getOrigin().toString())) {
            request.deny(); return;
        }
        // A request that asks for no capture resource is denied.
        String[] resources = MediaPermissionPolicy.captureResources(request.getResources());
        if (resources.length == 0) { request.deny(); return; }
        pendingCapture = request; captureGeneration = documentGeneration;
        String origin = MediaPermissionPolicy.origin(request.getOrigin().toString());
        // A local lesson origin is shown by a generic name, and a remote one by its origin.
        String page = LessonOriginPolicy.local(origin) ? "当前课堂文件" : "当前网页（" + origin + "）";
        List<String> names = new ArrayList<>();
        // Any resource other than audio capture is labelled as the camera.
        for (String resource : resources) names.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                ? "麦克风" : "摄像头");
        captureDialog = new AlertDialog.Builder(this).setTitle("允许课堂网页使用设备？")
                .setMessage(page + "请求使用" + TextUtils.join("和", names) + "。仅在本次网页中授权。")
                .setPositiveButton("允许", (d, which) -> { captureDialog = null;
                    // Checked again on tap, since navigation or cancellation may have happened
                    // while the dialog was open.
                    if (!currentCapture()) { clearCapture(true); return; }
                    List<String> missing = new ArrayList<>();
                    // Every Android permission still missing is collected; if none are missing the
                    // grant happens now, otherwise onRequestPermissionsResult resumes through
                    // grantCapture.
                    String[] wanted = MediaPermissionPolicy.captureResources(pendingCapture.getResources());
                    for (String resource : wanted) {
                        String permission = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                                ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA;
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                            missing.add(permission);
                    }
                    if (missing.isEmpty()) grantCapture();
                    else { runtimePermissionPending = true;
                        requestPermissions(missing.toArray(new String[0]), CAPTURE_PERMISSION); }
                })
                .setNegativeButton("暂不允许", (d, which) -> clearCapture(true))
                .setOnCancelListener(dialog -> clearCapture(true)).create();
        captureDialog.show();
    }
    /**
     * Grants only if the request is still current and every needed permission is held; one missing
     * permission denies the whole request and explains how to enable it.
     */
    private void grantCapture() {
        if (!currentCapture()) { clearCapture(true); return; }
        String[] resources = MediaPermissionPolicy.captureResources(pendingCapture.getResources());
        for (String resource : resources) {
            String permission = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA;
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                clearCapture(true); new AlertDialog.Builder(this)
                        .setMessage("未获得麦克风或摄像头权限。请老师在系统的应用权限设置中允许后，再点击网页中的录音或拍照按钮。")
                        .setPositiveButton("知道了", null).show();
                return;
            }
        }
        // pendingCapture is cleared before grant so the same request cannot be answered twice.
        PermissionRequest request = pendingCapture; pendingCapture = null; request.grant(resources);
    }
    /**
     * Drops the pending request and closes its dialog; pass false for a request the page has
     * already cancelled, which needs no reply.
     */
    private void clearCapture(boolean deny) {
        PermissionRequest request = pendingCapture; pendingCapture = null;
        if (captureDialog != null) { captureDialog.dismiss(); captureDialog = null; }
        if (deny && request != null) request.deny();
    }
    /**
     * The result arrays are not inspected; grantCapture checks permissions again, so a refusal
     * ends in its explanation dialog.
     */
    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // The file chooser asks for the camera under its own request code.
        if (code == WebFileChooser.CAMERA_PERMISSION) fileChooser.permission();
        // The pending flag clears even if the capture itself is gone, so later requests are
        // accepted again.
        if (code == CAPTURE_PERMISSION) { runtimePermissionPending = false;
            if (pendingCapture != null) grantCapture(); }
    }

    /**
     * Results go to control, then the file chooser, then exports; the first that claims the
     * request code ends the chain.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (control != null && control.result(request, result, data)) return;
        if (fileChooser != null && fileChooser.result(request, result, data)) return;
        if (exports != null) exports.result(request, result, data);
    }

    @Override protected void onResume() {
        super.onResume(); if (speech != null) speech.resume();
        if (control != null) control.resume();
        if (inboxWatch != null) inboxWatch.resume();
    }
    /**
     * Helpers are paused before super.onPause.
     */
    @Override protected void onPause() {
        if (speech != null) speech.pause();
        if (inboxWatch != null) inboxWatch.pause();
        if (control != null) control.pause();
        // Close the teacher menu when the reader leaves the foreground.
        if (teacherMenu != null) teacherMenu.dismiss();
        super.onPause();
    }
    /**
     * Parses a Windows-style .url file: a UTF-16 byte-order mark selects UTF-16, otherwise UTF-8,
     * with a GB18030 retry if decoding left the replacement character U+FFFD.
     */
    private String shortcut(byte[] bytes) throws Exception {
        if (bytes.length > 64*1024) throw new Exception("网址文件超过 64 KB");
        Charset charset = StandardCharsets.UTF_8;
        if (bytes.length >= 2 && ((bytes[0] == (byte)0xff && bytes[1] == (byte)0xfe)
                || (bytes[0] == (byte)0xfe && bytes[1] == (byte)0xff))) charset = StandardCharsets.UTF_16;
        String decoded = new String(bytes, charset);
        if (decoded.indexOf(65533) >= 0) decoded = new String(bytes, Charset.forName("GB18030"));
        // Only URL= lines inside the InternetShortcut section count; any other bracketed header
        // ends that section.
        boolean reading = false;
        for (String line : decoded.replace("\ufeff", "").split("[\r\n]+")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("[")) reading = trimmed.equalsIgnoreCase("[InternetShortcut]");
            else if (reading && trimmed.matches("(?i)^URL\\s*=.*")) {
                String value = trimmed.substring(trimmed.indexOf('=') + 1).trim();
                Uri url = Uri.parse(value);
                if (("https".equalsIgnoreCase(url.getScheme()) || "http".equalsIgnoreCase(url.getScheme()))
                        && url.getHost() != null && url.getUserInfo() == null && !value.contains("\\")) return value;
                throw new Exception("仅支持 http 或 https 网页地址");
            }
        }
        throw new Exception("网址文件中未找到 URL 地址");
    }
    /**
     * Turns a null stream from the content resolver into an IOException, so callers handle one
     * failure type.
     */
    private java.io.InputStream lessonSource(Uri uri) throws IOException {
        java.io.InputStream input = getContentResolver().openInputStream(uri);
        if (input == null) throw new IOException("无法读取文件"); return input;
    }

    /**
     * Reads the whole uri into memory through LessonDocument.copy with the given byte limit.
     */
    private byte[] read(Uri u, long limit) throws IOException {
        try (java.io.InputStream in = lessonSource(u);
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            LessonDocument.copy(in, out, limit, null); return out.toByteArray();
        }
    }
    /**
     * Non-cancelable error dialog; its only button finishes the activity.
     */
    private void fail(String text) {
        new AlertDialog.Builder(this).setTitle("无法打开课堂文件").setMessage(text)
                .setCancelable(false).setPositiveButton("返回", (d,which)->finish()).show();
    }
    /**
     * Back walks the WebView history first; after a renderer crash webView is null and back
     * finishes.
     */
    @Override public void onBackPressed() { if (webView != null && webView.canGoBack()) webView.goBack(); else finish(); }
    /**
     * Loader threads are interrupted, yet their UI-thread steps still check isDestroyed; then
     * helpers are released, any pending capture denied, the WebView torn down and the snapshot
     * removed.
     */
    @Override protected void onDestroy() {
        if (lessonLoader != null) lessonLoader.interrupt();
        if (externalLoader != null) externalLoader.interrupt();
        if (speech != null) speech.close();
        if (control != null) control.close(); clearCapture(true);
        if (inboxWatch != null) inboxWatch.destroy();
        if (fileChooser != null) fileChooser.destroy(); if (exports != null) exports.destroy();
        // The page is replaced and history cleared before destroy, and webView is nulled so late
        // callbacks see it gone.
        if (webView != null) { webView.stopLoading(); webView.loadUrl("about:blank"); webView.clearHistory(); webView.removeAllViews(); webView.destroy(); webView = null; }
        // Deletes the snapshot here; a snapshot that finishes after this point is removed by the
        // loader's own check.
        if (largeLesson != null) largeLesson.file.delete();
        super.onDestroy();
    }
}
