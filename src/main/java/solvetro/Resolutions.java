/*
 * Fixed output frame sizes, each with a display name and a flag that chooses the 16:9 or 4:3
 * label.
 */
package solvetro;

public enum Resolutions {

    QVGA(null, 320, 240, false),
    One_seg_Wide("ワンセグ・ワイド", 320, 180, true),
    Nico_Standard("ニコニコ・通常", 512, 384, false),
    Nico_Wide("ニコニコ・ワイド", 512, 288, true),
    VGA(null, 640, 480, false),
    HVGAW(null, 640, 360, true),
    SVGA(null, 800, 600, false),
    XGA(null, 1024, 768, false),
    WSVGA(null, 1024, 576, true);

    private int width;
    private int height;
    private boolean wideFlag;
    private String name;

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the wideFlag
     */
    public boolean isWideFlag() {
        return wideFlag;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        String temp = name + "("
                + Integer.toString(width) + "*"
                + Integer.toString(height) + ")";
        // The ratio label comes only from wideFlag, not from width and height.
        if (wideFlag) {
            temp += "(16：9)";
        } else {
            temp += "(4：3)";
        }
        return temp;
    }

    /**
     * A null display name falls back to the constant's own name, so QVGA prints as
     * QVGA(320*240)(4：3).
     */
    Resolutions(String name, int width, int height, boolean wideFlag) {
        if (name != null) {
            this.name = name;
        } else {
            this.name = name();
        }
        this.width = width;
        this.height = height;
        this.wideFlag = wideFlag;
    }
}
