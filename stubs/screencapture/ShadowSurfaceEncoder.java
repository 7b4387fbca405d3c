package screencapture;

import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the device encoder's input surface. Robolectric's ShadowMediaCodec encodes the
 * buffers queued to it and the muxer writes them, but it has no input surface: here
 * createInputSurface gives one whose frames are queued to this codec as input, and
 * signalEndOfInputStream queues the end of the stream.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceEncoder extends ShadowMediaCodec {
    private static final long TIMEOUT_US = 10000;
    private static final Map<Surface, ShadowSurfaceEncoder> INPUTS =
            Collections.synchronizedMap(new WeakHashMap<Surface, ShadowSurfaceEncoder>());

    @RealObject
    private MediaCodec codec;
    private boolean inputEnded;
    private boolean endQueued;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface();
        INPUTS.put(surface, this);
        return surface;
    }

    @Implementation
    protected synchronized void signalEndOfInputStream() {
        inputEnded = true;
        queueEndOfStream(0);
    }

    /** Queues the end of the stream once an input buffer is free; true once it is queued. */
    private boolean queueEndOfStream(long timeoutUs) {
        if (!endQueued) {
            int index = codec.dequeueInputBuffer(timeoutUs);
            if (index < 0) {
                return false;
            }
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            endQueued = true;
        }
        return true;
    }

    /**
     * Draws one frame on the surface: the encoder behind it takes it as an input buffer, when one
     * is free, or the end of the stream once its input has ended. False once the surface has no
     * encoder or the end of its stream is queued.
     */
    static boolean draw(Surface surface, long presentationTimeUs) {
        ShadowSurfaceEncoder encoder = INPUTS.get(surface);
        if (encoder == null) {
            return false;
        }
        synchronized (encoder) {
            if (encoder.inputEnded) {
                return !encoder.queueEndOfStream(TIMEOUT_US);
            }
            int index = encoder.codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer frame = encoder.codec.getInputBuffer(index);
                int size = frame.remaining();
                while (frame.hasRemaining()) {
                    frame.put((byte) 0x80);
                }
                encoder.codec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
            }
            return true;
        }
    }
}
