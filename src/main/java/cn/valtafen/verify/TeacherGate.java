/*
 * Guards a teacher-only action behind an emergency PIN kept in the "verify" preferences. open
 * shows a PIN dialog only when a PIN is stored and its teacher/server value matches trustedServer;
 * otherwise it shows a notice asking the teacher to set one up, and during a lockout it shows only
 * a toast. The entered PIN is hashed with PBKDF2 on a worker thread, and the UI thread then runs
 * action on a match or counts a failure. The dialog closes when the activity pauses or is
 * destroyed, after two minutes, or once a result arrives.
 */
package cn.valtafen.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

final class TeacherGate {
    static void open(Activity activity, Runnable action) {
        SharedPreferences prefs = activity.getSharedPreferences("verify", Activity.MODE_PRIVATE);
        // The two defaults differ, so if both server keys are absent they never match and the
        // setup notice is shown instead.
        if (prefs.getString("trustedServer", "").equals(prefs.getString("teacher/server", "missing"))
                && !prefs.getString("teacher/pin", "").isEmpty()) {
            // teacher/locked holds an epoch-millisecond deadline, and the default of 0 means no
            // lockout.
            if (System.currentTimeMillis() < prefs.getLong("teacher/locked", 0))
                Toast.makeText(activity, "尝试次数过多，请 5 分钟后再试", Toast.LENGTH_LONG).show();
            else {
                EditText input = new EditText(activity);
                // The password variation of the number class masks the digits.
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                input.setHint("老师 PIN");
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("老师操作").setView(input)
                    .setPositiveButton("验证", null).setNegativeButton("取消", null).create();
                dialog.show();
                Application app = activity.getApplication();
                // Close the PIN dialog as soon as the owning activity leaves the foreground.
                Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
                    public void onActivityCreated(Activity created, Bundle state) {}
                    public void onActivityStarted(Activity started) {}
                    public void onActivityResumed(Activity resumed) {}
                    public void onActivityPaused(Activity paused) { if (paused == activity) dialog.dismiss(); }
                    public void onActivityStopped(Activity stopped) {}
                    public void onActivitySaveInstanceState(Activity saved, Bundle state) {}
                    public void onActivityDestroyed(Activity destroyed) { if (destroyed == activity) dialog.dismiss(); }
                };
                app.registerActivityLifecycleCallbacks(lifecycle);
                // Unregistering on every dismissal, whatever its cause, keeps the callbacks from
                // outliving the dialog.
                dialog.setOnDismissListener(closed -> app.unregisterActivityLifecycleCallbacks(lifecycle));
                // Closes an unanswered dialog after 120 000 ms, which is two minutes.
                new Handler().postDelayed(dialog::dismiss, 120_000);
                // The listener is attached to the button after show(), because only then does the
                // button exist, and replacing the builder's handler stops a click from closing the
                // dialog before the check finishes.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
                    String pin = input.getText().toString();
                    input.setText("");
                    // Disabling the button blocks repeat submissions while the hash runs; the
                    // dialog is dismissed afterwards, so the button is never re-enabled.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    // The stored value is captured now so that the UI thread can confirm later
                    // that the PIN did not change while hashing.
                    String encoded = prefs.getString("teacher/pin", "");
                    new Thread(() -> {
                        boolean ok = false;
                        try {
                            // Stored PIN is JSON with a hex salt, an iteration count and a hex PBKDF2 digest.
                            JSONObject stored = new JSONObject(encoded);
                            String saltHex = stored.getString("salt");
                            // Two hex characters make one byte, so "0a1b" gives {0x0a, 0x1b}; bad
                            // hex throws and leaves ok false.
                            byte[] salt = new byte[saltHex.length() / 2];
                            for (int i = 0; i < salt.length; i++)
                                salt[i] = (byte) Integer.parseInt(saltHex.substring(i * 2, i * 2 + 2), 16);
                            byte[] digest = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(pin.toCharArray(), salt,
                                    stored.getInt("iterations"), 256)).getEncoded();
                            StringBuilder actual = new StringBuilder();
                            // Each of the 32 digest bytes becomes two lowercase hex digits, 64
                            // characters in total.
                            for (byte x : digest) actual.append(String.format(Locale.US, "%02x", x & 255));
                            // The byte comparison is case-sensitive, so the stored digest must
                            // also be lowercase hex.
                            ok = MessageDigest.isEqual(actual.toString().getBytes("UTF-8"), stored.getString("digest").getBytes("UTF-8"));
                        } catch (Exception error) {
                            Diagnostics.event(activity, "PIN_VERIFY", error);
                        }
                        boolean valid = ok;
                        activity.runOnUiThread(() -> {
                            // If the dialog already closed by timeout or pause, the result is
                            // dropped and no failure is counted.
                            if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
                            dialog.dismiss();
                            // A correct PIN is accepted only if the stored PIN still equals the
                            // one that was hashed.
                            if (valid && encoded.equals(prefs.getString("teacher/pin", ""))) {
                                prefs.edit().putInt("teacher/failures", 0).remove("teacher/locked").apply();
                                action.run();
                            } else {
                                int failures = prefs.getInt("teacher/failures", 0) + 1;
                                SharedPreferences.Editor changes = prefs.edit().putInt("teacher/failures", failures);
                                // The fifth failure sets a 300 000 ms (five-minute) lock and
                                // resets the count, so the next lock needs five more failures.
                                if (failures >= 5) changes.putLong("teacher/locked", System.currentTimeMillis() + 300_000).putInt("teacher/failures", 0);
                                changes.apply();
                                Toast.makeText(activity, "PIN 不正确", Toast.LENGTH_LONG).show();
                            }
                        });
                    }, "teacher-pin").start();
                });
            }
        } else new AlertDialog.Builder(activity).setMessage("请老师先在电脑端设置应急 PIN，并让平板联网同步。")
            .setPositiveButton("知道了", null).show();
    }
}
