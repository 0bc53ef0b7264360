/*
 * Records PackageInstaller status broadcasts in the "verify" preferences under update/ and remote/
 * keys. Success marks the update installed and pending confirmation. A pending user action keeps
 * the system's confirmation intent in the static pendingAction and notes that a teacher must
 * confirm. Any other status records failure, using the system message when one is present.
 */
package cn.valtafen.verify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

public class UpdateResultReceiver extends BroadcastReceiver {
    static volatile Intent pendingAction;
    @Override public void onReceive(Context context, Intent intent) {
        // A missing status extra defaults to failure, so it lands in the failure branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        SharedPreferences prefs = context.getSharedPreferences("verify", Context.MODE_PRIVATE);
        if (status == PackageInstaller.STATUS_SUCCESS) prefs.edit().putString("update/state", "installed")
            .putString("remote/state", "pending_confirmation").apply();
        else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            pendingAction = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            prefs.edit().putString("remote/state", "confirmation").putString("update/state", "ready")
                .putString("update/error", "系统要求老师确认安装").apply();
        } else {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            prefs.edit().putString("remote/state", "failed").putString("remote/error", "INSTALL_REJECTED")
                .putString("update/state", "failed").putString("update/error", message == null ? "系统拒绝自动安装" : message).apply();
        }
    }
}
