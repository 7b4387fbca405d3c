/*
 * Callbacks for a RecordHelper session. Most arrive on the thread running startRecording, but
 * onStopped arrives on the thread calling stopRecording, and onRunning carries the bytes written
 * so far.
 */
package com.samsung.takebugreport.record;

public interface RecordListener {
    public enum RECORD_ERROR {
        GENERIC ("Unknown error."),
        IOEXCEPTION ("IOException");

        private String mMessage;

        RECORD_ERROR (String message) {
            mMessage = message;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    public void onStarted();
    public void onRunning(long size);
    public void onStopped();
    public void onError(RECORD_ERROR code);
    public void onMaxSizeReached();
}
