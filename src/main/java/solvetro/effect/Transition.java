package solvetro.effect;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Scene change by a rule image: a grayscale picture, scaled to the frame, whose dark pixels turn to
 * next first and light ones last. Each RenderFrame writes its frame into blend in place.
 */
public class Transition {

    private BufferedImage current;
    private BufferedImage next;
    private BufferedImage blend;
    private int[] levels;
    private int frameCount;
    private int frameMax;

    public void RenderBegin(BufferedImage current, BufferedImage next, BufferedImage blend,
            BufferedImage ruleImage, int frameMax) {
        this.current = current;
        this.next = next;
        this.blend = blend;
        this.frameMax = frameMax;
        frameCount = 0;
        //ルール画像をフレームのサイズに合わせ、各画素の明るさ(0-255)を取り出す
        int w = blend.getWidth(), h = blend.getHeight();
        BufferedImage rule = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = rule.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(ruleImage, 0, 0, w, h, null);
        g2.dispose();
        levels = rule.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < levels.length; i++) {
            levels[i] = (((levels[i] >> 16) & 0xFF) + ((levels[i] >> 8) & 0xFF) + (levels[i] & 0xFF)) / 3;
        }
    }

    /**
     * vague is the width, in gray levels, of the soft edge between the two pictures; 0 gives a hard
     * edge. On frame k of n, levels up to k / n of (255 + vague), less vague, show next in full, so
     * the last frame is next in full.
     */
    public void RenderFrame(int vague) {
        frameCount++;
        double position = (double) frameCount / frameMax * (255 + vague);
        int w = blend.getWidth(), h = blend.getHeight();
        int[] from = current.getRGB(0, 0, w, h, null, 0, w);
        int[] to = next.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < from.length; i++) {
            double a = vague == 0 ? (levels[i] <= position ? 1.0 : 0.0)
                    : Math.min(Math.max((position - levels[i]) / vague, 0.0), 1.0);
            from[i] = Fade.mix(from[i], to[i], a);
        }
        blend.setRGB(0, 0, w, h, from, 0, w);
    }
}
