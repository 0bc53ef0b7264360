/*
 * Robolectric test of downloads started inside HtmlViewerActivity's WebView. It calls the view's
 * DownloadListener directly, and each download must open an ACTION_CREATE_DOCUMENT request; the
 * bytes are then written to the document chosen in the answer. It covers a named data URL, an HTTP
 * download from a TeacherService, and a cancelled request.
 */
package cn.valtafen.verify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import teacherservice.TeacherService;

@RunWith(RobolectricTestRunner.class)
public class WebExportsTest {
    @After public void close() { Host.closeAll(); }

    /**
     * count is 1-based: this waits until that many external intents exist and checks that the
     * count-th one is a create-document request.
     */
    private Intent picked(Host host, int count) {
        host.until(() -> host.external.size() >= count, 10);
        Intent request = host.external.get(count - 1);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        return request;
    }

    @Test public void dataAndHttpDownloadsEndInTheChosenDocument() throws Exception {
        TeacherService teacher = TeacherService.running("10.77.0.1");
        byte[] drawing = "PNG drawing bytes".getBytes(StandardCharsets.UTF_8);
        // The service offers these bytes, which the later HTTP download must return unchanged.
        teacher.offer(drawing, 67, "2.0");
        File folder = Files.createTempDirectory("exports").toFile();
        File lesson = new File(folder, "lesson.html");
        Files.write(lesson.toPath(), "<a download href=x>保存</a>".getBytes(StandardCharsets.UTF_8));
        try {
            Host host = new Host().start(new Intent(Intent.ACTION_VIEW).setClassName("cn.valtafen.verify",
                    HtmlViewerActivity.class.getName()).putExtra("uri", Uri.fromFile(lesson).toString())
                    .putExtra("kind", "html").putExtra("size", lesson.length()).putExtra("title", "作品课"));
            host.waitFor(1);
            DownloadListener downloads = shadowOf(host.find(WebView.class)).getDownloadListener();

            byte[] text = "学生的作文".getBytes(StandardCharsets.UTF_8);
            // The name parameter carries the percent-encoded file name, which must come back
            // decoded as the suggested title.
            downloads.onDownloadStart("data:text/plain;name=" + Uri.encode("作文.txt") + ";base64,"
                    + Base64.encodeToString(text, Base64.NO_WRAP), "ua", "", "", text.length);
            Intent request = picked(host, 1);
            assertEquals("作文.txt", request.getStringExtra(Intent.EXTRA_TITLE));
            File first = new File(folder, "first.txt");
            host.answer(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(first)));
            assertArrayEquals(text, Files.readAllBytes(first.toPath()));

            // The file name in the attachment header, not the last part of the URL, must become
            // the suggested title.
            downloads.onDownloadStart(teacher.address() + "/classroom-inbox.apk", "ua",
                    "attachment; filename=\"drawing.png\"", "image/png", drawing.length);
            request = picked(host, 2);
            assertEquals("drawing.png", request.getStringExtra(Intent.EXTRA_TITLE));
            File second = new File(folder, "second.png");
            host.answer(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(second)));
            assertArrayEquals(drawing, Files.readAllBytes(second.toPath()));

            // A data URL with no name and no base64 marker still has to open a save request.
            downloads.onDownloadStart("data:,hello", "ua", "", "text/plain", 5);
            request = picked(host, 3);
            // The request is cancelled first, so answering it again afterwards must not create the
            // file.
            host.answer(request, Activity.RESULT_CANCELED, null);
            File third = new File(folder, "third.txt");
            host.answer(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(third)));
            assertFalse(third.exists());
        } finally {
            teacher.stop();
        }
    }
}
