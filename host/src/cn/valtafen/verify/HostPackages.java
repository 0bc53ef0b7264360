// The host's package manager: Robolectric's can't read a package archive here, so its binary manifest
// (package, version) and the signer of its JAR signature are read as Android's package manager would
// report them. A committed install session is answered as a tablet answers an app that updates
// itself without being the installer of record: the user has to confirm (HostPackages.Session).
// Registered in src/test/resources/robolectric.properties.
package cn.valtafen.verify;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackages extends ShadowApplicationPackageManager {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Override @Implementation
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags);
        if (info == null) info = manifest(path);
        if (info != null && info.signingInfo == null) info.signingInfo = signer(path);
        return info;
    }

    /** The package name and version from the archive's binary manifest. */
    static PackageInfo manifest(String path) {
        try {
            AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
            int cookie = (int) AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, path);
            if (cookie == 0) return null;
            try (XmlResourceParser xml = assets.openXmlResourceParser(cookie, "AndroidManifest.xml")) {
                while (xml.next() != XmlPullParser.END_DOCUMENT) {
                    if (xml.getEventType() != XmlPullParser.START_TAG || !"manifest".equals(xml.getName())) continue;
                    PackageInfo info = new PackageInfo();
                    info.packageName = xml.getAttributeValue(null, "package");
                    info.setLongVersionCode(xml.getAttributeIntValue(ANDROID, "versionCode", 0));
                    info.versionName = xml.getAttributeValue(ANDROID, "versionName");
                    return info;
                }
            }
        } catch (Exception error) {
            return null;
        }
        return null;
    }

    /** The signer of a v1-signed archive; null when any entry is unsigned or fails to verify. */
    static SigningInfo signer(String path) {
        Certificate signer = null;
        try (JarFile jar = new JarFile(path, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = jar.getInputStream(entry)) { while (input.read(buffer) != -1) { } }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || certificates.length == 0) return null;
                signer = certificates[0];
            }
            return signer == null ? null : signing(signer);
        } catch (Exception error) {
            return null;
        }
    }

    /** The installed app's signer: the release certificate the build made (pom.xml). */
    static SigningInfo release() {
        String path = System.getProperty("release.certificate", "");
        if (path.isEmpty()) return null;
        try (InputStream input = new FileInputStream(path)) {
            return signing(CertificateFactory.getInstance("X.509").generateCertificate(input));
        } catch (Exception error) {
            return null;
        }
    }

    private static SigningInfo signing(Certificate certificate) throws Exception {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(certificate.getEncoded())});
        return info;
    }

    /**
     * The status of a committed session: STATUS_PENDING_USER_ACTION with the system's confirmation
     * intent, which goes to the package installer.
     */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        @Override @Implementation
        protected void commit(IntentSender statusReceiver) {
            int id = ReflectionHelpers.getField(this, "sessionId");
            Intent confirm = new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL)
                    .setPackage("com.android.packageinstaller").putExtra(PackageInstaller.EXTRA_SESSION_ID, id);
            try {
                statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                        .putExtra(Intent.EXTRA_INTENT, confirm), null, null);
            } catch (IntentSender.SendIntentException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
