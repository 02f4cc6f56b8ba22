package solvetro.effect;

import java.awt.image.BufferedImage;

/**
 * Scene change through black: the first half of the frames darkens current to black, the second
 * half brightens next up from black. Each RenderFrame writes its frame into blend in place.
 */
public class Fade {

    private BufferedImage current;
    private BufferedImage next;
    private BufferedImage blend;
    private int frameCount;
    private int frameMax;

    public void RenderBegin(BufferedImage current, BufferedImage next, BufferedImage blend,
            int frameMax) {
        this.current = current;
        this.next = next;
        this.blend = blend;
        this.frameMax = frameMax;
        frameCount = 0;
    }

    /**
     * Frame k of n, with t = k / n: up to t = 0.5 current at 1 - 2t, after it next at 2t - 1. With
     * n = 2 the first frame is black, and the last frame is always next in full.
     */
    public void RenderFrame() {
        frameCount++;
        double t = (double) frameCount / frameMax;
        BufferedImage src = t <= 0.5 ? current : next;
        double level = t <= 0.5 ? 1.0 - t * 2.0 : t * 2.0 - 1.0;
        int w = blend.getWidth(), h = blend.getHeight();
        int[] pixels = src.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = mix(0, pixels[i], level);
        }
        blend.setRGB(0, 0, w, h, pixels, 0, w);
    }

    //2色をaの割合で混ぜる(0ならc1、1ならc2)
    static int mix(int c1, int c2, double a) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int v1 = (c1 >> shift) & 0xFF, v2 = (c2 >> shift) & 0xFF;
            result |= ((int) (v1 + (v2 - v1) * a + 0.5)) << shift;
        }
        return result;
    }
}
