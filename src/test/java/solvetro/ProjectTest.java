/*
 * Tests Project without the window: saving and loading, finding media after the project folder
 * moves, the pixels of scene changes, and the size and levels of the sound that SoundEncode
 * writes. Projects are built with redBlue and TestMedia. play runs a project through
 * RenderBegin(0), RenderFrame and RenderEnd and keeps a copy of every frame.
 */
package solvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectTest {

    /**
     * Colours without alpha, to compare with rgb(), which masks the alpha byte away.
     */
    private static final int RED = 0xFF0000, BLUE = 0x0000FF;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two scenes at QVGA, a red and then a blue 64 x 48 picture scaled with NORMAL resize, each
     * shown for the given number of seconds.
     */
    private Project redBlue(int fps, double time1, double time2) throws Exception {
        Project p = new Project();
        p.project_FPS = fps;
        p.project_Resolution = Resolutions.QVGA;
        p.SceneList.add(TestMedia.scene(TestMedia.image(tmp.getRoot(), "red.png", Color.RED, 64, 48), time1));
        p.SceneList.add(TestMedia.scene(TestMedia.image(tmp.getRoot(), "blue.png", Color.BLUE, 64, 48), time2));
        p.project_Resize = AutoResizeType.NORMAL;
        return p;
    }

    /** Plays the project through and returns a copy of every frame. */
    private List<BufferedImage> play(Project p) {
        List<BufferedImage> frames = new ArrayList<>();
        p.RenderBegin(0);
        while (p.RenderFrame()) {
            // Each frame is copied, because Fade and Transition write their result into the same
            // blend image in place, and a stored reference would be overwritten by later frames.
            frames.add(p.copyImage(p.getImageCacheBlend()));
        }
        p.RenderEnd();
        return frames;
    }

    private static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void saveAndLoadKeepEverySoundControlType() throws Exception {
        Project p = new Project();
        p.project_FPS = 12;
        p.project_Resolution = Resolutions.VGA;
        p.project_Resize = AutoResizeType.DISABLE;
        for (SoundControlType type : SoundControlType.values()) {
            Scene s = new Scene();
            // The bracketed constant name lets each loaded scene be matched to the type it was
            // saved with, so the scene order must survive too.
            s.base_Name = "[" + type.name() + "]";
            s.sound_Control = type;
            p.SceneList.add(s);
        }
        File file = new File(tmp.getRoot(), "p.kmcby");
        p.SaveToINI(file.getPath());
        Project loaded = new Project();
        loaded.LoadFromINI(file.getPath());
        assertEquals(12, loaded.project_FPS);
        assertEquals(Resolutions.VGA, loaded.project_Resolution);
        assertEquals(AutoResizeType.DISABLE, loaded.project_Resize);
        assertEquals(SoundControlType.values().length, loaded.SceneList.size());
        for (int i = 0; i < SoundControlType.values().length; i++) {
            assertEquals(SoundControlType.values()[i], loaded.SceneList.get(i).sound_Control);
            assertEquals("[" + SoundControlType.values()[i].name() + "]", loaded.SceneList.get(i).base_Name);
        }
    }

    @Test
    public void loadFindsMediaAfterTheProjectFolderMoved() throws Exception {
        // The media sit in a sibling folder and the BGM sits inside the project folder; after
        // "before" is renamed to "after", both paths must resolve under the new folder.
        File dir = tmp.newFolder("before", "project");
        File media = tmp.newFolder("before", "media");
        Scene s = TestMedia.scene(TestMedia.image(media, "a.png", Color.RED, 8, 8), 1);
        s.sound_BGMFile = TestMedia.wav(dir, "bgm.wav", 0.1, (short) 0, (short) 0).getPath();
        Project p = new Project();
        p.SceneList.add(s);
        p.SaveToINI(new File(dir, "p.kmcby").getPath());
        File moved = new File(tmp.getRoot(), "after");
        assertTrue(new File(tmp.getRoot(), "before").renameTo(moved));

        Project loaded = new Project();
        loaded.LoadFromINI(new File(moved, "project/p.kmcby").getPath());
        assertEquals(new File(moved, "media/a.png").getPath(), loaded.SceneList.get(0).base_ImageFile);
        assertEquals(new File(moved, "project/bgm.wav").getPath(), loaded.SceneList.get(0).sound_BGMFile);
    }

    @Test
    public void fadeGoesThroughBlackToTheNextScene() throws Exception {
        Project p = redBlue(10, 0.5, 0.5);
        p.SceneList.get(0).change_Effect = ChangeEffectType.FADE;
        p.SceneList.get(0).change_Time = 1.0;
        // Five frames of red, ten of fade and five of blue make 20. Frame 4 is the last red one.
        // Frame 9 is fade frame 5 of 10, where t = 0.5 gives Fade a level of 0, which is black.
        // Frame 14 is fade frame 10, blue in full.
        List<BufferedImage> frames = play(p);
        assertEquals(20, frames.size());
        assertEquals(p.calcTotalFrameCount(), frames.size());
        assertEquals(RED, rgb(frames.get(4), 160, 120));
        assertEquals(0, rgb(frames.get(9), 160, 120));
        assertEquals(BLUE, rgb(frames.get(14), 160, 120));
    }

    @Test
    public void transitionFollowsTheRuleImage() throws Exception {
        Project p = redBlue(10, 0.5, 0.5);
        // The rule runs from black at the left to white at the right, so the left side turns
        // first.
        BufferedImage rule = new BufferedImage(256, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rule.createGraphics();
        for (int x = 0; x < 256; x++) {
            g.setColor(new Color(x, x, x));
            g.drawLine(x, 0, x, 9);
        }
        g.dispose();
        File ruleFile = new File(tmp.getRoot(), "rule.png");
        ImageIO.write(rule, "png", ruleFile);
        p.SceneList.get(0).change_Effect = ChangeEffectType.TRANSITION;
        p.SceneList.get(0).change_Time = 1.0;
        p.SceneList.get(0).change_RuleImageFile = ruleFile.getPath();
        List<BufferedImage> frames = play(p);
        assertEquals(p.calcTotalFrameCount(), frames.size());
        assertEquals(20, frames.size());
        // Halfway through the change, x = 40 lies on a dark part of the rule and already shows
        // blue, while x = 280 lies on a light part and is still red; by frame 14 even the right
        // edge is blue.
        assertEquals(BLUE, rgb(frames.get(9), 40, 120));
        assertEquals(RED, rgb(frames.get(9), 280, 120));
        assertEquals(BLUE, rgb(frames.get(14), 319, 120));
    }

    @Test
    public void aSceneWhosePictureCannotBeReadShowsBlack() throws Exception {
        Project p = redBlue(10, 0.5, 0.5);
        // An empty path and a file that is not a picture both give a black frame, in all ten
        // frames, even with ASPECT_RATIO_HOLD.
        p.project_Resize = AutoResizeType.ASPECT_RATIO_HOLD;
        p.SceneList.get(0).base_ImageFile = "";
        File text = new File(tmp.getRoot(), "note.txt");
        Files.write(text.toPath(), "not a picture".getBytes());
        p.SceneList.get(1).base_ImageFile = text.getPath();
        List<BufferedImage> frames = play(p);
        assertEquals(10, frames.size());
        for (BufferedImage frame : frames) {
            assertEquals(0, rgb(frame, 160, 120));
        }
    }

    /** The WAV's data size, in its header and in the bytes written. */
    private int[] wavDataSizes(Project p) throws Exception {
        File wav = new File(tmp.getRoot(), "out.wav");
        p.SoundEncode(wav.getPath());
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // Bytes 40 to 43 of the 44-byte WAV header hold the data size, little-endian; the rest of
        // the file after the header is the data actually written.
        return new int[]{ByteBuffer.wrap(bytes, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), bytes.length - 44};
    }

    @Test
    public void framesAndAudioMatchAtTenFps() throws Exception {
        for (ChangeEffectType effect : new ChangeEffectType[]{ChangeEffectType.NORMAL, ChangeEffectType.FADE}) {
            Project p = redBlue(10, 2.3, 1.0);
            p.SceneList.get(0).sound_BGMFile = TestMedia.wav(tmp.getRoot(), "bgm.wav", 5, (short) 1000, (short) 1000).getPath();
            p.SceneList.get(0).sound_Control = SoundControlType.PLAY;
            p.SceneList.get(0).change_Effect = effect;
            p.SceneList.get(0).change_Time = 0.5;
            int frames = play(p).size();
            // At 10 FPS, 2.3 s and 1.0 s give 23 + 10 = 33 frames, and FADE with 0.5 s adds 5
            // more, for 38.
            assertEquals(effect == ChangeEffectType.NORMAL ? 33 : 38, frames);
            assertEquals(frames, p.calcTotalFrameCount());
            // 4 bytes per stereo 16-bit pair and 4410 pairs per frame, so 33 frames give 33 *
            // 44100 / 10 * 4 = 582120 bytes.
            int expected = frames * 44100 / 10 * 4;
            int[] sizes = wavDataSizes(p);
            assertEquals(expected, sizes[0]);
            assertEquals(expected, sizes[1]);
        }
    }

    /** Reads the WAV's 16-bit samples, left and right interleaved. */
    private short[] samples(Project p) throws Exception {
        File wav = new File(tmp.getRoot(), "out.wav");
        p.SoundEncode(wav.getPath());
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // Two bytes per sample, starting after the 44-byte header.
        short[] result = new short[(bytes.length - 44) / 2];
        ByteBuffer.wrap(bytes, 44, bytes.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(result);
        return result;
    }

    @Test
    public void bgmControlsSetTheLevelOfEachScene() throws Exception {
        File bgm = TestMedia.wav(tmp.getRoot(), "bgm.wav", 10, (short) 10000, (short) 10000);
        File se = TestMedia.wav(tmp.getRoot(), "se.wav", 0.5, (short) 3000, (short) 3000);
        File image = TestMedia.image(tmp.getRoot(), "a.png", Color.RED, 8, 8);
        // Seven one-second scenes share one BGM at level 10000. Only the VOLUME scene is at 100 %,
        // the rest are at 50 %, and the last scene also has a 0.5 s sound effect at level 3000.
        SoundControlType[] controls = {SoundControlType.PLAY, SoundControlType.NONE,
            SoundControlType.VOLUME, SoundControlType.FADE_OUT, SoundControlType.NONE,
            SoundControlType.FADE_IN, SoundControlType.STOP};
        Project p = new Project();
        for (SoundControlType control : controls) {
            Scene s = TestMedia.scene(image, 1);
            s.sound_BGMFile = bgm.getPath();
            s.sound_Control = control;
            s.sound_Volume = control == SoundControlType.VOLUME ? 100 : 50;
            p.SceneList.add(s);
        }
        p.SceneList.get(6).sound_SEFile = se.getPath();
        short[] s = samples(p);
        // One second is 44100 stereo pairs, or 88200 samples, so scene n starts at n * 88200.
        assertEquals(7 * 88200, s.length);
        int second = 88200;
        assertEquals(5000, s[100], 1);                 // PLAY at 50 %
        assertEquals(5000, s[second + 100], 1);         // NONE keeps it playing
        assertEquals(10000, s[2 * second + 100], 1);    // VOLUME 100 %
        // FADE_OUT starts from the 100 % left by the VOLUME scene, so it is at 5000 halfway
        // through and close to 0 near its end.
        assertEquals(5000, s[3 * second + second / 2], 10); // FADE_OUT half way from 100 %
        assertEquals(0, s[4 * second - 2], 10);
        assertEquals(0, s[4 * second + 100]);           // the fade-out ended the BGM
        assertEquals(2500, s[5 * second + second / 2], 10); // FADE_IN half way to 50 %
        // After STOP only the effect remains: 3000 at the start of the scene, and silence once its
        // half second is over.
        assertEquals(3000, s[6 * second + 100]);        // STOP leaves only the sound effect
        assertEquals(0, s[6 * second + second / 2 + 100]);
    }

    @Test
    public void loopingBgmRestartsWithItsChannelsInPlace() throws Exception {
        Project p = redBlue(10, 1.0, 1.0);
        Scene s = p.SceneList.get(0);
        // The 0.3 s BGM has its left channel at 1000 and its right at -1000, so it restarts ten
        // times in three seconds.
        s.sound_BGMFile = TestMedia.wav(tmp.getRoot(), "bgm.wav", 0.3, (short) 1000, (short) -1000).getPath();
        s.sound_Control = SoundControlType.PLAY;
        s.sound_Volume = 100;
        s.sound_LoopEnabled = true;
        // Later NONE scenes keep looping the same BGM, whatever their own BGM fields say.
        p.SceneList.get(1).sound_BGMFile = TestMedia.wav(tmp.getRoot(), "other.wav", 1, (short) 2000, (short) 2000).getPath();
        p.SceneList.get(1).sound_LoopEnabled = true;
        // A third one-second scene made from the same picture; the loop must carry on through it
        // as well.
        p.SceneList.add(TestMedia.scene(new File(p.SceneList.get(0).base_ImageFile), 1.0));
        short[] samples = samples(p);
        assertEquals(3 * 44100 * 2, samples.length);
        // Every pair is checked, so a restart that dropped or added a single sample would swap the
        // channels from then on and fail.
        for (int i = 0; i < samples.length; i += 2) {
            assertEquals("left " + i, 1000, samples[i]);
            assertEquals("right " + i, -1000, samples[i + 1]);
        }
    }
}
