package com.samsung.takebugreport.record;

public class RecordOptions {
    private int bitRate = 4000000;
    private int height = 960;
    private int width = 1200;
    private int delay = 0;
    private int density = 300;
    /**
     * Stored and exposed, but RecordHelper uses its own MIME literal for the encoder.
     */
    private String mimeType = "video/3gpp";

    /**
     * The constructor overwrites these field initialisers, so only the Builder defaults take
     * effect.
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

    public int getDelay() {
        return delay;
    }

    public int getDensity() {
        return density;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * No value is checked. Width, height and bit rate go straight to the encoder and virtual
     * display. Density is in dpi. Delay is milliseconds for Thread.sleep, and a negative delay
     * makes it throw IllegalArgumentException, which surfaces as a GENERIC error.
     */
    public static class Builder {
        private int bitRate = 4000000;
        private int height = 960;
        private int width = 1200;
        private int delay = 0;
        private int density = 300;
        private String mimeType = "video/3gpp";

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

        public RecordOptions create() {
            return new RecordOptions(bitRate, height, width, delay, density, mimeType);
        }
    }
}
