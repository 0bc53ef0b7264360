/*
 * Camera screen that scans a QR code and returns it to the caller with RESULT_OK in the "qr" extra
 * when it has the join prefix. The manual button returns RESULT_CANCELED with manual set. The
 * camera opens only when the activity is resumed, the surface exists and permission is granted;
 * each of those three events calls open, and pause or loss of the surface releases the camera.
 * Frames are decoded one at a time on a single background thread, and finished stops all work once
 * a result is chosen.
 */
package cn.valtafen.verify;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScanActivity extends Activity implements SurfaceHolder.Callback {
    private SurfaceView surface;
    private Camera camera;
    private TextView status;
    private boolean ready;
    private boolean resumed;
    private boolean asked;
    /**
     * Volatile because the decoder thread sets it while the camera callback and UI thread read it.
     */
    private volatile boolean finished;
    /**
     * Set while a frame is decoding; frames that arrive meanwhile are dropped rather than queued.
     */
    private final AtomicBoolean decoding = new AtomicBoolean(false);
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24,32,24,24);
        layout.setBackgroundColor(0xfff5f7f3);
        TextView title = new TextView(this); title.setText("扫码连接老师"); title.setTextSize(24); title.setTextColor(0xff203c35); layout.addView(title);
        status = new TextView(this); status.setText("将老师端展示的二维码放入画面中。"); status.setTextSize(16); status.setPadding(0,16,0,20); layout.addView(status);
        surface = new SurfaceView(this); layout.addView(surface, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); surface.getHolder().addCallback(this);
        Button manual = new Button(this); manual.setText("无法扫码？手动连接"); manual.setMinHeight(60); manual.setOnClickListener(v -> {setResult(RESULT_CANCELED,new Intent().putExtra("manual",true)); finish();}); layout.addView(manual);
        Button back = new Button(this); back.setText("返回收件箱"); back.setOnClickListener(v -> finish()); layout.addView(back);
        setContentView(layout);
    }

    @Override protected void onResume() {
        super.onResume(); resumed = true;
        // 301 is matched in onRequestPermissionsResult. The permission is asked for once, so a
        // denial leaves the manual connection shown rather than asking again on each resume.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) open();
        else if (!asked) { asked = true; requestPermissions(new String[]{Manifest.permission.CAMERA}, 301); }
    }

    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] result){
        super.onRequestPermissionsResult(code,permissions,result);
        if(code==301){
            if(result.length>0&&result[0]==PackageManager.PERMISSION_GRANTED) open();
            else status.setText("相机权限未允许，可以点击下方“手动连接”。");
        }
    }

    private void open() {
        // Returns quietly if any condition is missing; the next resume, surface or permission
        // event calls it again, and the camera check stops a second open.
        if(!resumed||!ready||camera!=null||finished||checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)return;
        try {
            // Prefer the back camera; otherwise fall back to the last camera listed.
            Camera.CameraInfo info = new Camera.CameraInfo(); int selected=0;
            // selected tracks each index and stops at the first back camera; with none it ends on
            // the last one, and with no cameras Camera.open(0) throws and is caught below.
            for(int i=0;i<Camera.getNumberOfCameras();i++){Camera.getCameraInfo(i,info);selected=i;if(info.facing==Camera.CameraInfo.CAMERA_FACING_BACK)break;}
            Camera.getCameraInfo(selected,info); camera=Camera.open(selected); Camera.Parameters params=camera.getParameters();
            Camera.Size size = params.getSupportedPreviewSizes().get(0); long target=1280L*720; long best=Long.MAX_VALUE;
            // Picks the size whose pixel area is closest to 921600: 1280x960 differs by 307200 and
            // 1920x1080 by 1152000, so 1280x960 wins; on a tie the earlier size is kept.
            for(Camera.Size item:params.getSupportedPreviewSizes()){long distance=Math.abs((long)item.width*item.height-target);if(distance<best){best=distance;size=item;}}
            params.setPreviewSize(size.width,size.height); params.setPreviewFormat(ImageFormat.NV21);
            if(params.getSupportedFocusModes()!=null&&params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            // Rotation 0 to 3 becomes degrees. A back camera with orientation 90 on a display
            // turned 90 gives (90-90+360)%360 = 0, and a front camera with orientation 270 at
            // rotation 0 gives (360-270)%360 = 90.
            camera.setParameters(params); int rotation=getWindowManager().getDefaultDisplay().getRotation()*90; int degrees=info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT?(360-(info.orientation+rotation)%360)%360:(info.orientation-rotation+360)%360; camera.setDisplayOrientation(degrees);
            // Each frame is cloned so the decoder thread has its own copy, and the whole frame is
            // read as luminance. A code with another prefix shows a hint, frames with no code
            // throw and are ignored, and decoding is cleared in the finally.
            camera.setPreviewDisplay(surface.getHolder()); camera.setPreviewCallback((data,cam)->{if(finished||!decoding.compareAndSet(false,true))return;final byte[] copy=data.clone();Camera.Size previewSize=cam.getParameters().getPreviewSize();decoder.execute(()->{try{PlanarYUVLuminanceSource source=new PlanarYUVLuminanceSource(copy,previewSize.width,previewSize.height,0,0,previewSize.width,previewSize.height,false);String payload=new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();if(payload.startsWith("classroom-inbox://join?data=")){finished=true;runOnUiThread(()->{setResult(RESULT_OK,new Intent().putExtra("qr",payload));finish();});}else runOnUiThread(()->status.setText("请扫描课堂收件箱老师端的二维码。"));}catch(Exception ignored){}finally{decoding.set(false);}});});
            camera.startPreview(); status.setText("将老师端展示的二维码放入画面中。");
        } catch(Exception error){ release(); status.setText("暂时无法使用相机，请点击“手动连接”。"); }
    }

    /**
     * The callback is removed before preview stops so no more frames arrive, and release runs even
     * if stopping fails.
     */
    private void release(){ if(camera!=null){ try{camera.setPreviewCallback(null);camera.stopPreview();}catch(Exception ignored){} camera.release(); camera=null; } }
    @Override protected void onPause(){ resumed=false; release(); super.onPause(); }
    /**
     * shutdown lets a frame already decoding finish, but finished keeps it from returning a
     * result.
     */
    @Override protected void onDestroy(){ finished=true; decoder.shutdown(); super.onDestroy(); }
    @Override public void surfaceCreated(SurfaceHolder holder){ ready=true; open(); }
    @Override public void surfaceChanged(SurfaceHolder holder,int format,int width,int height){}
    @Override public void surfaceDestroyed(SurfaceHolder holder){ ready=false; release(); }
}
