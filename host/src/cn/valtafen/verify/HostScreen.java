// The device's screen capture, which Robolectric doesn't have: the system dialog's grant, a
// MediaProjection whose virtual display draws into the app's capture surface, and the pixel plane
// of each captured image. Registered in src/test/resources/robolectric.properties.
package cn.valtafen.verify;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;

/**
 * The static surface is the one link between the shadows below and frame(). createVirtualDisplay
 * and setSurface set it, stop and release clear it, and frame reads it.
 */
public final class HostScreen {
    /**
     * Volatile, so a surface set or cleared on one thread is seen by the next read on another
     * thread without locking.
     */
    private static volatile Surface surface;

    private HostScreen() {}

    /** What the system's screen-capture dialog returns when the user allows it. */
    public static Intent grant() {
        // Manager.getMediaProjection looks only at this extra and the result code, so an Intent
        // without the extra yields no projection.
        return new Intent().putExtra("host.screenCapture", true);
    }

    /** The screen changes: the compositor draws one frame into the capture surface. */
    public static void frame() {
        // Read once into a local, so a stop or release that clears the field cannot null it
        // between the check and the draw.
        Surface target = surface;
        // With no virtual display yet, or after stop or release, the change is dropped and nothing
        // is drawn.
        if (target == null) return;
        Canvas canvas = target.lockCanvas(null);
        // Fills the whole surface with one colour. Its red, green and blue match the 0x17675BFF
        // pixels that Image puts in each captured plane.
        canvas.drawColor(Color.rgb(23, 103, 91));
        target.unlockCanvasAndPost(canvas);
    }

    @Implements(MediaProjectionManager.class)
    public static class Manager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // With RESULT_OK and the Intent from grant(), this returns a fresh projection. With
            // RESULT_CANCELED, a null Intent or a plain Intent, it returns null.
            return resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("host.screenCapture", false)
                    ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) { }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface target, VirtualDisplay.Callback callback, Handler handler) {
            // Keeps the app's surface for frame(). The width, height, dpi, flags and display
            // callback are ignored.
            surface = target;
            return Shadow.newInstanceOf(VirtualDisplay.class);
        }

        @Implementation
        protected void stop() { surface = null; }
    }

    @Implements(VirtualDisplay.class)
    public static class Display {
        @Implementation
        protected void setSurface(Surface target) { surface = target; }

        @Implementation
        protected void resize(int width, int height, int dpi) { }

        @Implementation
        protected void release() { surface = null; }
    }

    /** One RGBA plane of the captured image's size. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Image extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Typed as Object because SurfaceImage is not in the SDK. It is cast to
         * android.media.Image to read the size.
         */
        @RealObject private Object real;

        @Implementation
        protected Object nativeCreatePlanes(int count, int format, long usage) throws Exception {
            android.media.Image image = (android.media.Image) real;
            int width = image.getWidth(), height = image.getHeight();
            // Four bytes per pixel, for example 720×1280 → 3,686,400 bytes.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
            // ByteBuffer is big-endian by default, so each int lands as the bytes 17 67 5B FF in
            // RGBA order.
            for (int index = 0; index < width * height; index++) pixels.putInt(0x17675BFF);
            // Without the rewind, the position would sit at the limit and a reader of the plane
            // would find no bytes left.
            pixels.rewind();
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            // SurfacePlane is a hidden inner class. Its constructor takes the enclosing image
            // first, so it is reached by reflection and made accessible.
            Constructor<?> create = plane.getDeclaredConstructor(real.getClass(), int.class, int.class, ByteBuffer.class);
            create.setAccessible(true);
            Object planes = Array.newInstance(plane, 1);
            // Row stride width×4 and pixel stride 4 describe a tightly packed RGBA plane.
            Array.set(planes, 0, create.newInstance(real, width * 4, 4, pixels));
            return planes;
        }
    }
}
