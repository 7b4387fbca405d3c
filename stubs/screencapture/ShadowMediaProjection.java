package screencapture;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's screen projection, which Robolectric lacks. Its virtual display is
 * one of Robolectric's displays; while the projection runs, the display's frames (plain ones, as
 * nothing renders the screen here) reach the given surface 30 times a second.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private static final long FRAME_US = 33333;
    private Context context;
    private VirtualDisplay display;
    private volatile boolean stopped;

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        this.context = context;
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            final Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        display = context.getSystemService(DisplayManager.class)
                .createVirtualDisplay(name, width, height, dpi, surface, flags);
        Thread frames = new Thread(name) {
            @Override
            public void run() {
                for (long pts = 0; !stopped && ShadowSurfaceEncoder.draw(surface, pts); pts += FRAME_US) {
                    try {
                        Thread.sleep(FRAME_US / 1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        frames.setDaemon(true);
        frames.start();
        return display;
    }

    @Implementation
    protected void stop() {
        stopped = true;
        if (display != null) {
            display.release();
            display = null;
        }
    }
}
