/*
 * Connects speech requests from the page in a WebView to an on-device speech engine. The
 * constructor injects a script at document start and listens for JSON messages on a named bridge,
 * passing on only string messages from the main frame whose origin matches the loaded page. A page
 * document binds itself with init, then may ask to speak, cancel or report state; answers go back
 * through the stored reply proxy, tagged with the document id. Speaking needs the flags set by
 * userGesture and resume, and generation plus the active utterance key discard callbacks from an
 * earlier page or utterance. Progress and errors are recorded under diagnostic keys in the
 * "verify" preferences.
 */
package cn.valtafen.verify;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpeechCompat {
    private final Activity activity;
    private final WebView web;
    /**
     * Id of the page document bound by its first init; it is empty until then and again after
     * navigated.
     */
    private String document = "";
    private JavaScriptReplyProxy reply;
    private final OfflineSpeech offline;
    private final AudioManager audio;
    private final AudioManager.OnAudioFocusChangeListener focusChange;
    /**
     * Key of the utterance now playing, as generation:id, for example "3:17"; empty when nothing
     * plays.
     */
    private String active = "";
    /**
     * Incremented on each navigation, so prepare callbacks and utterance keys from the old page no
     * longer match.
     */
    private int generation;
    private boolean activated;
    private boolean visible;
    /**
     * initialized and failed hold the result of preparing the engine, and both are false before or
     * during preparation; they survive navigation, so a later page is answered with ready at once.
     */
    private boolean initialized;
    private boolean failed;
    private boolean destroyed;
    private long lastWaitingToast;
    private AudioFocusRequest focusRequest;

    SpeechCompat(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        this.offline = OfflineSpeech.get(activity);
        this.audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
        // Full or transient loss of audio focus stops speech on the UI thread, and other focus
        // changes are ignored.
        this.focusChange = change -> {
            if (change == AudioManager.AUDIOFOCUS_LOSS
                    || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                activity.runOnUiThread(this::stop);
            }
        };
        try {
            // Both WebView features are needed; without them only the state is recorded and no
            // bridge is installed.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                    || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                state("webview-too-old");
                return;
            }
            // Listener and script are offered to every origin, and the origin check inside the
            // listener narrows which messages are acted on.
            Set<String> origins = Collections.singleton("*");
            WebViewCompat.addWebMessageListener(web, "__classroomSpeechBridge", origins,
                    (view, message, messageOrigin, mainFrame, replyProxy) -> {
                        if (destroyed || !mainFrame || activity.isFinishing()) return;
                        String expected = webOrigin(web.getUrl());
                        String actual = webOrigin(messageOrigin.toString());
                        // Only string messages from the main frame of the loaded page's origin are accepted.
                        if (actual.isEmpty() || !actual.equals(expected)
                                || message.getType() != WebMessageCompat.TYPE_STRING) return;
                        String json = message.getData();
                        // Null payloads and payloads over 40,000 characters are dropped before
                        // parsing.
                        if (json == null || json.length() > 40_000) return;
                        try {
                            message(new JSONObject(json), replyProxy);
                        } catch (Exception error) {
                            Diagnostics.event(activity, "SPEECH_MESSAGE", error);
                        }
                    });
            WebViewCompat.addDocumentStartJavaScript(web, script(), origins);
            state("compatibility-installed");
        } catch (Exception | LinkageError ignored) {
            state("webview-bridge-unavailable");
        }
    }

    private String script() throws Exception {
        // A missing speech_compat resource gives id 0, and openRawResource then throws, which the
        // constructor records as bridge unavailable.
        int id = activity.getResources().getIdentifier(
                "speech_compat", "raw", activity.getPackageName());
        try (InputStream input = activity.getResources().openRawResource(id);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // Equivalent to JavaScript scheme/host/port; default ports are omitted.
    private static String webOrigin(String value) {
        try {
            Uri uri = Uri.parse(value);
            String scheme = uri.getScheme();
            if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    || uri.getHost() == null || uri.getUserInfo() != null) return "";
            int port = uri.getPort();
            // An out-of-range port yields "", and the listener rejects an empty origin.
            if (port == 0 || port > 65_535) return "";
            return scheme.toLowerCase(Locale.US) + "://"
                    + uri.getHost().toLowerCase(Locale.US)
                    + (port < 0 || ("https".equalsIgnoreCase(scheme) && port == 443)
                    || ("http".equalsIgnoreCase(scheme) && port == 80)
                    ? "" : ":" + port);
        } catch (Exception ignored) {
            return "";
        }
    }

    void userGesture() {
        // Speaking is refused until this sets activated, and navigated clears it again.
        activated = true;
    }

    void navigated() {
        // stop runs first, so the interrupted reply still reaches the old page's reply proxy
        // before it is dropped.
        stop();
        generation++;
        document = "";
        reply = null;
        activated = false;
    }

    private void message(JSONObject data, JavaScriptReplyProxy replyProxy) throws Exception {
        String documentId = data.optString("document", "");
        // A message whose document id is missing or not 1 to 80 of these characters is ignored,
        // whatever its command.
        if (!documentId.matches("[A-Za-z0-9_-]{1,80}")) return;
        String command = data.optString("command", "");
        if (command.equals("init")) {
            // The first init binds the document; init from another id is ignored until navigated
            // clears it, while a repeat from the same id refreshes the reply proxy.
            if (!document.isEmpty() && !document.equals(documentId)) return;
            document = documentId;
            reply = replyProxy;
            if (initialized || failed) ready(); else initialize();
            return;
        }
        // Every other command must come from the bound document.
        if (!documentId.equals(document)) return;
        if (command.equals("frame-state")) {
            String state = data.optString("state", "");
            if (state.matches("channel-issued|channel-ready|request-accepted|not-focused|not-visible")) {
                activity.getSharedPreferences("verify", Activity.MODE_PRIVATE)
                        .edit()
                        .putString("diagnostic/iframeSpeech", state)
                        .apply();
            }
            return;
        }
        if (command.equals("waiting")) {
            long now = SystemClock.elapsedRealtime();
            // The hint toast shows at most once every 5 seconds, and only while activated and
            // visible.
            if (activated && visible && now - lastWaitingToast > 5_000) {
                lastWaitingToast = now;
                Toast.makeText(activity, "正在准备离线朗读，稍后可再次点击朗读。",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (command.equals("cancel")) {
            stop();
            return;
        }
        if (!command.equals("speak")) return;
        String id = data.optString("id", "");
        if (!id.matches("[0-9]{1,12}")) return;
        // Permission is checked before engine readiness, so without a gesture, visibility and
        // window focus the answer is not-allowed even when the engine is unprepared.
        if (!activated || !visible || !activity.hasWindowFocus()) {
            error(id, "not-allowed");
            return;
        }
        if (!initialized || failed) {
            error(id, "synthesis-unavailable");
            return;
        }
        activity.getSharedPreferences("verify", Activity.MODE_PRIVATE)
                .edit()
                .putString("diagnostic/speechContext",
                        data.optBoolean("frame", false) ? "iframe-relay" : "top-level")
                .apply();
        String text = data.optString("text", "");
        if (text.isEmpty() || text.length() > 5_000) {
            error(id, "text-too-long");
            return;
        }
        // Any utterance already playing is interrupted first, so the page gets its interrupted
        // error before this one starts.
        stop();
        String language = data.optString("lang", "zh-CN");
        String voice = data.optString("voice", "");
        // Choosing one of the two offline voices overrides lang; for example voice
        // "classroom-offline-en" with lang "zh-CN" speaks as "en-US".
        if (voice.equals("classroom-offline-zh")) language = "zh-CN";
        else if (voice.equals("classroom-offline-en")) language = "en-US";
        // The tag must have the shape of a language tag such as "zh-Hans-CN", and the next check
        // passes only Chinese or English prefixes.
        if (!language.matches("[A-Za-z]{2,8}(-[A-Za-z0-9]{1,8}){0,3}")) {
            error(id, "language-unavailable");
            return;
        }
        String normalized = language.toLowerCase(Locale.US);
        if (!normalized.startsWith("zh") && !normalized.startsWith("en")) {
            error(id, "language-unavailable");
            return;
        }
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // When focus is refused, releaseFocus clears the pending request before the error is sent.
        if (!focus(attributes)) {
            releaseFocus();
            error(id, "audio-busy");
            return;
        }
        // The key ties later playback callbacks to this page generation and request id.
        String utterance = generation + ":" + id;
        active = utterance;
        offline.speak(text, language,
                (float) number(data, "rate", 1.0, 0.5, 2.0),
                (float) number(data, "pitch", 1.0, 0.5, 2.0),
                (float) number(data, "volume", 1.0, 0.0, 1.0),
                new OfflineSpeech.Playback() {
                    @Override
                    public void start() {
                        event(utterance, "start", null);
                    }

                    @Override
                    public void end() {
                        event(utterance, "end", null);
                    }

                    @Override
                    public void error(String reason) {
                        event(utterance, "error", reason);
                    }
                });
    }

    /**
     * Missing or non-finite values use the fallback and the rest are clamped, so rate 3.0 becomes
     * 2.0 and volume -1 becomes 0.0.
     */
    private static double number(JSONObject data, String name, double fallback,
                                 double minimum, double maximum) {
        double value = data.optDouble(name, fallback);
        if (Double.isNaN(value) || Double.isInfinite(value)) return fallback;
        return Math.max(minimum, Math.min(maximum, value));
    }

    private void initialize() {
        state("offline-preparing");
        // The token drops the result if navigation happened during preparation, and a later init
        // then starts preparation again.
        int token = generation;
        offline.prepare((ok, reason) -> activity.runOnUiThread(() -> {
            if (destroyed || generation != token) return;
            initialized = ok;
            failed = !ok;
            state(reason);
            ready();
        }));
    }

    private void ready() {
        JSONArray voices = new JSONArray();
        try {
            if (initialized) {
                // Both offline voices are offered only after a successful prepare, with Chinese as
                // the default; after a failure the list is empty and error is set.
                for (String language : new String[] {"zh-CN", "en-US"}) {
                    JSONObject voice = new JSONObject();
                    voice.put("voiceURI", language.startsWith("zh")
                            ? "classroom-offline-zh" : "classroom-offline-en");
                    voice.put("name", language.startsWith("zh")
                            ? "课堂离线中文" : "课堂离线英文");
                    voice.put("lang", language);
                    voice.put("localService", true);
                    voice.put("default", language.startsWith("zh"));
                    voices.put(voice);
                }
            }
            JSONObject message = new JSONObject();
            message.put("type", "ready");
            message.put("voices", voices);
            message.put("error", failed ? "synthesis-unavailable" : "");
            send(message);
        } catch (Exception error) {
            Diagnostics.event(activity, "SPEECH_VOICES", error);
        }
    }

    private void event(String utterance, String type, String error) {
        activity.runOnUiThread(() -> {
            // event switches to the UI thread before touching state, and callbacks for an
            // utterance that was stopped or replaced no longer match active and are dropped.
            if (destroyed || !utterance.equals(active)) return;
            String id = utterance.substring(utterance.indexOf(':') + 1);
            // start keeps the utterance active, while end and error finish it and give up audio
            // focus.
            if (!type.equals("start")) {
                active = "";
                releaseFocus();
            }
            try {
                JSONObject message = new JSONObject();
                message.put("type", type);
                message.put("id", id);
                if (error != null) {
                    message.put("error", error);
                    state(error);
                    activity.getSharedPreferences("verify", Activity.MODE_PRIVATE)
                            .edit().putString("diagnostic/speechError", error).apply();
                    if (error.equals("word-unavailable")) {
                        Toast.makeText(activity,
                                "离线词典暂不支持这段内容中的部分英文词，请老师查看诊断。",
                                Toast.LENGTH_LONG).show();
                    }
                } else if (type.equals("end")) {
                    state("offline-ready");
                    activity.getSharedPreferences("verify", Activity.MODE_PRIVATE)
                            .edit().putString("diagnostic/speechError", "").apply();
                }
                send(message);
            } catch (Exception ignored) {
            }
        });
    }

    private void error(String id, String code) {
        // Interruptions are normal and are not stored as the last speech error.
        if (!code.equals("interrupted")) {
            activity.getSharedPreferences("verify", Activity.MODE_PRIVATE)
                    .edit().putString("diagnostic/speechError", code).apply();
        }
        try {
            JSONObject message = new JSONObject();
            message.put("type", "error");
            message.put("id", id);
            message.put("error", code);
            send(message);
        } catch (Exception ignored) {
        }
    }

    private void send(JSONObject message) {
        if (reply == null || destroyed) return;
        try {
            // Every reply carries the bound document id, and nothing is sent before init or after
            // close.
            message.put("document", document);
            reply.postMessage(message.toString());
        } catch (Exception ignored) {
        }
    }

    private boolean focus(AudioAttributes attributes) {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusChange)
                    .build();
            result = audio.requestAudioFocus(focusRequest);
        } else {
            result = audio.requestAudioFocus(focusChange,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void releaseFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        } else {
            // Before Android O, focus is abandoned through the listener, so no stored request is
            // needed.
            audio.abandonAudioFocus(focusChange);
        }
    }

    void stop() {
        // active is cleared before the engine is stopped, so event ignores any callback the stop
        // causes; interrupted is sent only if something was playing.
        String current = active;
        active = "";
        offline.stop();
        releaseFocus();
        if (!current.isEmpty()) error(current.substring(current.indexOf(':') + 1), "interrupted");
    }

    void resume() {
        visible = true;
    }

    void pause() {
        // Going to the background blocks new speech and interrupts current speech.
        visible = false;
        stop();
    }

    private void state(String value) {
        activity.getSharedPreferences("verify", Activity.MODE_PRIVATE)
                .edit().putString("diagnostic/speech", value).apply();
    }

    void close() {
        // stop runs before destroyed is set, so the interrupted message can still be sent.
        stop();
        destroyed = true;
        reply = null;
    }
}
