/*
 * Turns an ordered list of scenes into a slideshow: frame-by-frame images at the project
 * resolution, a WAV soundtrack of matching length, and an INI project file. Rendering is a state
 * machine. RenderBegin sets it up, and each RenderFrame call advances it by one frame, holding the
 * current and next scene pictures plus a blend buffer and handing change frames to Fade or
 * Transition. Every frame count follows one rule. A scene lasts max(1, whole frames in base_Time),
 * plus the whole frames in change_Time unless it is the last scene or uses NORMAL.
 * calcTotalFrameCount and SoundEncode repeat that rule so the audio length matches the number of
 * frames rendered.
 */
package solvetro;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JOptionPane;

import solvetro.effect.Fade;
import solvetro.effect.Transition;
import solvetro.encode.AudioEncoder;

public class Project {

    /**
     * Frames per second. Frame durations are derived from it, in milliseconds for rendering and in
     * seconds for sound.
     */
    public int project_FPS = 1;
    public AutoResizeType project_Resize = AutoResizeType.ASPECT_RATIO_HOLD;
    public Resolutions project_Resolution = Resolutions.Nico_Standard;
    public List<Scene> SceneList = new LinkedList<>();
    /**
     * Holds a copy of the current picture from a scene's first frame. During a change it is
     * passed, with the current and next pictures, to Fade or Transition. This is the image
     * getImageCacheBlend returns.
     */
    private BufferedImage imageCacheBlend = null;
    /**
     * Fully drawn picture of the scene at currentSceneIndex.
     */
    private BufferedImage imageCacheCurrent = null;
    /**
     * Picture of the following scene, drawn only when a change effect is about to run. It becomes
     * imageCacheCurrent when the change ends, so it is not drawn twice.
     */
    private BufferedImage imageCacheNext = null;
    private int currentSceneIndex = 0;
    /**
     * Normal frames already shown of the current scene. frameMax is that part's length from
     * initScene, always at least 1.
     */
    private int frameCount;
    private int frameMax;
    /**
     * Incremented by every RenderFrame call that gets past the end-of-list check. RenderBegin
     * resets it.
     */
    private int totalFrameCount = 0;
    /**
     * Same counters for the change effect. changeFrameMax is not clamped, so a change_Time shorter
     * than one frame gives 0 and the scene cuts straight to the next.
     */
    private int changeFrameCount;
    private int changeFrameMax;
    /**
     * Milliseconds per frame, set by RenderBegin. initScene divides by it, so it has to be set
     * before any scene is initialized.
     */
    private double frameTime;
    private double remainderTime;
    /**
     * True while change frames are shown instead of the scene's own frames.
     */
    private boolean changeFlag = false;
    private boolean initialized = false;
    /**
     * True only after the RenderFrame call that showed a scene's first normal frame. Each call
     * clears it first.
     */
    private boolean newScene = false;
    private Transition transition;
    private Fade fade;

    public int getTotalFrameCount() {
        return totalFrameCount;
    }

    /**
     * @return the imageCacheBlend
     */
    public BufferedImage getImageCacheBlend() {
        return imageCacheBlend;
    }

    /**
     * @return the initialized
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * @return the imageCacheCurrent
     */
    public BufferedImage getImageCacheCurrent() {
        return imageCacheCurrent;
    }

    /**
     * @return the currentSceneIndex
     */
    public int getCurrentSceneIndex() {
        return currentSceneIndex;
    }

    /**
     * Counts frames exactly as RenderFrame uses them. At 10 FPS, frameTime is 100 ms. Scene A
     * (base_Time 3, FADE, change_Time 0.5) gives 30 + 5 frames. A last scene B with base_Time 0.04
     * gives 0.4, truncated to 0 and raised to 1, for a total of 36.
     */
    public int calcTotalFrameCount() {
        double frameTime = 1000.0 / project_FPS;
        int sceneFrame;
        int Result = 0;
        for (int i = 0; i < SceneList.size(); i++) {
            Scene s = SceneList.get(i);
            sceneFrame = Math.max((int) (s.base_Time * 1000.0 / frameTime), 1);
            if (s.change_Effect != ChangeEffectType.NORMAL) {
                // The last scene never starts a change in RenderFrame, so its change_Time is not
                // counted.
                if (i != SceneList.size() - 1) {
                    sceneFrame += (int) (s.change_Time * 1000.0 / frameTime);
                }
            }
            Result += sceneFrame;
        }
        return Result;
    }

    /**
     * Writes a 44.1 kHz, 16-bit stereo WAV. The header size is computed up front from
     * calcTotalFrameCount, then each scene's audio is appended. BGM state (open stream, position
     * and volume) carries over from scene to scene; a NONE scene leaves it unchanged. Returns false
     * if a sound file could not be read or the WAV could not be written.
     */
    public boolean SoundEncode(String fileName) {
        AudioInputStream input1 = null;
        AudioInputStream input2 = null;
        FileOutputStream outStream = null;
        int outSampleRate = 44100;
        int outBitCount = 16;
        int outChannels = 2;
        int totalDataSize = 0;
        // Signed, big-endian 16-bit stereo. BGM and SE are both converted into this format as ints
        // before mixing.
        AudioFormat outFormat = new AudioFormat(outSampleRate, outBitCount,
                outChannels, true, true);
        byte[] byteBuffer1;
        int[] intBuffer1;
        int[] intBuffer2;
        // Seconds per frame here, unlike the millisecond frameTime field.
        double frameTime = 1.0 / project_FPS;
        double sceneTime = 0.0;
        int sceneSamples = 0;
        // The volume ramp ends and bgmScene persist across loop iterations, so each scene's gain
        // starts where the previous one ended.
        double startVolume = 1.0;
        double endVolume = 1.0;
        Scene bgmScene = null;
        try {
            outStream = new FileOutputStream(fileName);
            // Computed before any audio is read because the header comes first. 20 frames at 10
            // FPS give 2.0 s, which is 88200 sample frames × 2 channels × 2 bytes = 352800 bytes.
            totalDataSize += ((int) (calcTotalFrameCount()
                    * frameTime
                    * outSampleRate)) * outChannels * (outBitCount / 8);
            outStream.write(AudioEncoder.CreateWaveHeader(
                    outSampleRate, (short) outBitCount, (short) outChannels, totalDataSize));
            for (int i = 0; i < SceneList.size(); i++) {
                Scene s = SceneList.get(i);
                // The scene's whole frames, counted as initScene counts them, times the frame
                // time. At 10 FPS a base_Time of 2.35 becomes 23 frames, 2.3 s.
                sceneTime = Math.max((int) (s.base_Time * 1000.0 / (1000.0 / project_FPS)), 1)
                        * frameTime;
                if (s.change_Effect != ChangeEffectType.NORMAL) {
                    if (i != SceneList.size() - 1) {
                        sceneTime += (int) (s.change_Time * 1000.0 / (1000.0 / project_FPS))
                                * frameTime;
                    }
                }
                // Interleaved count, left and right alternating. 2.0 s gives 88200 × 2 = 176400
                // ints and 352800 bytes.
                sceneSamples = ((int) (sceneTime * outSampleRate)) * outChannels;
                byteBuffer1 = new byte[sceneSamples
                        * (outBitCount / 8)];
                // Fresh zeroed buffers for each scene: intBuffer1 for BGM, intBuffer2 for SE. Any
                // part not filled stays silent.
                intBuffer1 = new int[sceneSamples];
                intBuffer2 = new int[sceneSamples];
                // PLAY and FADE_IN restart the BGM file from the beginning and STOP closes it.
                // VOLUME and FADE_OUT only change the gain of the stream already playing, which
                // keeps the file and loop setting of the scene that started it (bgmScene).
                switch (s.sound_Control) {
                    case PLAY:
                    case FADE_IN:
                        if (input1 != null) {
                            input1.close();
                            input1 = null;
                        }
                        input1 = AudioSystem.getAudioInputStream(new File(s.sound_BGMFile));
                        bgmScene = s;
                        // Percent to gain, so 60 becomes 0.6.
                        endVolume = s.sound_Volume / 100.0;
                        if (s.sound_Control == SoundControlType.FADE_IN) {
                            startVolume = 0.0;
                        } else {
                            startVolume = endVolume;
                        }
                        break;
                    case STOP:
                        if (input1 != null) {
                            input1.close();
                            input1 = null;
                        }
                        break;
                    case VOLUME:
                        // Sets a constant gain; the stream and its position stay as they are.
                        startVolume = s.sound_Volume / 100.0;
                        endVolume = startVolume;
                        break;
                    case FADE_OUT:
                        // Ramps from the gain reached so far down to 0 over this scene. The stream
                        // is closed after this scene's samples are read.
                        startVolume = endVolume;
                        endVolume = 0.0;
                        break;
                }
                // Fills the whole buffer, reopening the file when it ends and bgmScene loops.
                // Without looping, the rest of the buffer stays zero, i.e. silence. Later scenes
                // then stay silent until a PLAY or FADE_IN.
                if (input1 != null) {
                    int totalReadLength = 0;
                    while (true) {
                        // Reads into intBuffer1 at totalReadLength, asking for the rest of the
                        // buffer. A negative count is taken as end of stream.
                        int readLength = AudioEncoder.ConvertAudioInputStream(input1, outFormat,
                                intBuffer1,
                                totalReadLength, intBuffer1.length - totalReadLength);
                        // Clamps the count so a negative end marker does not move the fill
                        // position back.
                        totalReadLength += Math.max(readLength, 0);
                        if (readLength < 0) {
                            input1.close();
                            input1 = null;
                            if (bgmScene.sound_LoopEnabled) {
                                input1 = AudioSystem.getAudioInputStream(new File(bgmScene.sound_BGMFile));
                                continue;
                            }
                        } else if (totalReadLength < intBuffer1.length) {
                            continue;
                        }
                        if (s.sound_Control == SoundControlType.FADE_OUT && input1 != null) {
                            input1.close();
                            input1 = null;
                        }
                        double vol = startVolume;
                        // Step per stereo sample frame, applied equally to both channels. Fading
                        // from 0.6 to 0.0 over 88200 frames lowers the gain by about 0.0000068 per
                        // pair.
                        double incVol = (endVolume - startVolume) / (intBuffer1.length * 0.5);
                        for (int ii = 0; ii < intBuffer1.length; ii += 2) {
                            intBuffer1[ii] = (int) (intBuffer1[ii] * vol);
                            intBuffer1[ii + 1] = (int) (intBuffer1[ii + 1] * vol);
                            vol += incVol;
                        }
                        // The next scene starts at the gain reached here.
                        startVolume = endVolume;
                        break;
                    }
                }

                if (new File(s.sound_SEFile).exists()) {
                    //input2がnullかどうかに関わらず上書き
                    input2 = AudioSystem.getAudioInputStream(new File(s.sound_SEFile));
                    // The sound effect starts at the scene's first sample and is not looped. A
                    // longer effect is cut off at the scene's end.
                    AudioEncoder.ConvertAudioInputStream(input2, outFormat,
                            intBuffer2, 0, intBuffer2.length);
                    input2.close();
                    input2 = null;
                }

                // Mix receives the BGM and SE ints and fills byteBuffer1, which is then written as
                // this scene's data.
                AudioEncoder.Mix(intBuffer1, intBuffer2, byteBuffer1);

                outStream.write(byteBuffer1);
                totalDataSize += byteBuffer1.length;
            }
            outStream.flush();
        } catch (UnsupportedAudioFileException ex) {
            // Errors are logged and return false; the header and any scene data already written
            // stay in the file.
            Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } catch (IOException ex) {
            Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } finally {
            // Runs after either catch's return as well, closing whatever streams are still open.
            try {
                if (input1 != null) {
                    input1.close();
                }
                if (input2 != null) {
                    input2.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return true;
    }

    /**
     * Copies the pixels into a new image of the same size and type, so drawing on the copy leaves
     * src unchanged.
     */
    public BufferedImage copyImage(BufferedImage src) {
        BufferedImage dest = new BufferedImage(src.getWidth(),
                src.getHeight(), src.getType());
        dest.setData(src.getData());
        return dest;
    }

    /**
     * @return the newScene
     */
    public boolean isNewScene() {
        return newScene;
    }

    /**
     * Restarts rendering at scene index, first dropping the caches through RenderEnd if a render
     * is already set up. An index past the end sets currentSceneIndex to 0 but draws and
     * initializes no scene.
     */
    public void RenderBegin(int index) {
        if (initialized) {
            RenderEnd();
        }
        // A black buffer, so getImageCacheBlend returns an image even before the first frame.
        imageCacheBlend = new BufferedImage(
                project_Resolution.getWidth(),
                project_Resolution.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        // Milliseconds. initScene converts base_Time and change_Time to match, and
        // calcTotalFrameCount and SoundEncode count frames the same way.
        frameTime = 1000.0 / project_FPS;
        remainderTime = 0.0;
        totalFrameCount = 0;
        initialized = true;
        if (SceneList.size() - 1 < index) {
            currentSceneIndex = 0;
        } else {
            currentSceneIndex = index;
            imageCacheCurrent = RenderScene(index);
            initScene(index);
        }
    }

    /**
     * An index past the end is ignored. That happens when the index steps past the last scene.
     */
    private void initScene(int index) {
        if (index < SceneList.size()) {
            initScene(SceneList.get(index));
        }
    }

    /**
     * At 10 FPS, base_Time 3 gives 3000 / 100 = 30 frames. base_Time 0.05 gives 0.5, truncated to
     * 0 and raised to 1. change_Time 0.5 gives 5 change frames.
     */
    private void initScene(Scene s) {
        frameCount = 0;
        frameMax = (int) (s.base_Time * 1000.0 / frameTime);
        if (frameMax <= 0) {
            frameMax = 1;
        }
        changeFrameCount = 0;
        changeFrameMax = (int) (s.change_Time
                * 1000.0 / frameTime);
        changeFlag = false;
    }

    /**
     * Shows one frame and returns true, or returns false when no scene is left or a rule image
     * cannot be read. An uninitialized project starts from scene 0. A scene with frameMax 30 and
     * changeFrameMax 5 takes 35 calls, 30 normal and 5 change, matching calcTotalFrameCount.
     */
    public boolean RenderFrame() {
        if (SceneList.size() <= currentSceneIndex || SceneList.size() <= 0) {
            return false;
        }
        if (!initialized) {
            RenderBegin(0);
        }
        totalFrameCount++;
        Scene s = SceneList.get(currentSceneIndex);
        newScene = false;
        if (changeFlag) {
            //シーンチェンジ表示
            if (changeFrameCount < changeFrameMax) {
                switch (s.change_Effect) {
                    case FADE:
                        // The effect object is created on the first change frame from both
                        // pictures, the blend buffer and the change length, then stepped once per
                        // call.
                        if (changeFrameCount == 0) {
                            fade = new Fade();
                            fade.RenderBegin(imageCacheCurrent,
                                    imageCacheNext, imageCacheBlend, changeFrameMax);
                        }
                        fade.RenderFrame();
                        break;
                    case TRANSITION:
                        if (changeFrameCount == 0) {
                            transition = new Transition();
                            try {
                                transition.RenderBegin(imageCacheCurrent,
                                        imageCacheNext, imageCacheBlend,
                                        ImageIO.read(new File(s.change_RuleImageFile)), changeFrameMax);
                            } catch (IOException ex) {
                                Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null, ex);
                                JOptionPane.showMessageDialog(null,
                                        "ルールファイルの読み込みに失敗しました。\n" + ex,
                                        "Error", JOptionPane.ERROR_MESSAGE);
                                return false;
                            }
                        }
                        transition.RenderFrame(4);
                        break;
                }
                // After the last change frame, the prepared next picture becomes current and the
                // next scene's counters are reset.
                if (changeFrameCount == changeFrameMax - 1) {
                    changeFlag = false;
                    currentSceneIndex++;
                    imageCacheCurrent = imageCacheNext;
                    initScene(currentSceneIndex);
                } else {
                    changeFrameCount++;
                }
            }
        } else {
            //普段のシーン表示部
            if (frameCount < frameMax) {
                // On a scene's first frame the blend buffer is replaced with a copy, so each scene
                // starts from its own picture.
                if (frameCount == 0) {
                    //ブレンド用にイメージを保存する。
                    imageCacheBlend = copyImage(imageCacheCurrent);
                    newScene = true;
                }
                // The last normal frame does not increment frameCount; it either switches scenes
                // or starts a change.
                if (frameCount == frameMax - 1) {
                    switch (s.change_Effect) {
                        // Cuts immediately. On the last scene, RenderScene returns null and
                        // initScene does nothing, so the next call returns false.
                        case NORMAL:
                            currentSceneIndex++;
                            imageCacheCurrent = RenderScene(currentSceneIndex);
                            initScene(currentSceneIndex);
                            break;
                        default:
                            //最後のシーンなら何もしない
                            if (currentSceneIndex < SceneList.size() - 1) {
                                // A change shorter than one frame is treated as a plain cut.
                                if (changeFrameMax >= 1) {
                                    changeFlag = true;
                                    imageCacheNext
                                            = RenderScene(currentSceneIndex + 1);
                                } else {
                                    currentSceneIndex++;
                                    imageCacheCurrent
                                            = RenderScene(currentSceneIndex);
                                    initScene(currentSceneIndex);
                                }
                            } else {
                                // The last scene has nothing to change into. Stepping past the end
                                // makes the next call return false.
                                currentSceneIndex++;
                            }
                            break;
                    }
                } else {
                    frameCount++;
                }
            }
        }
        return true;
    }

    /**
     * Returns null for an index past the end, which RenderFrame stores when it steps past the last
     * scene.
     */
    public BufferedImage RenderScene(int index) {
        if (index > SceneList.size() - 1) {
            return null;
        }
        return RenderScene(SceneList.get(index));
    }

    /**
     * Draws the scene's picture onto a black frame at the project resolution, placed according to
     * project_Resize. A file that cannot be read leaves the frame black.
     */
    public BufferedImage RenderScene(Scene s) {
        try {
            BufferedImage baseImage = ImageIO.read(new File(s.base_ImageFile));
            // ImageIO.read returns null when no reader fits the file. Raising IOException sends
            // that case to the same black-frame fallback.
            if (baseImage == null) {
                throw new IOException("画像として読み込めません: " + s.base_ImageFile);
            }
            BufferedImage outImage = new BufferedImage(
                    project_Resolution.getWidth(),
                    project_Resolution.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = outImage.createGraphics();
            g2.setBackground(Color.BLACK);
            g2.clearRect(0, 0, outImage.getWidth(), outImage.getHeight());
            int x = 0, y = 0, width = 0, height = 0;
            switch (project_Resize) {
                // Original size, centered. A 640×480 picture in a 512×384 frame gets x=-64 and
                // y=-48, so it is cropped evenly on both sides.
                case DISABLE:
                    width = baseImage.getWidth();
                    height = baseImage.getHeight();
                    x = (int) ((project_Resolution.getWidth() - width) * 0.5);
                    y = (int) ((project_Resolution.getHeight() - height) * 0.5);
                    break;
                // Stretched to fill the frame, ignoring the picture's proportions.
                case NORMAL:
                    x = 0;
                    y = 0;
                    width = project_Resolution.getWidth();
                    height = project_Resolution.getHeight();
                    break;
                // A 1024×768 picture in 512×288 becomes 384×288 at x=64. A 2048×512 picture in
                // 512×384 would first be 1536 wide, so it becomes 512×128 at y=128.
                case ASPECT_RATIO_HOLD:
                    //まず、高さを固定して幅を合わせる
                    height = project_Resolution.getHeight();
                    width = (int) (baseImage.getWidth()
                            * ((double) height / baseImage.getHeight()));
                    //widthが大きくなるようなら最初に戻って修正。
                    if (width > project_Resolution.getWidth()) {
                        width = project_Resolution.getWidth();
                        height = (int) (baseImage.getHeight()
                                * ((double) width / baseImage.getWidth()));
                    }
                    x = (int) ((project_Resolution.getWidth() - width) * 0.5);
                    y = (int) ((project_Resolution.getHeight() - height) * 0.5);
                    break;
            }
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.drawImage(baseImage, x, y, width, height, null);
            g2.dispose();
            return outImage;
        } catch (IOException ex) {
            Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null, ex);
            return new BufferedImage(project_Resolution.getWidth(),
                    project_Resolution.getHeight(), BufferedImage.TYPE_INT_RGB);
        }
    }

    /**
     * Drops the image caches and marks rendering as not set up, so the next RenderFrame starts
     * again from scene 0. The counters keep their values until RenderBegin resets them.
     */
    public void RenderEnd() {
        imageCacheCurrent = null;
        imageCacheBlend = null;
        imageCacheNext = null;
        initialized = false;
    }

    /**
     * Section "Project" holds the settings and the scene count, and scene i is written to a
     * section named by its index. Enums are stored by name(), so renaming a constant breaks
     * loading existing files.
     */
    public void SaveToINI(String FileName) {
        IniFile ini = new IniFile();
        String secName = "Project", iniPath = "";
        ini.FileName = FileName;
        ini.WriteData(secName, iniPath + "project_Resize", project_Resize.name(), false);
        ini.WriteData(secName, iniPath + "project_FPS", project_FPS, false);
        ini.WriteData(secName, iniPath + "project_Resolution",
                project_Resolution.name(), false);

        ini.WriteData(secName, iniPath + "project_SceneCount", SceneList.size(), false);
        for (int i = 0; i < SceneList.size(); i++) {
            SceneList.get(i).SaveToINI(ini, Integer.toString(i), "");
        }
        ini.SaveFile();
    }

    /**
     * Missing keys fall back to the same defaults as the field initializers. An unknown enum name
     * makes valueOf throw IllegalArgumentException. Scenes are appended after any already in
     * SceneList.
     */
    public void LoadFromINI(String FileName) {
        IniFile ini = new IniFile();
        String secName = "Project", iniPath = "";
        ini.FileName = FileName;
        ini.LoadFile();
        project_Resize = AutoResizeType.valueOf(ini.ReadData(secName, iniPath
                + "project_Resize", AutoResizeType.ASPECT_RATIO_HOLD.name(), false));
        project_FPS = ini.ReadData(secName, iniPath + "project_FPS", 1, false);
        project_Resolution = Resolutions
                .valueOf(ini.ReadData(secName, iniPath + "project_Resolution",
                        Resolutions.Nico_Standard.name(), false));
        int m = ini.ReadData(secName, iniPath + "project_SceneCount", 0, false);
        for (int i = 0; i < m; i++) {
            Scene s = new Scene();
            s.LoadFromINI(ini, Integer.toString(i), "");
            SceneList.add(s);
        }
    }
}
