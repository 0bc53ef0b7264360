/*
 * Watches Wi-Fi networks. When one becomes available, is lost or changes link properties, it tells
 * RecoveryClient and then runs the action, at most once per five seconds. close stops further runs
 * and unregisters the callback. If registration fails, the callback is null and close only sets
 * the flag.
 */
package cn.valtafen.verify;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.SystemClock;

final class NetworkWatcher {
    private final ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback callback;
    /**
     * Starting at -10000 lets the first event pass, because elapsedRealtime is never negative.
     */
    private long last = -10_000L;
    private volatile boolean closed;

    NetworkWatcher(Context context, Runnable action) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            callback = new ConnectivityManager.NetworkCallback() {
                private void changed() {
                    // The lock covers only the closed check and the throttle, so the notifications
                    // run outside it. Events at 1000, 3000 and 7000 ms run, drop, then run.
                    synchronized (NetworkWatcher.this) {
                        long now = SystemClock.elapsedRealtime();
                        if (closed || now - last < 5000) return;
                        last = now;
                    }
                    RecoveryClient.networkChanged();
                    action.run();
                }
                @Override public void onAvailable(Network network) { changed(); }
                @Override public void onLost(Network network) { changed(); }
                @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) { changed(); }
            };
            manager.registerNetworkCallback(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), callback);
        } catch (Exception ignored) {
            callback = null;
        }
    }

    void close() {
        // Setting the flag first makes any callback still in flight return without acting.
        closed = true;
        if (callback != null) {
            try { manager.unregisterNetworkCallback(callback); } catch (Exception ignored) {}
            callback = null;
        }
    }
}
