/*
 * Gathers a read-only snapshot of device policy, lock task and user restriction state, and shows
 * it in a dialog with copy and re-run buttons. collect sends every system query through read. read
 * turns any thrown exception or LinkageError into an entry in one shared errors array and returns
 * null, and later queries are skipped when the service they need came back null. From the self and
 * other owner flags it gets a conclusion code from DeviceControlCheckPolicy, then builds both a
 * readable report and a JSON object. show runs collect on a background thread, posts the result
 * back to the UI thread and keeps the latest Report, which the copy button reads.
 */
package cn.valtafen.verify;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A read-only diagnostic for device owner and lock task prerequisites. */
final class DeviceControlDiagnostics {
    /**
     * Supplier that may throw checked exceptions, so read can wrap each system call the same way.
     */
    interface Read<T> {
        T get() throws Exception;
    }

    /**
     * display is the shown text. copy is display plus a JSON section, except on the failure path
     * in show, where both hold the same message.
     */
    static final class Report {
        final String display;
        final String copy;

        Report(String display, String copy) {
            this.display = display;
            this.copy = copy;
        }
    }

    /** Runs one query; failures are recorded in {@code errors} and yield null. */
    private static <T> T read(String field, Read<T> reader, JSONArray errors) {
        // LinkageError is caught as well, so an API method missing on an older platform
        // (NoSuchMethodError) is logged as a failed field instead of crashing. Only the error's
        // simple class name is kept, never its message.
        try {
            return reader.get();
        } catch (Exception | LinkageError error) {
            JSONObject item = new JSONObject();
            put(item, "field", field);
            put(item, "error", error.getClass().getSimpleName());
            errors.put(item);
            return null;
        }
    }

    /**
     * A null value becomes JSONObject.NULL, so the key still appears in the output rather than
     * being dropped, and a JSON failure on one value cannot abort the report.
     */
    private static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value == null ? JSONObject.NULL : value);
        } catch (Exception ignored) {
        }
    }

    private static String bool(Boolean value) {
        return DeviceControlCheckPolicy.yesNo(value);
    }

    /**
     * Joins label and value with a full-width colon, one entry per line.
     */
    private static void line(StringBuilder text, String label, Object value) {
        text.append(label).append("：").append(value).append('\n');
    }

    /**
     * Blocking and free of UI, so show calls it off the main thread.
     */
    static Report collect(Context context) {
        JSONObject json = new JSONObject();
        JSONArray errors = new JSONArray();
        JSONArray admins = new JSONArray();
        String packageName = context.getPackageName();

        DevicePolicyManager policy = read("policyService",
                () -> (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE), errors);
        ActivityManager activityManager = read("activityService",
                () -> (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE), errors);
        UserManager userManager = read("userService",
                () -> (UserManager) context.getSystemService(Context.USER_SERVICE), errors);

        Boolean hasDeviceAdmin = read("deviceAdminFeature",
                () -> context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN), errors);
        // These three depend on the policy service; if it is null they stay null and print through
        // bool like a failed read.
        Boolean lockTaskPermitted = policy == null ? null : read("lockTaskPermitted",
                () -> policy.isLockTaskPermitted(packageName), errors);
        Boolean deviceOwner = policy == null ? null : read("selfDeviceOwner",
                () -> policy.isDeviceOwnerApp(packageName), errors);
        Boolean selfProfileOwner = policy == null ? null : read("selfProfileOwner",
                () -> policy.isProfileOwnerApp(packageName), errors);
        Integer lockTaskState = activityManager == null ? null : read("lockTaskState",
                activityManager::getLockTaskModeState, errors);
        // isManagedProfile is only called on API 24 (N) and later; below that the value stays null
        // and the display prints a version note instead.
        Boolean managedProfile = userManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                ? null : read("currentUserManagedProfile", userManager::isManagedProfile, errors);

        List<ComponentName> visibleAdmins = policy == null ? null : read("activeAdmins", policy::getActiveAdmins, errors);
        // getActiveAdmins may return null when no admins are active. A null list therefore can't
        // tell failure from empty, so the errors array is scanned for this field's entry. The scan
        // runs before the per-admin loop adds entries under other names.
        boolean adminsReadable = policy != null;
        for (int index = 0; index < errors.length(); index++) {
            if ("activeAdmins".equals(errors.optJSONObject(index).optString("field"))) adminsReadable = false;
        }
        // Counts this app's own admin too, and any null entries that the loop skips.
        int visibleAdminCount = visibleAdmins == null ? 0 : visibleAdmins.size();
        boolean otherDeviceOwner = false;
        boolean otherProfileOwner = false;
        List<String> visibleAdminLines = new ArrayList<>();
        if (visibleAdmins != null) {
            for (ComponentName admin : visibleAdmins) {
                if (admin == null) continue;
                String adminPackage = admin.getPackageName();
                // policy is non-null here, because visibleAdmins is only non-null when policy was.
                // Failures for several admins add repeated entries under the same field name.
                Boolean adminIsOwner = read("visibleAdminDeviceOwner", () -> policy.isDeviceOwnerApp(adminPackage), errors);
                Boolean adminIsProfileOwner = read("visibleAdminProfileOwner", () -> policy.isProfileOwnerApp(adminPackage), errors);
                // This app's own admin is still listed but does not set the other-owner flags.
                // Example: own admin plus a second package that is device owner gives
                // otherDeviceOwner true and a count of 2.
                if (!packageName.equals(adminPackage)) {
                    otherDeviceOwner |= Boolean.TRUE.equals(adminIsOwner);
                    otherProfileOwner |= Boolean.TRUE.equals(adminIsProfileOwner);
                }
                JSONObject item = new JSONObject();
                put(item, "component", admin.flattenToShortString());
                put(item, "deviceOwner", adminIsOwner);
                put(item, "profileOwner", adminIsProfileOwner);
                admins.put(item);
                visibleAdminLines.add(admin.flattenToShortString()
                        + "\n  设备所有者：" + bool(adminIsOwner)
                        + "；工作资料所有者：" + bool(adminIsProfileOwner));
            }
        }

        Bundle restrictions = userManager == null ? null : read("userRestrictions", userManager::getUserRestrictions, errors);
        // restrictionKeys and restrictionLabels are parallel arrays: the label at index i
        // describes the key at index i, so both must change together.
        String[] restrictionKeys = {
                UserManager.DISALLOW_INSTALL_APPS, UserManager.DISALLOW_UNINSTALL_APPS,
                UserManager.DISALLOW_APPS_CONTROL, UserManager.DISALLOW_FACTORY_RESET,
                UserManager.DISALLOW_SAFE_BOOT, UserManager.DISALLOW_DEBUGGING_FEATURES,
                UserManager.DISALLOW_ADD_USER, UserManager.DISALLOW_CONFIG_WIFI
        };
        String[] restrictionLabels = {
                "禁止安装应用", "禁止卸载应用", "限制应用管理", "禁止从设置恢复出厂",
                "限制安全模式", "限制调试功能", "禁止添加用户", "限制 Wi-Fi 配置"
        };
        JSONObject restrictionJson = new JSONObject();
        List<String> activeRestrictions = new ArrayList<>();
        for (int index = 0; index < restrictionKeys.length; index++) {
            // A missing key reads as false through getBoolean's default. With no Bundle, each key
            // is stored as JSON null, and the section below prints the cannot-read text.
            Boolean active = restrictions == null ? null : restrictions.getBoolean(restrictionKeys[index], false);
            put(restrictionJson, restrictionKeys[index], active);
            if (Boolean.TRUE.equals(active)) activeRestrictions.add(restrictionLabels[index]);
        }

        String conclusion = DeviceControlCheckPolicy.code(lockTaskPermitted, deviceOwner,
                selfProfileOwner, otherDeviceOwner, otherProfileOwner, visibleAdminCount);
        StringBuilder display = new StringBuilder();
        display.append("课堂收件箱 · 设备管控能力检测\n");
        display.append("【检测结论】\n").append(DeviceControlCheckPolicy.summary(conclusion)).append("\n\n");
        line(display, "App", BuildConfigVersion.NAME + "（" + BuildConfigVersion.CODE + "）");
        line(display, "设备", Build.MANUFACTURER + " / " + Build.MODEL);
        line(display, "Android", Build.VERSION.RELEASE + " · API " + Build.VERSION.SDK_INT);
        line(display, "系统版本", Build.DISPLAY);
        line(display, "安全补丁", Build.VERSION.SECURITY_PATCH);
        line(display, "本 App 包名", packageName);
        line(display, "系统提供设备管理功能", bool(hasDeviceAdmin));
        line(display, "本 App 已获锁定任务授权", bool(lockTaskPermitted));
        line(display, "本 App 是设备所有者", bool(deviceOwner));
        line(display, "本 App 是工作资料所有者", bool(selfProfileOwner));
        line(display, "当前用户属于工作资料", Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                ? "系统版本不提供此查询" : bool(managedProfile));
        line(display, "当前锁定状态", DeviceControlCheckPolicy.lockState(lockTaskState));
        display.append("\n【当前用户下可见的已激活管理员】\n");
        // Three cases: the list could not be read, it was read but empty, or it is listed.
        if (!adminsReadable) {
            display.append("无法完整读取，不能据此判断设备未受管理。\n");
        } else if (visibleAdminLines.isEmpty()) {
            display.append("本次未读取到。不能据此排除厂商管控或其他用户下的管理程序。\n");
        } else {
            for (String item : visibleAdminLines) display.append(item).append('\n');
        }
        display.append("\n【部分系统限制】\n");
        display.append(restrictions == null ? "无法读取"
                : activeRestrictions.isEmpty() ? "本次未读取到所检查的限制项"
                : TextUtils.join("、", activeRestrictions));
        display.append('\n');
        display.append("限制项存在不等于本 App 已获整机锁定权限。\n");
        // Failed fields are appended as raw JSON so the copied report shows exactly which queries
        // were refused.
        if (errors.length() > 0) display.append("\n【读取受限】\n").append(errors.toString()).append('\n');
        display.append("\n【检测范围】\n")
                .append("本次只读取公开系统信息，不启动锁定、不申请管理员、不执行恢复出厂，也不更改任何管理策略。\n")
                .append("无需连接老师端或互联网。报告不含配对码、老师 PIN、账号、序列号或 Android ID。复制后由老师自行发送。\n")
                .append("结果仅反映本次权限与当前用户；厂商扩展、隐藏管理及实际退出/重启行为仍需后续验证。\n");

        // capturedAtMs is wall-clock epoch milliseconds. Null results appear as JSON null through
        // put.
        put(json, "schema", 1);
        put(json, "readOnly", true);
        put(json, "capturedAtMs", System.currentTimeMillis());
        put(json, "app", BuildConfigVersion.NAME);
        put(json, "appCode", BuildConfigVersion.CODE);
        put(json, "package", packageName);
        put(json, "manufacturer", Build.MANUFACTURER);
        put(json, "model", Build.MODEL);
        put(json, "android", Build.VERSION.RELEASE);
        put(json, "sdk", Build.VERSION.SDK_INT);
        put(json, "firmware", Build.DISPLAY);
        put(json, "securityPatch", Build.VERSION.SECURITY_PATCH);
        put(json, "deviceAdminFeature", hasDeviceAdmin);
        put(json, "lockTaskPermitted", lockTaskPermitted);
        put(json, "selfDeviceOwner", deviceOwner);
        put(json, "selfProfileOwner", selfProfileOwner);
        put(json, "currentUserManagedProfile", managedProfile);
        put(json, "lockTaskState", lockTaskState);
        put(json, "activeAdminsReadable", adminsReadable);
        put(json, "visibleActiveAdmins", admins);
        put(json, "currentUserRestrictions", restrictionJson);
        put(json, "conclusionCode", conclusion);
        put(json, "errors", errors);

        // copy repeats the display text and then appends the compact JSON after a separator line.
        return new Report(display.toString(),
                display + "\n--- 结构化信息 ---\n" + json.toString());
    }

    /**
     * Builds views, so it must run on the UI thread. The buttons start with null listeners and are
     * rebound after show(): getButton only returns buttons once the dialog is shown, and replacing
     * the click listener stops AlertDialog from dismissing on tap.
     */
    static void show(Activity activity) {
        TextView body = new TextView(activity);
        body.setTextSize(15);
        body.setTextColor(Color.rgb(24, 62, 53));
        body.setBackgroundColor(Color.WHITE);
        body.setPadding(dp(activity, 18), dp(activity, 12), dp(activity, 18), dp(activity, 18));
        body.setTextIsSelectable(true);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.addView(body);

        AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("设备管控能力检测 · 只读")
                .setView(scrollView)
                .setPositiveButton("复制报告", null)
                .setNeutralButton("重新检测", null)
                .setNegativeButton("关闭", null)
                .create();
        // One-element arrays give the lambdas mutable state they can capture. They are only read
        // and written on the UI thread.
        Report[] current = new Report[1];
        boolean[] running = new boolean[1];

        dialog.show();
        // Clamps the scroll height to between 120dp and 460dp, leaving 220dp for title and
        // buttons. Example: 1920px tall at density 3 gives min(1380, 1920-660)=1260, and max(360,
        // 1260)=1260.
        int available = activity.getResources().getDisplayMetrics().heightPixels;
        scrollView.getLayoutParams().height = Math.max(dp(activity, 120),
                Math.min(dp(activity, 460), available - dp(activity, 220)));
        scrollView.requestLayout();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(25, 106, 94));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.rgb(25, 106, 94));
        Runnable runDetection = () -> {
            // Blocks overlapping runs; the copy and re-run buttons are also disabled until the
            // result arrives.
            if (running[0]) return;
            running[0] = true;
            // Cleared so that copy does nothing while a new run is in progress.
            current[0] = null;
            body.setText("正在读取系统授权信息…\n不会更改设备设置。");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            new Thread(() -> {
                Report result;
                try {
                    result = collect(activity.getApplicationContext());
                } catch (Exception | LinkageError error) {
                    String failure = "检测信息暂不可用：" + error.getClass().getSimpleName()
                            + "\n未更改系统设置。请截图交给老师。";
                    result = new Report(failure, failure);
                }
                Report finished = result;
                activity.runOnUiThread(() -> {
                    // Reset before the lifecycle check, so the flag is cleared even when the
                    // result is thrown away.
                    running[0] = false;
                    // Drops the result if the activity is closing or the dialog was dismissed, so
                    // no views of a dead window are touched.
                    if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
                    current[0] = finished;
                    body.setText(finished.display);
                    scrollView.scrollTo(0, 0);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                });
            }, "read-only-device-policy-check").start();
        };
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> runDetection.run());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Nothing to copy until a run has finished.
            if (current[0] == null) return;
            try {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("课堂收件箱设备管控检测", current[0].copy));
                Toast.makeText(activity, "检测报告已复制，可粘贴发送给老师", Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
                Toast.makeText(activity, "系统未允许复制，可截图报告", Toast.LENGTH_LONG).show();
            }
        });
        // The first detection starts at once, without waiting for a button.
        runDetection.run();
    }

    private static int dp(Activity activity, int value) {
        // Converts dp to pixels and rounds. Example: 18dp at density 2.75 gives 49.5, which rounds
        // to 50.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
