/*
 * Screen-sharing screen: begin asks the server for a cast token and capture settings through
 * CastService.request on a background thread, then requests MediaProjection consent.
 * onActivityResult hands the grant plus those settings to CastService, started as a foreground
 * service where needed. ControlAgent receives lifecycle calls and first claim on activity results.
 */
package cn.valtafen.verify;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class CastActivity extends Activity {
    /**
     * Defaults apply when the join reply omits edge, quality or fps; token is filled by begin
     * before consent is requested.
     */
    private String token; private int edge=1920, quality=90, fps=10; private Button start; private TextView status;
    /**
     * control is created first because the lifecycle methods and onActivityResult call it.
     */
    @Override public void onCreate(Bundle saved){ super.onCreate(saved); control = new ControlAgent(this, null, "casting"); LinearLayout layout=new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(28,36,28,28); status=new TextView(this); status.setTextSize(20); layout.addView(status);
        status.setText("屏幕共享：先请老师在网页选择本设备，点击准备接收。\n授权后屏幕画面会显示在老师电脑上；如果选择整个屏幕，其他应用也可能被看到。\n帧率由老师网页设置（2～60 帧测试档），无声音，10 分钟自动结束。");
        start=new Button(this); start.setText("开始共享屏幕"); layout.addView(start); start.setOnClickListener(v->begin());
        Button stop=new Button(this); stop.setText("结束投屏"); layout.addView(stop); stop.setOnClickListener(v->{stopService(new Intent(this, CastService.class)); status.setText("已结束投屏。");});
        Button back=new Button(this); back.setText("返回收件箱，打开课堂网页"); layout.addView(back); back.setOnClickListener(v->finish()); setContentView(layout);
    }
    /**
     * Refuses internet addresses and an already running cast; start stays disabled until consent
     * returns or the join fails, and request code 72 links to onActivityResult.
     */
    private void begin(){ if(RelayEndpoint.internet(getSharedPreferences("verify",MODE_PRIVATE).getString("address",""))){status.setText("互联网连接不支持投屏。请重新扫描老师的局域网二维码连接后共享屏幕。"); return;} if(CastService.running){status.setText("正在共享，请先结束当前投屏。");return;} start.setEnabled(false); new Thread(()->{try{SharedPreferences prefs=getSharedPreferences("verify",MODE_PRIVATE); JSONObject body=new JSONObject(); body.put("device",prefs.getString("deviceId","")); JSONObject response=new JSONObject(CastService.request(prefs,"/api/cast/join",body.toString().getBytes("UTF-8"),null)); token=response.getString("token");edge=response.optInt("edge",1920);quality=response.optInt("quality",90);fps=response.optInt("fps",10); runOnUiThread(()->{try{startActivityForResult(((MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(),72);}catch(Exception e){status.setText("无法请求屏幕授权："+e);start.setEnabled(true);}});}catch(Exception e){runOnUiThread(()->{status.setText("未能开始："+e.getMessage()); start.setEnabled(true);});}}, "cast-join").start(); }
    @Override protected void onResume() { super.onResume(); control.resume(); }
    @Override protected void onPause() { control.pause(); super.onPause(); }
    @Override protected void onDestroy() { control.close(); super.onDestroy(); }

    private ControlAgent control;
    /**
     * Results claimed by control are skipped; from API 26 the service must start through
     * startForegroundService.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(control!=null&&control.result(request,result,data))return;if(request!=72)return;start.setEnabled(true);if(result!=RESULT_OK||data==null){status.setText("未授权，屏幕没有共享。");return;}Intent intent=new Intent(this,CastService.class).putExtra("grant",data).putExtra("result",result).putExtra("token",token).putExtra("edge",edge).putExtra("quality",quality).putExtra("fps",fps);try{if(Build.VERSION.SDK_INT>=26)startForegroundService(intent);else startService(intent);status.setText("已提交共享授权。请查看老师网页是否收到画面；可返回收件箱打开 HTML。结束时点击下方按钮或通知中的结束。");}catch(Exception e){status.setText("系统不允许启动投屏："+e);}}
}
