/*
 * Records the screen to an MPEG-4 file. A MediaProjection draws into a virtual display whose
 * surface is a MediaCodec encoder's input, and encoded output is pulled from the codec and written
 * through a MediaMuxer. startRecording runs the whole session on its caller's thread:
 * prepareEncoder, then drainEncoder in a loop, then a final end-of-stream drain, then
 * releaseEncoder. Another thread ends the session with stopRecording, which only clears the shared
 * volatile flag the loop polls. Progress, size and failures reach the static listener list as
 * callbacks.
 */
package com.samsung.takebugreport.record;

import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.view.Surface;

import com.samsung.takebugreport.Slog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecordHelper {
    private static final String TAG = RecordHelper.class.getSimpleName();
    private static final boolean VERBOSE = true;

    private MediaProjection mMediaProjection;
    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private int mTrackIndex;
    private boolean mMuxerStarted;
    private MediaCodec.BufferInfo mBufferInfo;
    /**
     * Presentation time of the next sample in microseconds. It is counted up per written sample
     * rather than read from a clock, and prepareEncoder resets it to 0 for each recording.
     */
    private long mFakePts;

    /**
     * Static and volatile because stopRecording on one thread must be seen by the loop in
     * startRecording on another.
     */
    private static volatile boolean mScreenSharing = false;
    private static RecordHelper sRecordHelper = null;
    /**
     * Running count of encoded bytes handed to the muxer. It is compared against the size limit on
     * every loop pass and passed to onRunning.
     */
    private long mSizeOfVideo = 0;

    /**
     * The listener list is static, so listeners stay registered across recordings until removed.
     * Listeners come and go on other threads, and one that stops the recording removes itself, while
     * the recording thread iterates the list: each iteration walks a snapshot.
     */
    private static List<RecordListener> mListListeners = new CopyOnWriteArrayList<>();

    private RecordHelper() {
    }

    /**
     * Lazily makes one shared instance; every recording reuses its fields, and prepareEncoder
     * resets the per-recording ones.
     */
    public static RecordHelper getInstance() {
        if(sRecordHelper == null) {
            sRecordHelper = new RecordHelper();
        }
        return sRecordHelper;
    }

    public boolean isScreenRecording() {
        return mScreenSharing;
    }

    public void addListener(RecordListener listener) {
        mListListeners.add(listener);
    }

    public void removeListener(RecordListener listener) {
        mListListeners.remove(listener);
    }

    /**
     * Blocks the calling thread until stopRecording clears the flag; returns at once, after
     * onError, when the encoder or muxer can't be set up. A null recordOptions falls back to the
     * Builder defaults: 1200x960, 4 Mbps, 300 dpi, no delay.
     */
    public void startRecording(File out, MediaProjection mediaProjection, RecordOptions recordOptions) {
        mMediaProjection = mediaProjection;

        if(recordOptions == null) {
            recordOptions = RecordOptions.Builder.createBuilder().create();
        }

        Surface surface = null;
        // If creating the encoder or muxer throws, surface is still null here, so releaseEncoder
        // only tears down whatever encoder was already made, then stops the projection.
        try {
            surface = prepareEncoder(out, recordOptions);
        } catch (IOException e) {
            e.printStackTrace();
            for (RecordListener listener: mListListeners) {
                listener.onError(RecordListener.RECORD_ERROR.IOEXCEPTION);
            }
            releaseEncoder(surface);
            return;
        }

        try {
            // Set before the display exists and before onStarted, so a stopRecording made from an
            // onStarted callback clears it and the loop below never runs.
            mScreenSharing = true;
            mediaProjection.createVirtualDisplay(
                    "takebugreport",
                    recordOptions.getWidth(),
                    recordOptions.getHeight(),
                    recordOptions.getDensity(),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    surface,
                    null,
                    null);

            for (RecordListener listener: mListListeners) {
                listener.onStarted();
            }

            // Each pass pulls whatever output is ready, sleeps getDelay milliseconds unless it is
            // 0, then reports the size. A stop is noticed at most one such pass later.
            while (mScreenSharing) {
                drainEncoder(false, recordOptions, surface);
                try {
                    int delay = recordOptions.getDelay();
                    if (delay != 0) {
                        Thread.sleep(delay);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Once the byte count passes this limit, onMaxSizeReached fires on every later
                // pass until something stops the recording.
                if (mSizeOfVideo > 20471520L) {
                    for (RecordListener listener: mListListeners) {
                        listener.onMaxSizeReached();
                    }
                }

                for (RecordListener listener: mListListeners) {
                    listener.onRunning(mSizeOfVideo);
                }
            }

            mSizeOfVideo = 0;
            // After the loop, sends end of stream and blocks until the encoder hands back its last
            // buffer, so the file gets the final frames.
            drainEncoder(true, recordOptions, surface);
        } catch (Exception e) {
            e.printStackTrace();
            Slog.e(TAG, "error while staring recording: " + e);
            for (RecordListener listener: mListListeners) {
                listener.onError(RecordListener.RECORD_ERROR.GENERIC);
            }
        } finally {
            releaseEncoder(surface);
        }
    }

    /**
     * Only clears the flag and notifies. onStopped fires on this caller's thread before
     * startRecording has drained or released anything, and the file is finished only when
     * startRecording returns.
     */
    public void stopRecording() {
        mScreenSharing = false;
        for (RecordListener listener: mListListeners) {
            listener.onStopped();
        }
    }

    /**
     * Configures the encoder
     *
     * @param out - Output of encoder
     * @return the input surface
     * @throws IOException
     */
    private Surface prepareEncoder(File out, RecordOptions recordOptions) throws IOException {
        mBufferInfo = new MediaCodec.BufferInfo();

        // The MIME type comes from this constant, not from recordOptions.getMimeType.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG4, recordOptions.getWidth(), recordOptions.getHeight());
        // The surface colour format makes the codec take frames from the input surface returned
        // below, rather than from queued input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, recordOptions.getBitRate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // Requests a key frame every 5 seconds of video.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        Slog.d(TAG, "format: " + format);

        mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_MPEG4);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface surface = mEncoder.createInputSurface();
        mEncoder.start();

        Slog.d(TAG, "output will go to " + out);
        mMuxer = new MediaMuxer(out.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The track index and muxer start wait for the encoder's first output format change in
        // drainEncoder; until then the muxer has no track.
        mTrackIndex = -1;
        mMuxerStarted = false;
        mFakePts = 0;

        return surface;
    }

    /**
     * Tears down in order: encoder, surface, muxer, projection. The encoder and muxer fields are
     * nulled, so a later call skips them, while the surface and projection are released or stopped
     * on every call.
     */
    private void releaseEncoder(Surface surface) {
        Slog.d(TAG, "releasing encoder objects");
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (surface != null) {
            surface.release();
        }
        if (mMuxer != null) {
            mMuxer.stop();
            mMuxer.release();
            mMuxer = null;
        }
        if (mMediaProjection != null)
            mMediaProjection.stop();
    }

    /**
     * Extracts a frame of data from encoder
     *
     * @param endOfStream - flag indicating when to stop
     */
    private void drainEncoder(boolean endOfStream, RecordOptions recordOptions, Surface surface) {
        // Each dequeue waits up to 10 ms for output.
        final int TIMEOUT_USEC = 10000;
        Slog.d(TAG, "drainEncoder(" + endOfStream + ")");

        if (endOfStream) {
            Slog.d(TAG, "sending EOS to encoder");
            // A surface-input encoder is told its input has ended this way, instead of by queueing
            // an empty buffer with a flag.
            mEncoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Normal passes leave as soon as no output is ready; the end-of-stream pass keeps
                // spinning until the flagged last buffer comes out.
                if (!endOfStream) {
                    break;      // out of while
                } else {
                    Slog.d(TAG, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (mMuxerStarted) {
                    for (RecordListener listener: mListListeners) {
                        listener.onError(RecordListener.RECORD_ERROR.GENERIC);
                    }
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncoder.getOutputFormat();
                Slog.d(TAG, "encoder output format changed: " + newFormat);

                // now that we have the Magic Goodies, start the muxer
                mTrackIndex = mMuxer.addTrack(newFormat);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                // let's ignore it
                Slog.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    for (RecordListener listener: mListListeners) {
                        listener.onError(RecordListener.RECORD_ERROR.GENERIC);
                    }
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    if (VERBOSE)  Slog.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // Zeroing the size makes the write step below skip this buffer, while the
                    // buffer is still released afterwards.
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        for (RecordListener listener: mListListeners) {
                            listener.onError(RecordListener.RECORD_ERROR.GENERIC);
                        }
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

                    // Timestamps come from the sample count, not from real frame timing: the first
                    // sample gets 0, the second 33333 and the third 66666 microseconds, one
                    // thirtieth of a second apart.
                    mBufferInfo.presentationTimeUs = mFakePts;
                    mFakePts += 33333L; // fake time according to 1/30s;

                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    mSizeOfVideo += mBufferInfo.size;
                    Slog.d(TAG, "sent " + mSizeOfVideo + " bytes to muxer");
                }

                // The buffer goes back to the codec before the end-of-stream check, so the last
                // buffer is returned too.
                mEncoder.releaseOutputBuffer(encoderStatus, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Slog.w(TAG, "reached end of stream unexpectedly");
                    } else {
                        Slog.d(TAG, "end of stream reached");
                    }
                    releaseEncoder(surface);
                    break;      // out of while
                }
            }
        }
    }

}
