/*
 * Tests HtmlViewerActivity, the lesson reader. Each test opens a temporary file through an intent
 * carrying uri, kind, size, title and classroomScope, then drives the WebView's clients directly
 * through Robolectric shadows. Small HTML is loaded inline under a per-lesson https origin on the
 * classroom-inbox.invalid domain. A file over 10 MiB is loaded by URL and served from
 * shouldInterceptRequest. Other tests cover .url shortcuts, the toolbar script and full screen,
 * PIN-gated teacher actions, file choosers and capture permissions limited to the lesson origin,
 * new-content hints from the teacher, and recovery after a renderer crash.
 */
package cn.valtafen.verify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import teacherservice.TeacherService;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    @After public void close() { Host.closeAll(); }

    /**
     * The same verify preferences the app uses, read here to check recorded diagnostics and to
     * seed pairing data.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("verify", Context.MODE_PRIVATE);

    /**
     * Each file gets its own temporary directory, so lessons with the same name do not overwrite
     * each other.
     */
    private static File file(String name, byte[] bytes) throws Exception {
        File file = new File(Files.createTempDirectory("lesson").toFile(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Starts the reader with the file's URI, size and name, and waits one second before callers
     * inspect the WebView.
     */
    private static Host reader(File lesson, String kind) {
        Host host = new Host().start(new Intent().setClassName("cn.valtafen.verify", HtmlViewerActivity.class.getName())
                .putExtra("uri", Uri.fromFile(lesson).toString()).putExtra("kind", kind)
                .putExtra("size", lesson.length()).putExtra("title", lesson.getName()).putExtra("classroomScope", "scope"));
        host.waitFor(1);
        return host;
    }

    /**
     * A minimal GET request for calling shouldInterceptRequest directly; only the URL varies, and
     * it never counts as main-frame.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Captures the reader's answer to a capture request: granted keeps the resources passed to
     * grant and denied records a deny. The request always asks for audio capture from the given
     * origin.
     */
    static final class Capture extends PermissionRequest {
        final String origin;
        String[] granted;
        boolean denied;
        Capture(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test public void lessonsLoadUnderTheirOwnOriginAndLocalRequestsAreAnswered() throws Exception {
        Host host = reader(file("small.html", "<p>小课</p>".getBytes(StandardCharsets.UTF_8)), "html");
        WebView web = host.find(WebView.class);
        ShadowWebView.LoadDataWithBaseURL inline = shadowOf(web).getLastLoadDataWithBaseURL();
        // The host is lesson- plus 40 hex digits, so each lesson page gets its own origin under
        // the reserved .invalid domain.
        assertTrue(inline.baseUrl.matches("https://lesson-[0-9a-f]{40}\\.classroom-inbox\\.invalid/index\\.html"));
        assertEquals("<p>小课</p>", inline.data);
        String root = inline.baseUrl.replace("index.html", "");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Within the lesson origin, favicon.ico gets an empty 204 and files missing from the
        // lesson get 404.
        assertEquals(204, client.shouldInterceptRequest(web, get(root + "favicon.ico")).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(web, get(root + "images/a.png")).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(web, get(root + "images/b.png")).getStatusCode());
        // Two missing images produce only one toast, and the reason is stored under
        // diagnostic/resource.
        host.settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("local-resource-not-in-package", prefs.getString("diagnostic/resource", ""));
        // Requests outside the lesson origin return null, which leaves them to the WebView's
        // normal loading.
        assertNull(client.shouldInterceptRequest(web, get("https://example.org/a.js")));

        // One byte over 10 MiB, 10485761 bytes, takes the by-URL path instead of inline data.
        byte[] large = new byte[10 * 1024 * 1024 + 1];
        java.util.Arrays.fill(large, (byte) 'a');
        host = reader(file("large.html", large), "html");
        web = host.find(WebView.class);
        // This time the page is loaded by URL with no inline data, so its body must come from the
        // client.
        String target = shadowOf(web).getLastLoadedUrl();
        assertTrue(target.matches("https://lesson-[0-9a-f]{40}\\.classroom-inbox\\.invalid/index\\.html"));
        // The page URL itself is served with status 200 and the full original bytes.
        WebResourceResponse served = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(target));
        assertEquals(200, served.getStatusCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        served.getData().transferTo(body);
        assertArrayEquals(large, body.toByteArray());
    }

    @Test public void aShortcutOpensItsAddress() throws Exception {
        Host host = reader(file("site.url", "[InternetShortcut]\r\nURL=https://example.org/lesson\r\n"
                .getBytes(StandardCharsets.UTF_8)), "url");
        // A .url shortcut loads the address on its URL= line, and a file without that line shows a
        // not-found message instead.
        assertEquals("https://example.org/lesson", shadowOf(host.find(WebView.class)).getLastLoadedUrl());
        host = reader(file("empty.url", "[InternetShortcut]\r\n".getBytes(StandardCharsets.UTF_8)), "url");
        assertTrue(host.waitForText("网址文件中未找到 URL 地址", 1));
    }

    @Test public void theToolbarSendsTheReaderScriptAndTogglesFullScreen() throws Exception {
        Host host = reader(file("small.html", "<p>课</p>".getBytes(StandardCharsets.UTF_8)), "html");
        WebView web = host.find(WebView.class);
        View decor = host.top().getWindow().getDecorView();
        // Flags before toggling; the reader starts in full screen, and toggling clears them to 0.
        int fullScreen = decor.getSystemUiVisibility();
        host.tap("工具");
        host.tap("＋ 放大");
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // Each toolbar action sends the whole helper script with the current state appended, so
        // one zoom step sets zoom 1.1 with reveal off and compact on.
        assertTrue(script.startsWith("// Reader toolbar helpers"));
        assertTrue(script.contains("setZoom(1.1);") && script.contains("setReveal(false);") && script.contains("setCompact(true);"));
        host.tap("显示裁切内容");
        host.tap("恢复原页眉");
        script = shadowOf(web).getLastEvaluatedJavascript();
        // The two toggles turn reveal on and compact off while zoom stays at 110%, shown with a
        // reset label.
        assertTrue(script.contains("setReveal(true);") && script.contains("setCompact(false);"));
        assertTrue(host.screenTexts().contains("110% 还原"));
        host.tap("切换全屏");
        assertNotEquals(fullScreen, decor.getSystemUiVisibility());
        assertEquals(0, decor.getSystemUiVisibility());
    }

    @Test public void teacherToolsOfferReloadBrowserDiagnosticsAndLegacyStorage() throws Exception {
        // This class does not extend PairedTest, so pairing with a PIN-protected service is done
        // here, and finally stops the service even when an assertion fails.
        TeacherService teacher = TeacherService.running("10.77.0.1");
        try {
            teacher.setPin("2468");
            prefs.edit().putString("deviceId", "tablet-1").putString("address", teacher.address())
                    .putString("code", teacher.pair("tablet-1", false)).putString("trustedServer", teacher.serverId).commit();
            byte[] lesson = "<p>老师课</p>".getBytes(StandardCharsets.UTF_8);
            Host host = reader(file("lesson.html", lesson), "html");
            host.until(() -> !prefs.getString("teacher/pin", "").isEmpty(), 5);
            WebView web = host.find(WebView.class);
            // Each action needs its own PIN check. Every action except diagnostics asks for
            // confirmation, and opening in another browser also sends an outgoing intent that is
            // dismissed with back.
            String[] actions = {"重新加载当前页", "用其他浏览器打开", "查看诊断", "查看旧版共享进度（老师）"};
            host.tap("工具");
            for (String action : actions) {
                host.tap("老师操作");
                host.type("老师 PIN", "2468");
                host.tap("验证");
                assertTrue(host.waitForText("老师应急操作", 5));
                host.tap(action);
                if (!action.equals("查看诊断")) {
                    host.tap("继续");
                    if (action.equals("用其他浏览器打开")) {
                        host.until(() -> !host.external.isEmpty(), 5);
                        host.back();
                    }
                } else {
                    assertTrue(host.waitForText("课堂收件箱诊断", 1));
                    host.back();
                }
            }
            // Reload ran once, and the legacy-storage view left inline content under the shared
            // classroom-inbox.invalid origin rather than a lesson origin.
            assertEquals(1, shadowOf(web).getReloadInvocations());
            assertEquals("https://classroom-inbox.invalid/index.html", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
            // The browser intent is wrapped in EXTRA_INTENT and points at a copy of the lesson
            // under the provider's emergency path, equal byte for byte to the original.
            Intent browser = host.external.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(browser.getData().toString().startsWith("content://cn.valtafen.verify.files/emergency/"));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            host.application.getContentResolver().openInputStream(browser.getData()).transferTo(copy);
            assertArrayEquals(lesson, copy.toByteArray());
        } finally {
            teacher.stop();
        }
    }

    @Test public void fileInputsAndCaptureRequestsFollowTheirOrigin() throws Exception {
        Host host = reader(file("small.html", "<input type=file accept=image/*>".getBytes(StandardCharsets.UTF_8)), "html");
        WebView web = host.find(WebView.class);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri[][] chosen = new Uri[1][];
        // The page asks for images in single-open mode; the reader offers its own choice, and
        // picking a local file sends ACTION_OPEN_DOCUMENT.
        chrome.onShowFileChooser(web, value -> chosen[0] = value, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        host.settle();
        host.tap("选择本地文件");
        Intent picker = host.external.get(0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // Answering the picker with one content URI hands exactly that URI back to the page's
        // callback.
        host.answer(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, chosen[0]);

        Capture foreign = new Capture("https://other.example/");
        // A request from another origin is denied at once, without prompting the student.
        chrome.onPermissionRequest(foreign);
        assertTrue(foreign.denied);
        String lessonRoot = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl.replace("index.html", "");
        // A request from the lesson's own origin prompts the student and, once allowed, grants
        // exactly the requested audio capture.
        Capture own = new Capture(lessonRoot);
        chrome.onPermissionRequest(own);
        host.settle();
        assertTrue(host.waitForText("允许课堂网页使用设备？", 1));
        host.tap("允许");
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, own.granted);
    }

    @Test public void aNewRoundFromTheTeacherShowsTheInboxHint() throws Exception {
        TeacherService teacher = TeacherService.running("10.77.0.1");
        try {
            teacher.send("第一课.html", "<p>课</p>".getBytes(StandardCharsets.UTF_8));
            prefs.edit().putString("deviceId", "tablet-1").putString("address", teacher.address())
                    .putString("code", teacher.pair("tablet-1", false)).putString("trustedServer", teacher.serverId).commit();
            Host host = new Host().start();
            // Waits up to 20 seconds for the sent lesson to appear in the inbox with its open
            // label.
            assertTrue(host.waitForText("第一课.html\n打开学习", 20));
            host.tap("第一课.html\n打开学习");
            host.waitFor(2);
            // Content that was already delivered does not show the new-content hint inside the
            // reader.
            assertTrue(!host.screenTexts().contains("老师发来新内容 · 返回收件箱查看"));
            // A new batch with a second lesson makes the reader show the hint, and tapping it
            // returns to MainActivity, which then lists the new lesson.
            teacher.newBatch();
            teacher.send("第二课.html", "<p>二</p>".getBytes(StandardCharsets.UTF_8));
            assertTrue(host.waitForText("老师发来新内容 · 返回收件箱查看", 8));
            host.tap("老师发来新内容 · 返回收件箱查看");
            assertTrue(host.top() instanceof MainActivity);
            assertTrue(host.waitForText("第二课.html\n打开学习", 20));
        } finally {
            teacher.stop();
        }
    }

    @Test public void aRendererCrashShowsRecoveryAndIsRecorded() throws Exception {
        Host host = reader(file("small.html", "<p>课</p>".getBytes(StandardCharsets.UTF_8)), "html");
        WebView web = host.find(WebView.class);
        // Calls onRenderProcessGone with a crashed detail directly; the reader must offer to
        // reopen the lesson, and Diagnostics.collect must report renderer-crashed.
        shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        assertTrue(host.screenTexts().contains("重新打开课件"));
        assertEquals("renderer-crashed", Diagnostics.collect(host.top()).getString("renderer"));
    }
}
