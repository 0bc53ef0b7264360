/*
 * Connects a WebView file-input request to Android's document picker or camera and hands the
 * chosen content URIs back to the page. show stores the callback and params, then opens the
 * picker, starts the camera, or offers a two-item native dialog, depending on the accept types and
 * capture flag. The host activity must forward activity results to result and camera-permission
 * results to permission. finish clears the callback before invoking it, so each request is
 * answered at most once, and waiting turns away new requests while an external screen or
 * permission prompt is pending.
 */
package cn.valtafen.verify;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

final class WebFileChooser {
  /**
   * Request codes for startActivityForResult and requestPermissions; result ignores any other
   * code.
   */
  static final int PICK = 410;
  static final int CAMERA = 411;
  static final int CAMERA_PERMISSION = 412;
  private final Activity activity;
  private ValueCallback<Uri[]> callback;
  private WebChromeClient.FileChooserParams params;
  private AlertDialog chooser;
  private File cameraFile;
  private Uri cameraUri;
  private boolean video, waiting;

  WebFileChooser(Activity activity) {
    this.activity = activity;
  }

  boolean show(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
    // A request arriving while an external screen is open is answered with null at once, leaving
    // the pending callback untouched.
    if (waiting) {
      callback.onReceiveValue(null);
      return true;
    }
    // Answers any earlier callback with null and dismisses its dialog before taking the new one.
    cancel();
    this.callback = callback;
    this.params = params;
    String[] types = types();
    boolean image = false;
    video = false;
    for (String type : types) {
      image |= type.startsWith("image/");
      video |= type.startsWith("video/");
    }
    if (image) video = false;
    if (!image && !video) {
      pick();
    } else if (params.isCaptureEnabled()) {
      camera();
    } else {
      // Each option clears chooser first so a later cancel does not dismiss a dialog that is
      // already closed; the third runnable answers the page with null.
      chooser = NativeChoices.show(activity, "选择上传内容", new String[] {video ? "录制视频" : "拍照", "选择本地文件"},
          new Runnable[] {() -> { chooser = null; camera(); }, () -> { chooser = null; pick(); }},
          () -> finish(null));
    }
    return true;
  }

  private String[] types() {
    ArrayList<String> values = new ArrayList<>();
    if (params != null) {
      for (String item : params.getAcceptTypes()) {
        for (String part : item.split(",")) {
          String type = part.trim().toLowerCase(Locale.ROOT);
          if (type.startsWith(".")) type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1));
          if (type != null && type.matches("[a-z0-9.+-]+/[a-z0-9.+*_-]+")) values.add(type);
        }
      }
    }
    if (values.isEmpty()) values.add("*/*");
    return values.toArray(new String[0]);
  }

  private void pick() {
    try {
      String[] types = types();
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(types.length == 1 ? types[0] : "*/*");
      if (types.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivityForResult(intent, PICK);
      // Set only after the launch succeeds; a thrown exception leads to fail, which answers null.
      waiting = true;
    } catch (Exception e) {
      fail("系统文件选择器不可用，请老师检查学习机的文件访问设置。");
    }
  }

  private void camera() {
    // Without camera permission, the request goes out and permission() resumes capture afterwards.
    if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      waiting = true;
      activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION);
      return;
    }
    try {
      File directory = new File(activity.getCacheDir(), "capture");
      directory.mkdirs();
      cameraFile = File.createTempFile("capture-", video ? ".mp4" : ".jpg", directory);
      // The output URI names the temp file under this app's "<package>.files" authority and
      // "capture" path. safe() rejects that authority when it appears in returned picker results.
      cameraUri = new Uri.Builder().scheme("content").authority(activity.getPackageName() + ".files")
          .appendPath("capture").appendPath(cameraFile.getName()).build();
      Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
      // Attaching the URI as ClipData lets the read/write grant flags reach the camera app.
      intent.setClipData(ClipData.newRawUri("capture", cameraUri));
      intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivityForResult(intent, CAMERA);
      waiting = true;
    } catch (Exception e) {
      // If the capture intent can't start, the grant is revoked and the document picker opens
      // instead.
      revoke();
      Toast.makeText(activity, "无法调用系统相机，可改选本地文件。", Toast.LENGTH_LONG).show();
      pick();
    }
  }

  void permission() {
    waiting = false;
    // A request cancelled while the prompt was up has no callback left to serve.
    if (callback == null) return;
    if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera();
    else fail("未获得相机权限，可重新点击并选择本地文件。");
  }

  boolean result(int request, int result, Intent data) {
    if (request != PICK && request != CAMERA) return false;
    waiting = false;
    // If the request was cancelled meanwhile, the camera grant is still revoked.
    if (callback == null) {
      revoke();
      return true;
    }
    if (request == CAMERA) {
      revoke();
      // A non-empty output file is preferred; otherwise a safe URI returned in the intent is
      // accepted.
      if (result == Activity.RESULT_OK && cameraFile != null && cameraFile.length() > 0) finish(new Uri[] {cameraUri});
      else if (result == Activity.RESULT_OK && data != null && safe(data.getData())) finish(new Uri[] {data.getData()});
      else finish(null);
      return true;
    }
    if (result != Activity.RESULT_OK || data == null) {
      finish(null);
      return true;
    }
    ArrayList<Uri> values = new ArrayList<>();
    if (data.getClipData() != null) {
      // Caps selections at 20 in multiple mode, 1 otherwise; with 25 picked, only the first 20 are
      // checked and unsafe ones skipped.
      int limit = params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE ? 20 : 1;
      for (int i = 0; i < Math.min(limit, data.getClipData().getItemCount()); i++) {
        Uri value = data.getClipData().getItemAt(i).getUri();
        if (safe(value)) values.add(value);
      }
    } else if (safe(data.getData())) values.add(data.getData());
    finish(values.isEmpty() ? null : values.toArray(new Uri[0]));
    return true;
  }

  // Accepts only content URIs that do not point back into this app's own file provider.
  private boolean safe(Uri value) {
    return value != null && "content".equals(value.getScheme())
        && !(activity.getPackageName() + ".files").equals(value.getAuthority());
  }

  private void fail(String message) {
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    finish(null);
  }

  private void finish(Uri[] value) {
    // The field is cleared before invoking, so a reentrant finish delivers nothing twice.
    ValueCallback<Uri[]> current = callback;
    callback = null;
    if (current != null) current.onReceiveValue(value);
  }

  private void revoke() {
    if (cameraUri != null) activity.revokeUriPermission(cameraUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }

  void cancel() {
    if (chooser != null) {
      chooser.dismiss();
      chooser = null;
    }
    finish(null);
    revoke();
  }

  void destroy() {
    cancel();
    File[] files = new File(activity.getCacheDir(), "capture").listFiles();
    // Deletes capture files older than 24 hours (86,400,000 ms); newer files stay.
    if (files != null) for (File file : files) if (file.lastModified() < System.currentTimeMillis() - 24L * 60 * 60 * 1000) file.delete();
  }
}
