/*
 * Collects a diagnostic snapshot of device, permission, media-volume, speech and update state as
 * JSON, and keeps a failure log in the app's files directory. collect combines live system values
 * with status strings saved in the private "verify" preferences. failure appends entries to
 * diagnostics.txt, and for uncaught errors it also saves a crash summary that collect later
 * reports as javaCrash. show displays the collect result in a dialog that can copy it, or export
 * it together with the log through a share chooser.
 */
package cn.valtafen.verify;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONObject;

final class Diagnostics {
    /**
     * All puts run inside one try, so if any call throws, the object comes back holding only the
     * fields added before that point.
     */
    static JSONObject collect(Context context) {
        JSONObject value = new JSONObject();
        try {
            SharedPreferences preferences = context.getSharedPreferences("verify", Context.MODE_PRIVATE);
            value.put("app", BuildConfigVersion.NAME + " (" + BuildConfigVersion.CODE + ")");
            value.put("android", Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT);
            value.put("model", Build.MANUFACTURER + " / " + Build.MODEL);
            // getCurrentWebViewPackage exists only from API 26, so older devices and a null
            // package both report unknown.
            value.put("webview", Build.VERSION.SDK_INT >= 26 && WebView.getCurrentWebViewPackage() != null
                    ? WebView.getCurrentWebViewPackage().versionName : "unknown");
            value.put("microphone", context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED ? "allowed" : "denied");
            value.put("camera", context.checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED ? "allowed" : "denied");
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            value.put("mediaVolume", audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            value.put("mediaVolumeMax", audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            value.put("mediaMuted", audio.isStreamMute(AudioManager.STREAM_MUSIC));
            // The diagnostic/ entries fall back to fixed defaults such as not-opened or an empty
            // string, which tell a reader that nothing was recorded yet.
            value.put("speech", preferences.getString("diagnostic/speech", "not-opened"));
            value.put("speechProvider", "bundled-offline");
            value.put("speechModel", "matcha-zh-en-v1");
            value.put("offlineSpeech", preferences.getString("diagnostic/offlineSpeech", "not-prepared"));
            value.put("offlinePrepareMs", preferences.getLong("diagnostic/offlinePrepareMs", 0));
            value.put("speechError", preferences.getString("diagnostic/speechError", ""));
            value.put("localResource", preferences.getString("diagnostic/resource", ""));
            value.put("renderer", preferences.getString("diagnostic/renderer", "not-observed"));
            value.put("abis", TextUtils.join(",", Build.SUPPORTED_ABIS));
            JSONArray engines = new JSONArray();
            // The engine lookup has its own catch, so a package manager failure leaves an empty
            // array instead of ending the outer try and dropping every field after it.
            try {
                java.util.List<ResolveInfo> services =
                        context.getPackageManager().queryIntentServices(
                                new Intent(android.speech.tts.TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0);
                for (ResolveInfo service : services) {
                    if (service.serviceInfo != null) engines.put(service.serviceInfo.packageName);
                }
            } catch (Exception ignored) {}
            value.put("systemSpeechEngines", engines);
            value.put("speechPhase", preferences.getString("diagnostic/speechPhase", "not-attempted"));
            value.put("speechContext", preferences.getString("diagnostic/speechContext", "not-attempted"));
            value.put("iframeSpeech", preferences.getString("diagnostic/iframeSpeech", "not-attempted"));
            value.put("speechAttemptApp", preferences.getString("diagnostic/speechAttemptApp", ""));
            value.put("javaCrash", preferences.getString("diagnostic/javaCrash", ""));
            String previousExit = preferences.getString("diagnostic/processExit", "");
            // The stored exit record is embedded as a nested object; if it is not valid JSON, the
            // field is omitted rather than stored as text.
            if (!previousExit.isEmpty()) {
                try { value.put("lastProcessExit", new JSONObject(previousExit)); } catch (Exception ignored) {}
            }
            // Before API 26 there is no per-app install permission to query, so install is
            // reported allowed without asking the package manager.
            value.put("install", Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls()
                    ? "allowed" : "denied");
            value.put("updateState", preferences.getString("remote/state", preferences.getString("update/state", "")));
            value.put("errorCode", preferences.getString("remote/error", ""));
        } catch (Exception ignored) {}
        return value;
    }

    static void event(Context context, String name, Exception error) {
        // Passes name through as the log tag, so events and failures share one file and one
        // format.
        failure(context, name, error);
    }

    /**
     * Static synchronized, so calls from different threads in this process append whole entries
     * one at a time; any I/O or preference error is swallowed, so logging never throws into the
     * caller.
     */
    static synchronized void failure(Context context, String tag, Throwable error) {
        try {
            File file = new File(context.getFilesDir(), "diagnostics.txt");
            // Start a fresh log once it grows past 1 MiB or is older than a week.
            if (file.length() > 1024L * 1024L || System.currentTimeMillis() - file.lastModified() > 7L * 24L * 60L * 60L * 1000L) {
                try (FileOutputStream clear = new FileOutputStream(file)) {
                    clear.write(new byte[0]);
                }
            }
            try (FileWriter writer = new FileWriter(file, true)) {
                // Each entry is a header line of epoch milliseconds, tag and simple exception
                // name, followed by indented frames; frames outside the cn.valtafen.verify package
                // are dropped.
                writer.write(System.currentTimeMillis() + " " + tag + " " + error.getClass().getSimpleName() + "\n");
                for (StackTraceElement item : error.getStackTrace()) {
                    if (item.getClassName().startsWith("cn.valtafen.verify")) writer.write("  " + item + "\n");
                }
            }
            // Only the UNCAUGHT tag also saves a summary, using the fully qualified class name and
            // the same package-filtered frames; it replaces any earlier summary, and commit writes
            // it synchronously before returning.
            if ("UNCAUGHT".equals(tag)) {
                StringBuilder summary = new StringBuilder(error.getClass().getName());
                for (StackTraceElement item : error.getStackTrace()) {
                    if (!item.getClassName().startsWith("cn.valtafen.verify")) continue;
                    summary.append("\n").append(item);
                }
                context.getSharedPreferences("verify", Context.MODE_PRIVATE)
                        .edit().putString("diagnostic/javaCrash", summary.toString()).commit();
            }
        } catch (Exception ignored) {}
    }

    static void show(Activity activity) {
        String summary = collect(activity).toString();
        new AlertDialog.Builder(activity).setTitle("课堂收件箱诊断")
                .setMessage(summary)
                .setPositiveButton("复制", (dialog, which) -> ((ClipboardManager) activity.getSystemService(
                        Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("课堂诊断", summary)))
                .setNeutralButton("导出", (dialog, which) -> {
                    try {
                        // The export file is rewritten on each export, first with the JSON summary
                        // and then with every line of diagnostics.txt if that log exists.
                        File emergency = new File(activity.getCacheDir(), "emergency");
                        emergency.mkdirs();
                        File exported = new File(emergency, "diagnostic.txt");
                        try (FileWriter writer = new FileWriter(exported)) {
                            writer.write(summary + "\n");
                            File crashed = new File(activity.getFilesDir(), "diagnostics.txt");
                            if (crashed.isFile()) {
                                try (BufferedReader reader = new BufferedReader(new FileReader(crashed))) {
                                    String line;
                                    while ((line = reader.readLine()) != null) writer.write(line + "\n");
                                }
                            }
                        }
                        // The content URI is assembled by hand with authority packageName.files
                        // and path emergency/diagnostic.txt, so it resolves only through a content
                        // provider registered under that authority.
                        Uri uri = new Uri.Builder().scheme("content")
                                .authority(activity.getPackageName() + ".files")
                                .appendPath("emergency").appendPath(exported.getName()).build();
                        // The read-grant flag together with the clip data lets the app picked in
                        // the chooser open the URI without file access of its own.
                        Intent intent = new Intent(Intent.ACTION_SEND)
                                .setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setClipData(ClipData.newRawUri("诊断", uri));
                        activity.startActivity(Intent.createChooser(intent, "导出诊断"));
                    } catch (Exception error) {
                        // Any failure here, whether writing the file or finding an app to share
                        // to, ends in the same toast.
                        Toast.makeText(activity, "没有可用的导出应用", Toast.LENGTH_LONG).show();
                    }
                }).setNegativeButton("关闭", null).show();
    }
}
