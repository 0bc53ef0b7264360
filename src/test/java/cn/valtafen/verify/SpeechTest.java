/*
 * Robolectric tests of the offline speech bridge in HtmlViewerActivity. Commands are fed by
 * reflection into SpeechCompat's private message method, and replies posted to a local
 * JavaScriptReplyProxy are parsed and collected in received. next() polls that list for a reply
 * type. HostAudio.SAMPLES is read before and after speaking to measure how much audio was
 * produced. The tests cover speaking Chinese and English, cancel, the refusal reasons, and
 * repairing or reporting the model files.
 */
package cn.valtafen.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * A copy-on-write list, so iterating in next() cannot throw while replies are added.
     */
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final JavaScriptReplyProxy page = new JavaScriptReplyProxy() {
        @Override public void postMessage(String message) {
            // Every text reply must be valid JSON; a parse failure is rethrown unchecked so it
            // cannot pass silently.
            try { received.add(new JSONObject(message)); } catch (Exception error) { throw new IllegalStateException(error); }
        }
        // Binary replies are ignored.
        @Override public void postMessage(byte[] message) { }
    };
    private Host host;
    private SpeechCompat speech;
    private Method message;

    /**
     * Clears the static OfflineSpeech.shared field so no engine is carried over from an earlier
     * test; the model test calls this again mid-test.
     */
    @Before public void freshEngine() throws Exception {
        Field shared = OfflineSpeech.class.getDeclaredField("shared");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    @After public void close() { Host.closeAll(); }

    private void openLesson() throws Exception {
        // A temporary HTML lesson, opened by file Uri together with its size.
        File lesson = new File(Files.createTempDirectory("speech").toFile(), "第一课.html");
        Files.write(lesson.toPath(), "<p>春眠不觉晓</p>".getBytes(StandardCharsets.UTF_8));
        host = new Host().start(new Intent().setClassName("cn.valtafen.verify", HtmlViewerActivity.class.getName())
                .putExtra("uri", Uri.fromFile(lesson).toString()).putExtra("size", lesson.length()));
        Field field = HtmlViewerActivity.class.getDeclaredField("speech");
        field.setAccessible(true);
        // The viewer's speech field and the private message method are reached by reflection, so
        // commands go in without any page script.
        speech = (SpeechCompat) field.get(host.top());
        message = SpeechCompat.class.getDeclaredMethod("message", JSONObject.class, JavaScriptReplyProxy.class);
        message.setAccessible(true);
        // init must answer ready before any speak command is sent.
        send("{\"command\":\"init\"}");
        assertEquals("ready", next("ready").getString("type"));
    }

    private void send(String json) throws Exception {
        // Each command is tagged with document doc1, and the host settles before replies are read.
        JSONObject value = new JSONObject(json).put("document", "doc1");
        message.invoke(speech, value, page);
        host.settle();
    }

    private void gesture() {
        long now = SystemClock.uptimeMillis();
        // A down event on the WebView at (5, 5) counts as the user gesture; without it, speak is
        // refused as not-allowed.
        host.find(WebView.class).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    private JSONObject next(String type) {
        for (int step = 0; step < 100; step++) {
            // Removes and returns only the first reply of the given type, leaving the others for
            // later calls; it gives up after 100 polls of 0.1.
            for (JSONObject item : received) if (item.optString("type").equals(type)) { received.remove(item); return item; }
            host.waitFor(0.1);
        }
        throw new AssertionError("no " + type + " in " + received);
    }

    @Test public void speaksChineseAndEnglishAndCancelInterrupts() throws Exception {
        openLesson();
        gesture();
        // Taken before the first clip, so chinese ends up as that clip's sample count.
        long before = HostAudio.SAMPLES.get();
        send("{\"command\":\"speak\",\"id\":\"1\",\"text\":\"春眠不觉晓\",\"lang\":\"zh-CN\"}");
        assertEquals("1", next("start").getString("id"));
        assertEquals("1", next("end").getString("id"));
        long chinese = HostAudio.SAMPLES.get() - before;
        assertTrue(chinese > 0);
        send("{\"command\":\"speak\",\"id\":\"2\",\"text\":\"Spring morning, birds are singing everywhere.\",\"voice\":\"classroom-offline-en\"}");
        assertEquals("2", next("end").getString("id"));
        // The English clip must add samples beyond the Chinese one.
        assertTrue(HostAudio.SAMPLES.get() - before > chinese);
        received.clear();
        long third = HostAudio.SAMPLES.get();
        send("{\"command\":\"speak\",\"id\":\"3\",\"text\":\"春眠不觉晓，处处闻啼鸟。\",\"lang\":\"zh-CN\"}");
        assertEquals("3", next("start").getString("id"));
        // Cancelling while clip 3 plays must end it with an interrupted error carrying its id.
        send("{\"command\":\"cancel\"}");
        JSONObject interrupted = next("error");
        assertEquals("3", interrupted.getString("id"));
        assertEquals("interrupted", interrupted.getString("error"));
        // The clip, twice the first one's text, stops while playing, well short of its length.
        host.waitFor(0.5);
        assertTrue(HostAudio.SAMPLES.get() - third < chinese * 3 / 2);
    }

    @Test public void refusesWhatItCannotSay() throws Exception {
        openLesson();
        // No gesture has been made yet, so this first speak is refused.
        send("{\"command\":\"speak\",\"id\":\"1\",\"text\":\"春\",\"lang\":\"zh-CN\"}");
        assertEquals("not-allowed", next("error").getString("error"));
        gesture();
        // French has no voice, so it is refused as language-unavailable.
        send("{\"command\":\"speak\",\"id\":\"2\",\"text\":\"bonjour\",\"lang\":\"fr-FR\"}");
        assertEquals("language-unavailable", next("error").getString("error"));
        received.clear();
        long third = HostAudio.SAMPLES.get();
        // An empty text is expected to be refused as text-too-long.
        send("{\"command\":\"speak\",\"id\":\"3\",\"text\":\"\",\"lang\":\"zh-CN\"}");
        assertEquals("text-too-long", next("error").getString("error"));
        // This sentence is expected to contain a word the English voice cannot say, so it is
        // refused as word-unavailable.
        send("{\"command\":\"speak\",\"id\":\"4\",\"text\":\"Good morning, astronaut\",\"lang\":\"en-US\"}");
        assertEquals("word-unavailable", next("error").getString("error"));
    }

    @Test public void aDamagedModelFileIsCopiedAgainAndAMissingManifestIsReported() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File tokens = new File(app.getNoBackupFilesDir(), "offline-speech/matcha-v1/tokens.txt");
        tokens.getParentFile().mkdirs();
        // A corrupted tokens.txt in the no-backup model folder must be copied again during
        // prepare, after which the file starts with "_ 0".
        Files.write(tokens.toPath(), "damaged".getBytes(StandardCharsets.UTF_8));
        String[] state = new String[1];
        OfflineSpeech.get(app).prepare((ready, value) -> state[0] = value);
        // Polls up to 100 times, 50 ms apart, until the callback reports a state.
        for (int step = 0; step < 100 && state[0] == null; step++) Thread.sleep(50);
        assertEquals("offline-ready", state[0]);
        assertTrue(new String(Files.readAllBytes(tokens.toPath()), StandardCharsets.UTF_8).startsWith("_ 0"));

        freshEngine();
        AssetManager empty = AssetManager.class.getDeclaredConstructor().newInstance();
        // A wrapper context with an empty AssetManager, which also returns itself as application
        // context, so the engine finds no model assets.
        Context withoutModel = new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { return empty; }
        };
        state[0] = null;
        OfflineSpeech.get(withoutModel).prepare((ready, value) -> state[0] = value);
        for (int step = 0; step < 100 && state[0] == null; step++) Thread.sleep(50);
        assertEquals("offline-model-unavailable", state[0]);
        // After a short pause the diagnostics report must carry the same unavailable state.
        Thread.sleep(100);
        assertEquals("offline-model-unavailable", Diagnostics.collect(app).getString("offlineSpeech"));
    }
}
