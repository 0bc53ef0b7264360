// The host's part of running the app under Robolectric, as Android would do it: starts this app's
// activities and services when the app asks for them and hands results back, lets time pass,
// feeds the camera, and finds, taps and types into what is on the screen. An intent meant for
// another app is recorded and printed; the app's activity is paused and stopped while that app is
// in front, and comes back with its answer (a folder picked, screen capture allowed) or on "back".
// When a test or a run is done, the host closes the app as Android would (closeAll).
package cn.valtafen.verify;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

public final class Host {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<ActivityController<? extends Activity>, ShadowActivity.IntentForResult> requests = new LinkedHashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public final List<Intent> external = new ArrayList<>();
    /** What another app that is now in front was started with, or null while the app is in front. */
    private ShadowActivity.IntentForResult away;
    /** Camera frames shown so far. */
    private int frames;
    public final Application application = RuntimeEnvironment.getApplication();
    /** The hosts made since the last closeAll. */
    private static final List<Host> open = new ArrayList<>();

    public Host() {
        open.add(this);
        // The user allows what the app asks for.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        HostStorage.install();
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .signingInfo = HostPackages.release();
    }

    public Host start() {
        return start(new Intent(application, MainActivity.class));
    }

    /** Starts the activity the intent names, as the launcher or another app would. */
    public Host start(Intent intent) {
        Class<? extends Activity> type = classOf(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true));
        settle();
        return this;
    }

    /**
     * A test or a run is done: each host closes what it started as Android closes an app (its
     * activities finished and destroyed, its services stopped), so the app's work that comes late
     * finds them gone.
     */
    public static void closeAll() {
        for (Host host : open) {
            if (!host.stack.isEmpty() && host.away == null) host.stack.peek().pause().stop();
            for (ActivityController<? extends Activity> activity : host.stack) {
                activity.get().finish();
                activity.destroy();
            }
            host.stack.clear();
            host.services.values().forEach(ServiceController::destroy);
            host.services.clear();
        }
        open.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the system's screen-capture dialog. */
    public void capture(boolean allow) {
        Intent request = latest(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().contains("MediaProjectionPermission"), "没有屏幕共享授权请求");
        answer(request, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow ? HostScreen.grant() : null);
    }

    /** The user picks a folder under the device's storage in the system folder picker, or cancels (null). */
    public void pick(String folder) {
        Intent request = latest(intent -> Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction()), "没有选择文件夹的请求");
        answer(request, folder == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, folder == null ? null
                : new Intent().setData(HostStorage.tree(folder)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    }

    /** The user answers the system's permission dialog over the top activity: it pauses, hears the answer and resumes. */
    public void permission(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("没有权限请求");
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(application).grantPermissions(request.requestedPermissions);
        stack.peek().pause();
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        stack.peek().resume();
        settle();
    }

    /** The latest request to another app that matches, or fails with that message. */
    private Intent latest(java.util.function.Predicate<Intent> matches, String missing) {
        for (int index = external.size() - 1; index >= 0; index--)
            if (matches.test(external.get(index))) return external.get(index);
        throw new IllegalStateException(missing);
    }

    /** Answers what the app asked of another app (a picker, the camera) with a result; the app comes back. */
    public void answer(Intent request, int resultCode, Intent data) {
        if (away != null) stack.peek().restart();
        if (request != null) shadowOf(top()).receiveResult(request, resultCode, data);
        if (away != null) stack.peek().resume().windowFocusChanged(true);
        away = null;
        settle();
    }

    /** The tablet's Wi-Fi comes back: the network callbacks the app registered hear of it. */
    public void wifi() {
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks())
            callback.onAvailable(manager.getActiveNetwork());
        settle();
    }

    /** The first shown view of that type. */
    public <T extends View> T find(Class<T> type) { return find(top().getWindow().getDecorView(), type); }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    public Activity top() { return stack.peek().get(); }

    /** Runs what is due on the main looper and follows what the app started or finished. */
    public void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!follow()) return;
        }
    }

    /** Lets time pass while background work goes on; a mirrored screen shows a frame each step. */
    public void waitFor(double seconds) {
        for (long step = 0; step < seconds * 10; step++) {
            HostScreen.frame();
            try { Thread.sleep(100); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** Waits up to the given seconds until the condition holds, or fails with what is on screen. */
    public void until(java.util.function.BooleanSupplier done, double seconds) {
        if (poll(() -> done.getAsBoolean() ? Boolean.TRUE : null, seconds) == null) throw new AssertionError(screen());
    }

    /** Waits up to the given seconds until the text is on screen. */
    public boolean waitForText(String text, double seconds) {
        return poll(() -> screenTexts().stream().filter(shown -> shown.contains(text)).findFirst().orElse(null), seconds) != null;
    }

    /** Looks, and looks again every 0.1 s while time passes, for up to the given seconds: what was found, or null. */
    private <T> T poll(java.util.function.Supplier<T> search, double seconds) {
        for (int step = 0; ; step++) {
            T found = search.get();
            if (found != null || step >= seconds * 10) return found;
            waitFor(0.1);
        }
    }

    private boolean follow() {
        boolean changed = false;
        Activity top = top();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(top).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            String target = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (target.equals(MainActivity.class.getName()) && stack.size() > 1) {
                while (stack.size() > 1) stack.pop().pause().stop().destroy();
                stack.peek().newIntent(intent).restart().resume();
                return true;
            }
            if (target.startsWith("cn.valtafen.verify.")) {
                stack.peek().pause().stop();
                ActivityController<? extends Activity> child;
                try {
                    child = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent)
                            .setup().windowFocusChanged(true);
                } catch (ClassNotFoundException error) { throw new IllegalStateException(error); }
                requests.put(child, started);
                stack.push(child);
                if (child.get() instanceof ScanActivity) createSurfaces(child.get().getWindow().getDecorView());
                return true;
            }
            external.add(intent);
            System.out.println("交给其他应用：" + describe(intent));
            if (away == null) stack.peek().pause().stop();
            away = started;
            return true;
        }
        Intent service;
        while ((service = shadowOf(application).getNextStartedService()) != null) startService(service);
        while ((service = shadowOf(application).getNextStoppedService()) != null) stopService(service);
        for (Class<?> type : new ArrayList<>(services.keySet()))
            if (shadowOf(services.get(type).get()).isStoppedBySelf()) services.remove(type).destroy();
        if (top.isFinishing() && stack.size() > 1) {
            ActivityController<? extends Activity> child = stack.pop();
            ShadowActivity.IntentForResult request = requests.remove(child);
            int code = shadowOf(child.get()).getResultCode();
            Intent data = shadowOf(child.get()).getResultIntent();
            child.pause().stop().destroy();
            if (request != null && request.requestCode >= 0) shadowOf(top()).receiveResult(request.intent, code, data);
            stack.peek().restart().resume().windowFocusChanged(true);
            changed = true;
        }
        return changed;
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) services.put(type, controller = Robolectric.buildService(type, intent).create());
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException error) { throw new IllegalStateException(error); }
    }

    private void stopService(Intent intent) {
        ServiceController<? extends Service> controller = services.remove(
                intent.getComponent() == null ? null : classOf(intent.getComponent().getClassName()));
        if (controller != null) controller.destroy();
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : controller.get();
    }

    private static Class<?> classOf(String name) {
        try { return Class.forName(name); } catch (ClassNotFoundException error) { return null; }
    }

    /** A surface appears for each SurfaceView, as the window system would give it. */
    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            createSurfaces(((ViewGroup) view).getChildAt(i));
    }

    /**
     * Holds a QR code of the text in front of the open scanner's camera, frame after frame, until
     * the scanner has read it and closed (a minute at most).
     */
    public void camera(String text) throws Exception {
        Field field = ScanActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Activity scanner = top();
        long end = System.nanoTime() + Duration.ofMinutes(1).toNanos();
        while (top() == scanner && field.get(scanner) != null && System.nanoTime() < end)
            frame((Camera) field.get(scanner), text);
    }

    /**
     * One camera frame: the code, square in the middle, held a quarter turn further round than in
     * the frame before, as a hand-held tablet sees it (a few codes read only when turned).
     */
    private void frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height), left = (size.width - side) / 2, top = (size.height - side) / 2;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        int turns = frames++ % 4;
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) {
                int u = x - left, v = y - top;
                for (int turn = 0; turn < turns; turn++) { int last = u; u = side - 1 - v; v = last; }
                frame[y * size.width + x] = (byte) (u >= 0 && v >= 0 && u < side && v < side && matrix.get(u, v) ? 0 : 255);
            }
        ((ShadowCamera) shadowOf(camera)).invokePreviewCallback(frame);
        waitFor(0.2);
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    private static View find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && !(view instanceof EditText)) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.contains(text)) return view;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, exact);
            if (found != null) return found;
        }
        return null;
    }

    public View view(String text) {
        return shown(() -> {
            View found = find(root(), text, true);
            return found != null ? found : find(root(), text, false);
        }, "屏幕上没有：" + text);
    }

    /** What the search finds on the screen; like a user, the host waits up to 10 s for it to show. */
    private <T> T shown(java.util.function.Supplier<T> search, String missing) {
        T found = poll(search, 10);
        if (found == null) throw new IllegalStateException(missing + "\n" + screen());
        return found;
    }

    public void tap(String text) {
        View target = view(text);
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        if (target.isEnabled()) target.performClick();
        else System.out.println("不可点击：" + text);
        settle();
    }

    public void hold(String text) {
        view(text).performLongClick();
        settle();
    }

    /** Types into the field with that hint, or the field right after that label. */
    public void type(String label, String value) {
        shown(() -> field(root(), label, new boolean[1]), "没有输入框：" + label).setText(value);
        settle();
    }

    private static EditText field(View view, String label, boolean[] afterLabel) {
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            if (afterLabel[0] || label.equals(String.valueOf(edit.getHint()))) return edit;
        } else if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(label)) {
            afterLabel[0] = true;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), label, afterLabel);
            if (found != null) return found;
        }
        return null;
    }

    /** Back leaves another app that is in front (it answers "cancelled"), else goes back in the app. */
    public void back() {
        if (away != null) {
            if (away.requestCode >= 0) answer(away.intent, Activity.RESULT_CANCELED, null);
            else answer(null, 0, null);
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.cancel();
        else top().onBackPressed();
        settle();
    }

    public List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        collect(top().getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), texts);
    }

    public String screen() {
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + " ==\n");
        List<String> page = new ArrayList<>();
        collect(top().getWindow().getDecorView(), page);
        for (String line : page) out.append("  ").append(line).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("== 对话框 ==\n");
            List<String> lines = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), lines);
            for (String line : lines) out.append("  ").append(line).append('\n');
        }
        if (ShadowToast.getTextOfLatestToast() != null) out.append("== 提示 ==\n  ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        if (!external.isEmpty()) out.append(away == null ? "== 最近交给其他应用 ==\n  " : "== 在前台的其他应用 ==\n  ")
                .append(describe(external.get(external.size() - 1))).append('\n');
        return out.toString();
    }

    /** The intent, and for a chooser the intent inside it: what the other app gets. */
    private static String describe(Intent intent) {
        Intent inner = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : null;
        if (inner == null) return intent.toUri(0);
        return "选择应用打开：" + inner.getAction() + " 类型 " + inner.getType() + " 数据 " + inner.getData()
                + ((inner.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 ? "（授予读取）" : "");
    }

    /** Draws the shown activity, and an open dialog over it, into a PNG. */
    public void shot(String file) throws Exception {
        View page = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, page.getWidth()), Math.max(1, page.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        page.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View decor = dialog.getWindow().getDecorView();
            canvas.translate((page.getWidth() - decor.getWidth()) / 2f, (page.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        try (FileOutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
    }
}
