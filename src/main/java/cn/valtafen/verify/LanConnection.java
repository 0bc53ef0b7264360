/*
 * Opens HTTP connections, binding those aimed at private IPv4 hosts to a Wi-Fi or Ethernet network
 * so LAN traffic does not follow the default route. init must run first to store the application
 * context; before that, and for public hosts, open uses the default network. The chosen network is
 * cached for two seconds, and invalidate forces a fresh lookup.
 */
package cn.valtafen.verify;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Opens connections to private LAN addresses over a Wi-Fi or Ethernet network when one is present. */
final class LanConnection {
    private static Network cached;
    private static long expires;
    private static volatile Context application;

    static void init(Context context) {
        application = context.getApplicationContext();
        invalidate();
    }

    static synchronized void invalidate() { cached = null; expires = 0; }
    static synchronized Network localNetwork(Context context) {
        long now = SystemClock.elapsedRealtime();
        // Within the 2000 ms window the cached result is returned even when it is null, so a
        // failed lookup is not repeated on every call.
        if (now < expires) return cached;
        Network found = null;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities == null) continue;
                // The first Wi-Fi network ends the search; an Ethernet network is kept only as a
                // fallback, and if several exist the last one seen wins.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    found = network;
                    break;
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) found = network;
            }
        } catch (Exception ignored) {}
        cached = found; expires = now + 2000; return found;
    }

    static HttpURLConnection open(String value) throws IOException {
        URL url = new URL(value);
        Context context = application;
        Network network = context == null || !LanDiscovery.privateIp(url.getHost()) ? null : localNetwork(context);
        return (HttpURLConnection) (network == null ? url.openConnection() : network.openConnection(url));
    }
}
