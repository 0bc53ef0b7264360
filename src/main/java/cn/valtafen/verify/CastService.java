/*
 * Runs a foreground screen-sharing session: MediaProjection mirrors the screen into a
 * VirtualDisplay whose surface belongs to an ImageReader, and each image is compressed and POSTed
 * to the paired server from a dedicated worker thread. Live frames go out as JPEG at the scaled
 * size, throttled to the target frame rate. When the server names a still, the capture switches to
 * native size and sends one PNG. Every server reply, whether from a frame upload, a still upload
 * or the 2-second check poll, passes through configure, which resets fps, still and frozen state.
 * The session ends on the notification's stop action, projection stop, a 10-minute timeout or
 * repeated upload failures.
 */
package cn.valtafen.verify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class CastService extends Service {
  /**
   * Set true only at the end of a successful start and cleared in onDestroy; while it is true,
   * further start commands are ignored.
   */
  public static volatile boolean running;
  public static volatile String inviteId = "";
  public static volatile long startedAt = 0;
  private static final int notificationID = 91;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Written on the main thread in onDestroy and read by worker-thread callbacks, so it is volatile
   * and checked before each capture and poll.
   */
  private volatile boolean stopped = false;
  private String token;
  private MediaProjection projection;
  private VirtualDisplay display;
  private HandlerThread thread;
  private Handler work;
  private ImageReader reader;
  private SharedPreferences prefs;
  /**
   * Uptime of the last acquired image, in elapsedRealtime milliseconds, which the frame throttle
   * in capture measures against.
   */
  private long lastFrame;
  /**
   * failures counts consecutive errors for fail; capture* is the current reader size, native* the
   * full screen, live* the scaled size used when no still is pending.
   */
  private int failures, captureWidth, captureHeight, nativeWidth, nativeHeight, liveWidth, liveHeight, density, jpegQuality = 90;
  /**
   * While stillId is non-empty, differs from completedStill and the session is not frozen,
   * captures run at native size and upload PNG stills.
   */
  private String stillId = "", completedStill = "";
  private boolean frozen;
  /**
   * Holds its initial text until the probe thread started in onStartCommand replaces it; each
   * check sends whichever value is current.
   */
  private volatile String encoderReport = "检测中";
  private volatile int targetFps = 10;

  /**
   * Posted on the worker handler, so it never runs at the same time as capture and both can touch
   * the capture fields. It reschedules itself every 2000 ms even after a failure, until stopped is
   * set.
   */
  private final Runnable check = new Runnable() {
    @Override public void run() {
      if (stopped) return;
      try {
        JSONObject request = new JSONObject();
        request.put("token", token);
        request.put("width", captureWidth);
        request.put("height", captureHeight);
        request.put("encoder", encoderReport);
        configure(request(prefs, "/api/cast/check", request.toString().getBytes("UTF-8"), null));
        failures = 0;
      } catch (Exception exception) { fail(exception); }
      if (!stopped) work.postDelayed(this, 2000);
    }
  };

  /**
   * Posted on the main handler 600000 ms, or 10 minutes, after a successful start; onDestroy
   * removes it.
   */
  private final Runnable timeout = () -> {
    Toast.makeText(this, "投屏已到 10 分钟，自动结束", Toast.LENGTH_LONG).show();
    stopSelf();
  };

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onCreate() { super.onCreate(); LanConnection.init(this); }

  @SuppressWarnings("deprecation")
  @Override public int onStartCommand(Intent intent, int flags, int id) {
    // A null intent, as in a system restart, or the notification's stop action both end the
    // service.
    if (intent == null || "stop".equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (running) return START_NOT_STICKY;
    prefs = getSharedPreferences("verify", MODE_PRIVATE);
    token = intent.getStringExtra("token");
    // Clamps the requests, for example quality 100 becomes 95 and 30 becomes 50, and fps 0 becomes
    // 2.
    jpegQuality = Math.max(50, Math.min(95, intent.getIntExtra("quality", 90)));
    targetFps = Math.max(2, Math.min(60, intent.getIntExtra("fps", 10)));
    try {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel("cast", "屏幕投屏", NotificationManager.IMPORTANCE_LOW));
      PendingIntent stop = PendingIntent.getService(this, 91, new Intent(this, CastService.class).setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "cast") : new Notification.Builder(this);
      Notification notification = builder.setSmallIcon(android.R.drawable.ic_menu_view)
        .setContentTitle("正在共享屏幕给老师").setContentText("点击结束可停止传输画面").setOngoing(true)
        .addAction(android.R.drawable.ic_menu_close_clear_cancel, "结束投屏", stop).build();
      // startForeground with the media-projection type runs before getMediaProjection, which newer
      // Android versions require of a projection service.
      if (Build.VERSION.SDK_INT >= 29) startForeground(notificationID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      else startForeground(notificationID, notification);
      MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
      projection = projectionManager.getMediaProjection(intent.getIntExtra("result", 0), intent.getParcelableExtra("grant"));
      if (projection == null) throw new IOException("没有屏幕共享授权");
      // If the system ends the projection, the service stops too.
      projection.registerCallback(new MediaProjection.Callback() { @Override public void onStop() { stopSelf(); } }, main);
      DisplayMetrics metrics = new DisplayMetrics();
      ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
      nativeWidth = metrics.widthPixels;
      nativeHeight = metrics.heightPixels;
       density = metrics.densityDpi;
      // Rejects screens too large for full-resolution capture.
      if ((long) nativeWidth * nativeHeight > 16_000_000L) throw new IOException("屏幕像素过大，暂不支持原图采集");
      int requested = intent.getIntExtra("edge", 1920);
      // Only the listed edge sizes are accepted; any other value falls back to 1920, and 0 means
      // native size.
      if (requested != 0 && requested != 960 && requested != 1600 && requested != 1920 && requested != 2560) requested = 1920;
      // Scales the longer side down to the edge and never up. For a 1080x2400 screen with edge
      // 1920, scale is 0.8, giving 864x1920; with edge 2560, scale stays 1.
      float scale = requested == 0 ? 1f : Math.min(1f, (float) requested / Math.max(nativeWidth, nativeHeight));
      int width = Math.max(2, (int) (nativeWidth * scale));
      int height = Math.max(2, (int) (nativeHeight * scale));
      liveWidth = captureWidth = width;
      liveHeight = captureHeight = height;
      // Probing runs on its own thread so it cannot delay capture setup.
      new Thread(() -> encoderReport = CodecProbe.run(width, height), "encoder-probe").start();
      thread = new HandlerThread("screen-preview");
      thread.start();
      work = new Handler(thread.getLooper());
      reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
      reader.setOnImageAvailableListener(reader -> capture(reader, width, height), work);
      display = projection.createVirtualDisplay("ClassroomPreview", width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, work);
      inviteId = intent.getStringExtra("invite") == null ? "" : intent.getStringExtra("invite");
      startedAt = SystemClock.elapsedRealtime();
      // Set only after every setup step succeeds, so a failed start leaves it false.
      running = true;
      work.postDelayed(check, 2000);
      main.postDelayed(timeout, 600000);
    } catch (Exception | OutOfMemoryError exception) {
      Toast.makeText(this, "投屏启动失败：" + exception.getMessage(), Toast.LENGTH_LONG).show();
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  /**
   * Applies a server reply. A still that is new and not frozen resizes capture to native size;
   * otherwise capture returns to the live size. If resizeCapture throws, targetFps keeps its old
   * value.
   */
  private void configure(String text) throws Exception {
    JSONObject response = new JSONObject(text);
    int requested = response.optInt("fps", 10);
    String previousStill = stillId;
    stillId = response.optString("still_id", "");
    frozen = response.optBoolean("frozen", false);
    if (display != null) {
      boolean switchNative = !stillId.isEmpty() && !stillId.equals(completedStill) && !frozen;
      resizeCapture(switchNative ? nativeWidth : liveWidth, switchNative ? nativeHeight : liveHeight);
      // When a new still id arrives, the display surface is detached and reattached even if the
      // size did not change. reader may already be the replacement made by resizeCapture.
      if (switchNative && !stillId.equals(previousStill)) {
        display.setSurface(null);
        display.setSurface(reader.getSurface());
      }
    }
    targetFps = Math.max(2, Math.min(60, requested));
  }

  public static String request(SharedPreferences prefs, String path, byte[] body, String cast) throws Exception { return request(prefs, path, body, cast, null); }
  /**
   * Content-Type is JSON when cast is null, JPEG for a cast frame, and PNG when still is also
   * given. Stills get a 10 s read timeout instead of 3 s.
   */
  public static String request(SharedPreferences prefs, String path, byte[] body, String cast, String still) throws Exception {
    HttpURLConnection connection = LanConnection.open(prefs.getString("address", "") + path);
    connection.setConnectTimeout(3000);
    connection.setReadTimeout(still == null ? 3000 : 10000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setFixedLengthStreamingMode(body.length);
    connection.setRequestProperty("X-Pair-Code", prefs.getString("code", ""));
    connection.setRequestProperty("Content-Type", cast == null ? "application/json" : (still == null ? "image/jpeg" : "image/png"));
    if (cast != null) connection.setRequestProperty("X-Cast-Token", cast);
    if (still != null) connection.setRequestProperty("X-Still-Id", still);
    try {
      try (OutputStream stream = connection.getOutputStream()) { stream.write(body); }
      int code = connection.getResponseCode();
      // Error responses are read from the error stream, so their text can go into the exception
      // message.
      try (InputStream stream = code == 200 ? connection.getInputStream() : connection.getErrorStream()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (stream != null) {
          byte[] buffer = new byte[1024];
          int count;
          while ((count = stream.read(buffer)) != -1 && output.size() < 16384) output.write(buffer, 0, count);
        }
        String responseBody = output.toString("UTF-8");
        // fail looks for the message prefix "HTTP <code>", for example "HTTP 409 ...".
        if (code != 200) throw new IOException("HTTP " + code + " " + responseBody);
        return responseBody;
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Builds the new reader before touching the display. On failure it closes the new reader,
   * restores the old size and surface and rethrows. On success it swaps readers and closes the old
   * one last.
   */
  private void resizeCapture(int width, int height) throws Exception {
    if (stopped || reader == null || (width == captureWidth && height == captureHeight)) return;
    ImageReader next = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
    try {
      display.setSurface(null);
      display.resize(width, height, density);
      display.setSurface(next.getSurface());
    } catch (Exception exception) {
      next.close();
      display.resize(captureWidth, captureHeight, density);
      display.setSurface(reader.getSurface());
      throw exception;
    }
    ImageReader old = reader;
    reader = next;
    captureWidth = width;
    captureHeight = height;
    // The listener keeps this reader's size, so capture crops to the right dimensions; images from
    // replaced readers are ignored by the source check in capture.
    next.setOnImageAvailableListener(reader -> capture(reader, width, height), work);
    old.close();
  }

  /**
   * Runs on the worker thread for each available image. requestedStill is kept so completedStill
   * records the still that was actually captured, even if a later reply changes stillId.
   */
  private void capture(ImageReader source, int width, int height) {
    if (stopped || source != reader) return;
    boolean still = !stillId.isEmpty() && !stillId.equals(completedStill) && !frozen;
    String requestedStill = stillId;
    byte[] data;
    // Live frames are throttled to 1000/fps ms, so 10 fps allows one every 100 ms and 60 fps one
    // every 16 ms. Stills skip the throttle. A frame that comes sooner stays in the reader, and
    // capture runs again when the wait is over, so the latest screen is still sent.
    long remaining = lastFrame + Math.max(1, 1000 / targetFps) - SystemClock.elapsedRealtime();
    if (!still && !frozen && remaining > 0) {
      // The reader is the message token, so each reader has at most one delayed retry pending.
      work.removeCallbacksAndMessages(source);
      work.postAtTime(() -> capture(source, width, height), source, SystemClock.uptimeMillis() + remaining);
      return;
    }
    try (Image image = source.acquireLatestImage()) {
      // Frozen frames are dropped.
      if (image == null || frozen) return;
      lastFrame = SystemClock.elapsedRealtime();
      Image.Plane plane = image.getPlanes()[0];
      // Row stride can include padding. For example, width 864, row stride 3520 and pixel stride 4
      // give an 880-pixel-wide bitmap, which is later cropped to 864.
      Bitmap wide = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
      ByteBuffer pixels = plane.getBuffer();
      int requiredBytes = plane.getRowStride() * height;
      // The buffer can be shorter than rowStride times height, so it is copied into a zero-filled
      // buffer of full size before copyPixelsFromBuffer.
      if (pixels.remaining() < requiredBytes) {
        ByteBuffer padded = ByteBuffer.allocate(requiredBytes);
        padded.put(pixels);
        padded.position(0);
        pixels = padded;
      }
      wide.copyPixelsFromBuffer(pixels);
      Bitmap bitmap = Bitmap.createBitmap(wide, 0, 0, width, height);
      try {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(still ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, still ? 100 : jpegQuality, output);
        data = output.toByteArray();
      } finally {
        // createBitmap can return the same instance when the crop covers the whole bitmap, so that
        // instance is recycled only once.
        if (bitmap != wide) bitmap.recycle();
        wide.recycle();
      }
    } catch (OutOfMemoryError exception) {
      main.post(() -> { Toast.makeText(this, "原图占用内存过大，请结束后选择较低分辨率", Toast.LENGTH_LONG).show(); stopSelf(); });
      return;
    } catch (Exception exception) { fail(exception); return; }
    if (data != null && !stopped) {
      try {
        // completedStill is set only after a successful upload, so a failed still is captured
        // again at native size on the next image.
        if (still) { String response = request(prefs, "/api/cast/still", data, token, requestedStill); completedStill = requestedStill; configure(response); }
        else configure(request(prefs, "/api/cast/frame", data, token));
        failures = 0;
      } catch (Exception exception) { fail(exception); }
    }
  }

  /**
   * A 409 or 403 response ends the session at once. Any other error, or one with no message, ends
   * it on the third consecutive failure; each success resets the count. The stop is posted to the
   * main thread.
   */
  private void fail(Exception exception) {
    String message = exception.getMessage();
    if (message == null || (!message.startsWith("HTTP 409") && !message.startsWith("HTTP 403"))) if (++failures < 3) return;
    main.post(() -> { Toast.makeText(this, "投屏结束：老师停止接收、切换设备或连接中断", Toast.LENGTH_LONG).show(); stopSelf(); });
  }

  @Override public void onDestroy() {
    // Set first so pending worker callbacks return early.
    stopped = true;
    running = false;
    inviteId = "";
    main.removeCallbacks(timeout);
    if (display != null) display.release();
    if (projection != null) projection.stop();
    // Closing the reader and quitting the thread are queued on the worker, so they run after any
    // capture already in progress.
    if (work != null) work.post(() -> { if (reader != null) reader.close(); thread.quitSafely(); });
    // The stop notice goes out on its own thread, because the main thread cannot do network I/O;
    // its errors are ignored.
    if (prefs != null && token != null) new Thread(() -> {
      try { JSONObject body = new JSONObject(); body.put("token", token); request(prefs, "/api/cast/stop", body.toString().getBytes("UTF-8"), null); }
      catch (Exception exception) { }
    }, "cast-stop").start();
    stopForeground(true);
    super.onDestroy();
  }
}
