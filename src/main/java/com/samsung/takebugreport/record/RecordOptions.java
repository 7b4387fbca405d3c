/*
 * Holds the settings for one screen recording as an immutable value: size, bit rate, density, loop
 * delay and MIME type. A Builder starts from the AppConstants defaults, chained setters override
 * single values, and create copies them into a new RecordOptions. The private constructor leaves
 * the Builder as the only way to make one.
 */
package com.samsung.takebugreport.record;

import com.samsung.takebugreport.AppConstants;

public class RecordOptions {
    private int bitRate = AppConstants.BITRATE_DEFAULT;
    private int height = AppConstants.VIDEO_HEIGHT_DEFAULT;
    private int width = AppConstants.VIDEO_WIDTH_DEFAULT;
    private int delay = AppConstants.DELAY_DEFAULT;
    private int density = AppConstants.DENSITY_DEFAULT;
    private String mimeType = AppConstants.MIME_DEFAULT;

    /**
     * Parameter order is bitRate, height, width, with width after height, and create passes them
     * in that order.
     */
    private RecordOptions(int bitRate, int height, int width, int delay, int density, String mimeType) {
        this.bitRate = bitRate;
        this.height = height;
        this.width = width;
        this.delay = delay;
        this.density = density;
        this.mimeType = mimeType;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Milliseconds RecordHelper sleeps between drains; 0 skips the sleep.
     */
    public int getDelay() {
        return delay;
    }

    public int getDensity() {
        return density;
    }

    public String getMimeType() {
        return mimeType;
    }

    public static class Builder {
        private int bitRate = AppConstants.BITRATE_DEFAULT;
        private int height = AppConstants.VIDEO_HEIGHT_DEFAULT;
        private int width = AppConstants.VIDEO_WIDTH_DEFAULT;
        private int delay = AppConstants.DELAY_DEFAULT;
        private int density = AppConstants.DENSITY_DEFAULT;
        private String mimeType = AppConstants.MIME_DEFAULT;

        private Builder() {

        }

        public static Builder createBuilder() {
            return new Builder();
        }

        public Builder setBitRate(int bitRate) {
            this.bitRate = bitRate;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setDelay(int delay) {
            this.delay = delay;
            return this;
        }

        public Builder setDensity(int density) {
            this.density = density;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * No value is checked here, so zero or negative sizes and delays pass through to the
         * encoder and to Thread.sleep. Each call builds a new object, so one Builder can make
         * several.
         */
        public RecordOptions create() {
            return new RecordOptions(bitRate, height, width, delay, density, mimeType);
        }
    }
}
