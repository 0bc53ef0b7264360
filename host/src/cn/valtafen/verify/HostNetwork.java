// The host's part of a network: Robolectric's android.net.Network can't open a connection (its
// per-network name lookup needs the Android runtime), so a connection bound to the tablet's Wi-Fi
// is opened as a plain one. Under the tests and the runner the whole private network namespace is
// that Wi-Fi. Registered in src/test/resources/robolectric.properties.
package cn.valtafen.verify;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class HostNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
