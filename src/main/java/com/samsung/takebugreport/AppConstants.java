/*
 * Holds the string keys used for shared preferences, bundle extras and file or folder names, plus
 * numeric defaults and limits. AppUtils reads these, so the report, recording and sharing code all
 * agree on the same names.
 */
package com.samsung.takebugreport;

import android.os.Build;

public class AppConstants {
    /**
     * getFileSize looks for this name at the external storage root, while shareLogs looks for it
     * in the app's private files directory.
     */
    public static final String FILE_NAME = "easy_bugreport.zip";
    public static final String PREF = "takebugreport";
    public static final String IMEI = "imei";
    public static final String MDN = "mdn";
    public static final String OS_VERSION = "os";
    public static final String CARRIER = "carrier";
    public static final String MODEL_NUM = "model";
    public static final String BUILD_NUM = "build";
    public static final String DESCRIPTION = "desc";
    public static final String SUBJECT = "subject";
    public static final String FILES = "files";
    public static final String MY_FILES = "com.sec.android.app.myfiles";
    public static final String MY_FILES_ACTIVITY = "com.sec.android.app.myfiles.MainActivity";
    public static final String DIR_NAME = "easy_bugreport";
    public static final String EXPECTED_RESULTS = "expected_results";
    public static final String ACTUAL_RESULTS = "actual_results";
    public static final String STEPS = "steps";
    public static final String ATTACH_VIDEO = "video_attached";
    public static final String INTENT_EXTRA_DATA = "data";
    public static final String INTENT_EXTRA_IS_FROM_MAIN_ACTIVITY = "isFromMainActivity";
    /**
     * The T and Z are quoted literals, so the Z suffix is true only because getDateString pairs
     * this pattern with the UTC zone.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String UTC_TIMEZONE = "UTC";

    public static final int VIDEO_WIDTH_DEFAULT = 1200;
    public static final int VIDEO_HEIGHT_DEFAULT = 960;
    public static final int DENSITY_DEFAULT = 300;
    public static final int BITRATE_DEFAULT = 4000000;
    public static final boolean DEFAULT_SHOW_DIALOG = true;
    public static final int DELAY_DEFAULT = 0;
    public static final String MIME_DEFAULT = "video/3gpp";
    public static final String EXIT_ACTIVITY = "exit";
    public static final String PACKAGE_NAME = "com.samsung.takebugreport";
    public static final String SHOW_DIALOG = "show_dilaog";
    public static final int MAXIMUM_RECORDING_TIME = 4000;
    /**
     * Evaluated once, when the class loads, from the SDK level of the device running the app.
     */
    public static final boolean IS_LOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final String RECORDING_STOP = "recording_stop";
    public static final String VIDEO_FILE_NAME = "screenrecording.mp4";
    public static final String UPDATE_VIEW = "update_view";
    /**
     * 1024 * 1024 * 20 = 20,971,520 bytes, which is 20 MiB.
     */
    public static final int MAX_VIDEO_SIZE =  1024 * 1024 * 20;
    /**
     * 1000 * 60 * 15 = 900,000 ms, which is 15 minutes. isVideoFileExists counts a recording as
     * recent only within this window.
     */
    public static final int ATTACHMENT_CRITERIA = 1000*60*15;
    /**
     * Built once, at class load, from the device's build fingerprint. shareLogs sends it as the
     * email body, with a numbered template for the reproduction steps.
     */
    public static final String DEVICE_INFO = " Device fingerprint:  " + Build.FINGERPRINT + "\n" +
                                      "\n" + "Steps to reproduce the issue: " +
                                      "\n" + " 1. \n" + "2.\n" + "3.\n" + "4....";

}
