/*
 * Exports a Project to an MP4 file in stages on a worker thread that the constructor starts, while
 * the dialog checks off each stage as it begins. run() renders every frame into a headerless YV12
 * temp file, runs x264 twice over it at a bitrate worked out from frame rate, resolution and
 * length, has the project write a WAV, encodes that with neroAacEnc or faac, and joins both
 * streams with MP4Box. The external tool stages run only on Windows, Linux and Solaris; on other
 * systems only the YUV and WAV temp files are produced. The worker and the stop button or window
 * close share the volatile terminated flag: each side claims it through the synchronized
 * terminate(), and the stages' cleanup blocks delete files once it is set.
 */
package solvetro.encode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import solvetro.OSName;
import solvetro.PathUtil;
import solvetro.Project;
import solvetro.Resolutions;
import solvetro.SystemUtils;

/**
 * Implements Runnable so the dialog itself is the worker thread's body; the event thread and the
 * worker meet only through terminated, thread and the stage buttons.
 */
public class JDialog_Encode extends javax.swing.JDialog implements Runnable {

    /**
     * Tools folder under CURRENT_PATH; the Windows executables are looked for here, and the x64
     * variants are used only when OS_ARCH is x64 and the file exists.
     */
    private static final String TOOLS_PATH = PathUtil.CURRENT_PATH + "tools" + File.separator;
    private static final String WINDOWS_X264_PATH = TOOLS_PATH + "x264.exe";
    private static final String WINDOWS_FAAC_PATH = TOOLS_PATH + "faac.exe";
    private static final String WINDOWS_NERO_PATH = TOOLS_PATH + "neroAacEnc.exe";
    private static final String WINDOWS_MP4BOX_PATH = TOOLS_PATH + "MP4Box.exe";
    private static final String WINDOWS_X64_X264_PATH = TOOLS_PATH + "x264_x64.exe";
    private static final String WINDOWS_X64_FAAC_PATH = TOOLS_PATH + "faac_x64.exe";
    private static final String WINDOWS_X64_NERO_PATH = TOOLS_PATH + "neroAacEnc_x64.exe";
    /**
     * Bare command names with no folder, so on Linux and Solaris ProcessBuilder resolves them
     * through the PATH directories.
     */
    private static final String LINUX_X264_PATH = "x264";
    private static final String LINUX_FAAC_PATH = "faac";
    private static final String LINUX_NERO_PATH = "neroAacEnc";
    private static final String LINUX_MP4BOX_PATH = "MP4Box";
    /**
     * In kbps: faac gets 64 as is, x264's budget subtracts it, and neroAacEnc gets it multiplied
     * by 1000.
     */
    private static final int AUDIO_BITRATE = 64;
    /**
     * Ends of the frame-rate curve in run(), before the result is scaled by resolution.
     */
    private static final int VIDEO_BITRATE_MAX = 120;
    private static final int VIDEO_BITRATE_MIN = 40;
    private static final int VIDEO_BITRATE_RANGE = VIDEO_BITRATE_MAX - VIDEO_BITRATE_MIN;
    /**
     * Reference pixel area for scaling: a project at Nico_Standard size keeps the curve's bitrate,
     * and one with twice the pixels gets twice the bitrate.
     */
    private static final int BASE_PIXELS = Resolutions.Nico_Standard.getWidth() * Resolutions.Nico_Standard.getHeight();
    /**
     * run() recomputes these before use. The initial values give totalBitrate 184 and baseTime
     * 41943040 / 23000 = 1823 seconds.
     */
    private int videoBitrate = VIDEO_BITRATE_MAX;
    private int totalBitrate = AUDIO_BITRATE + videoBitrate;
    /**
     * Number of seconds a stream at totalBitrate kbps takes to fill 40 MiB. kbps * 1000 / 8 gives
     * bytes per second.
     */
    private int baseTime = 1024 * 1024 * 40 / (totalBitrate * 1000 / 8);
    /**
     * run() appends ".mp4" when missing, so from then on this holds the final output path that
     * every stage writes or deletes.
     */
    private String fileName;
    /**
     * Rendered frame by frame for the video temp file and asked for its sound in the audio stage.
     */
    private Project project;
    /**
     * Volatile because the event thread writes it while the worker reads it inside its render and
     * tool-output loops.
     */
    private volatile boolean terminated = false;
    /**
     * Started by the constructor; the stop handler joins it and then drops the reference.
     */
    private Thread thread;
    /**
     * True only on Windows, Linux and Solaris; gates both tool blocks in run().
     */
    private boolean toolsEnabled;

    /**
     * Reads the flag without the lock; volatile makes the latest write visible.
     */
    public boolean isTerminated() {
        return terminated;
    }

    /**
     * Writes the flag directly, without the claim terminate() makes, so a call here does not
     * decide which side shows the closing message.
     */
    public void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }

    /**
     * Sets terminated and tells whether this call set it. 中止 and run()'s messages each claim it
     * first, so run() shows no message while 中止 waits in join(), and 中止 doesn't wait while a
     * message, which needs the event thread, is due.
     */
    private synchronized boolean terminate() {
        boolean wasTerminated = terminated;
        terminated = true;
        return !wasTerminated;
    }

    /**
     * Reports a failure and ends the encode as 中止 does: with terminated set, the stage's finally
     * block removes the files as for a cancel. After 中止 the stop button closes the dialog.
     */
    private void abort(String message) {
        if (terminate()) {
            // Runs on the worker thread, which blocks here until the user dismisses the message;
            // only then is the dialog hidden.
            JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
            this.setVisible(false);
        }
    }

    /**
     * Creates new form JDialog_Encode
     */
    public JDialog_Encode(java.awt.Frame parent, boolean modal, String fileName, Project project) {
        super(parent, modal);
        initComponents();
        this.setLocationRelativeTo(this);

        // Only these three systems have tool paths in run(); any other value leaves the encode
        // with just its temp files.
        switch (OSName.getOsName()) {
            case WINDOWS:
            case LINUX:
            case SOLARIS:
                toolsEnabled = true;
                break;
            default:
                toolsEnabled = false;
        }

        // Both fields must be set before the thread starts, because run() reads fileName and
        // project at once.
        this.fileName = fileName;
        this.project = project;
        // Starting the worker here means rendering begins before the caller shows the dialog, and
        // the event thread stays free for the stop button.
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        // totalSecond and bps are read only inside the tools branch, where bps is always replaced
        // before use.
        double totalSecond = 0.0;
        double bps = 178;

        // Locale.ENGLISH keeps lowercasing independent of the user's locale; "Movie.MP4" keeps its
        // name while "movie" becomes "movie.mp4".
        if (!fileName.toLowerCase(Locale.ENGLISH).endsWith(".mp4")) {
            fileName += ".mp4";
        }
        // Lives in the output's folder and is stamped with the current milliseconds, as
        // temp<millis>.yuv.
        String tempFileName = PathUtil.AddLastSeparator(PathUtil.getParent(fileName)) + "temp" + Long.toString(System.currentTimeMillis()) + ".yuv";
        // Every exit below (open failure, cancel, normal end) calls RenderEnd once to pair with
        // this call.
        project.RenderBegin(0);
        OutputStream os = null;

        try {
            os = new FileOutputStream(tempFileName);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
            project.RenderEnd();
            abort("中間ファイルの作成に失敗しました。\n" + ex);
            return;
        }

        // No ButtonGroup joins the stage buttons, so each one stays checked and the list fills as
        // run() moves on.
        jRadioButton_VideoTemp.setSelected(true);
        while (project.RenderFrame()) {
            // Checked before each frame is written, so a 中止 or an earlier write failure stops the
            // render, deletes the partial YUV file and skips every later stage.
            if (terminated) {
                project.RenderEnd();
                try {
                    os.flush();
                    os.close();
                } catch (IOException ex) {
                    Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
                }
                new File(tempFileName).delete();
                return;
            }
            try {
                // Frames are appended with no header; the x264 command later supplies the colour
                // format and size through --input-csp and --input-res.
                os.write(YV12Converter.ConvertToYV12(project.getImageCacheBlend()));
            } catch (IOException ex) {
                Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
                // abort sets terminated, so if RenderFrame yields another frame the check at the
                // loop's top ends the render and deletes the file.
                abort("中間ファイルの書き込みに失敗しました。\n" + ex);
            }
        }

        // The cast makes this floating-point division: 100 frames at 30 fps gives 3.33 seconds
        // rather than 3.
        totalSecond = (double) project.getTotalFrameCount() / project.project_FPS;

        project.RenderEnd();

        try {
            os.flush();
            os.close();
        } catch (IOException ex) {
            Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
        }
        // RenderFrame stops before the last scene when a rule image can't be read, which it has
        // already reported.
        if (project.getCurrentSceneIndex() < project.SceneList.size()) {
            new File(tempFileName).delete();
            this.setVisible(false);
            return;
        }

        // One list is reused for each tool; index 0 always holds the executable, which the error
        // messages quote.
        List<String> commandList = new ArrayList<>();
        if (toolsEnabled) {
            jRadioButton_Video_Encode.setSelected(true);
            switch (OSName.getOsName()) {
                case WINDOWS:
                    // Falls back to the 32-bit name without checking it exists; if it is absent,
                    // builder.start() fails and abort reports it.
                    if (SystemUtils.OS_ARCH.equalsIgnoreCase("x64") && new File(WINDOWS_X64_X264_PATH).exists()) {
                        commandList.add(WINDOWS_X64_X264_PATH);
                    } else {
                        commandList.add(WINDOWS_X264_PATH);
                    }
                    break;
                case LINUX:
                case SOLARIS:
                    commandList.add(LINUX_X264_PATH);
                    break;
            }
            // "--pass" and "1" must stay at indices 1 and 2, because pass 2 is made by replacing
            // index 2.
            commandList.add("--pass");
            commandList.add("1");
            commandList.add("--input-csp");
            commandList.add("yv12");
            commandList.add("--input-res");
            commandList.add(Integer.toString(project.project_Resolution.getWidth()) + "x" + Integer.toString(project.project_Resolution.getHeight()));
            commandList.add("--fps");
            commandList.add(Integer.toString(project.project_FPS));
            commandList.add("--slow-firstpass");
            commandList.add("--preset");
            commandList.add("Medium");
            commandList.add("--profile");
            commandList.add("Main");
            commandList.add("--min-keyint");
            commandList.add(Integer.toString(project.project_FPS));
            commandList.add("--keyint");
            commandList.add(Integer.toString(project.project_FPS * 5));
            commandList.add("--b-adapt");
            commandList.add("2");
            commandList.add("--bframes");
            commandList.add("3");
            commandList.add("--weightb");
            commandList.add("--ref");
            commandList.add("3");
            commandList.add("--direct");
            commandList.add("auto");
            commandList.add("--me");
            commandList.add("hex");
            commandList.add("--no-fast-pskip");
            commandList.add("--no-dct-decimate");
            // The bitrate worked out below is added right after this flag.
            commandList.add("-B");
            // Ease-out curve from 40 at 1 fps to 120 at 30 fps, and the two cases match the
            // formula's ends; at 15 fps, 1 - (1 - 14/29)^2 = 0.732, times 80 plus 40 gives 98.
            switch (project.project_FPS) {
                case 1:
                    videoBitrate = VIDEO_BITRATE_MIN;
                    break;
                case 30:
                    videoBitrate = VIDEO_BITRATE_MAX;
                    break;
                default:
                    videoBitrate = (int) ((1.0 - Math.pow(1.0 - (double) (project.project_FPS - 1) / (30 - 1), 2.0)) * VIDEO_BITRATE_RANGE + VIDEO_BITRATE_MIN);
                    break;
            }
            // Scaled by the project's pixel area against Nico_Standard and truncated; 98 at twice
            // that area becomes 196.
            videoBitrate = (int) (videoBitrate * ((double) (project.project_Resolution.getWidth() * project.project_Resolution.getHeight()) / BASE_PIXELS));
            totalBitrate = AUDIO_BITRATE + videoBitrate;
            // Recomputed from the new bitrate; with video at 98 the total is 162 kbps, that is
            // 20250 bytes per second, so baseTime is 41943040 / 20250 = 2071 seconds.
            baseTime = 1024 * 1024 * 40 / (totalBitrate * 1000 / 8);
            // A 2000-second project at that rate keeps 98 kbps, while one of 4142 seconds gets 162
            // * 0.5 - 64 = 17 kbps.
            if (totalSecond <= baseTime) {
                bps = videoBitrate;
            } else {
                // Longer projects share the same 40 MiB budget, with audio taken out. At twice
                // baseTime, 184 * 0.5 - 64 = 28 kbps.
                bps = totalBitrate * (baseTime / totalSecond) - AUDIO_BITRATE;
            }
            // Truncated to whole kbps for x264.
            commandList.add(Integer.toString((int) bps));
            commandList.add("-o");
            commandList.add(fileName);
            // Output path comes before the raw input file, which is the last argument.
            commandList.add(tempFileName);
            ProcessBuilder builder = new ProcessBuilder(commandList);
            // stderr is merged into stdout so draining one stream consumes all the tool's output
            // and keeps its pipes from filling up.
            builder.redirectErrorStream(true);
            Process process = null;
            try {
                try {
                    // If the start fails, abort sets terminated and the finally block, with
                    // process still null, deletes the YUV file and the output.
                    process = builder.start();
                } catch (IOException ex) {
                    Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
                    abort(commandList.get(0) + "を起動できませんでした。\n" + ex);
                    return;
                }
                InputStream is = process.getInputStream();
                try {
                    // The flag is read only when a byte arrives, so a 中止 takes effect at the
                    // tool's next output or its exit; return jumps to the finally block, which
                    // kills the process and deletes the files.
                    while (is.read() >= 0) {
                        if (terminated) {
                            return;
                        }
                    }
                    // A non-zero exit goes through abort, so terminated is set before the finally
                    // block decides what to delete.
                    if (process.waitFor() != 0) {
                        abort(commandList.get(0) + "がエラーで終了しました。");
                        return;
                    }
                } catch (IOException | InterruptedException ex) {
                    Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
                }
            } finally {
                try {
                    if (process != null) {
                        // Closing all three pipes before destroy; on a normal exit destroy has no
                        // effect on the finished process, after a cancel it stops the tool.
                        process.getErrorStream().close();
                        process.getInputStream().close();
                        process.getOutputStream().close();
                        process.destroy();
                    }
                    // The intermediate YUV file is kept unless the run was cancelled or failed,
                    // because pass 2 reads it again.
                    if (terminated) {
                        new File(tempFileName).delete();
                        new File(fileName).delete();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // Same arguments with "--pass 2", writing the final video to fileName again from the
            // same YUV file.
            commandList.set(2, "2");
            builder = new ProcessBuilder(commandList);
            builder.redirectErrorStream(true);

            try {
                try {
                    // If this start fails, process still holds pass 1's finished Process, so the
                    // finally block below still deletes the YUV file and the log files.
                    process = builder.start();
                } catch (IOException ex) {
                    Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
                    abort(commandList.get(0) + "を起動できませんでした。\n" + ex);
                    return;
                }
                InputStream is = process.getInputStream();
                try {
                    while (is.read() >= 0) {
                        if (terminated) {
                            return;
                        }
                    }
                    if (process.waitFor() != 0) {
                        abort(commandList.get(0) + "がエラーで終了しました。");
                        return;
                    }
                } catch (IOException | InterruptedException ex) {
                    Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
                }
            } finally {
                if (process != null) {
                    try {
                        process.getErrorStream().close();
                        process.getInputStream().close();
                        process.getOutputStream().close();
                        process.destroy();
                        // After pass 2 the YUV file is no longer needed, so it is removed whatever
                        // the outcome.
                        new File(tempFileName).delete();
                        // Removes the two-pass statistics files named x264_2pass.log and its
                        // .mbtree if they exist under CURRENT_PATH.
                        File f = new File(PathUtil.AddLastSeparator(PathUtil.CURRENT_PATH) + "x264_2pass.log");
                        if (f.exists()) {
                            f.delete();
                        }
                        f = new File(PathUtil.AddLastSeparator(PathUtil.CURRENT_PATH) + "x264_2pass.log.mbtree");
                        if (f.exists()) {
                            f.delete();
                        }
                        if (terminated) {
                            new File(fileName).delete();
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }

        // The audio temp stage runs whether or not tools are enabled.
        jRadioButton_Audio_Temp.setSelected(true);
        // The variable now names the WAV, so when tools are disabled the YUV file is left in place
        // next to it.
        tempFileName = PathUtil.AddLastSeparator(PathUtil.getParent(fileName)) + "temp" + Long.toString(System.currentTimeMillis()) + ".wav";

        // SoundEncode reports failure by returning false; the partial WAV and the video already
        // written are both removed before the error is shown.
        if (!project.SoundEncode(tempFileName)) {
            new File(tempFileName).delete();
            new File(fileName).delete();
            abort("音声の中間ファイルの作成に失敗しました。");
            return;
        }

        // A separate temp name for the encoded audio; it is deleted after muxing, or on cancel.
        String audioEncodeFileName = PathUtil.AddLastSeparator(PathUtil.getParent(fileName)) + "temp_audio_" + Long.toString(System.currentTimeMillis()) + ".mp4";

        if (toolsEnabled) {
            jRadioButton_Audio_Encode.setSelected(true);
            commandList.clear();
            // Picks the argument syntax below: true for neroAacEnc, false for faac.
            boolean neroFlag = false;
            switch (OSName.getOsName()) {
                case WINDOWS:
                    // On x64 the order is Nero x64, Nero, faac x64, then plain faac, which is used
                    // without an existence check.
                    if (SystemUtils.OS_ARCH.equalsIgnoreCase("x64")) {
                        if (new File(WINDOWS_X64_NERO_PATH).exists()) {
                            commandList.add(WINDOWS_X64_NERO_PATH);
                            neroFlag = true;
                        } else if (new File(WINDOWS_NERO_PATH).exists()) {
                            commandList.add(WINDOWS_NERO_PATH);
                            neroFlag = true;
                        } else if (new File(WINDOWS_X64_FAAC_PATH).exists()) {
                            commandList.add(WINDOWS_X64_FAAC_PATH);
                        } else {
                            commandList.add(WINDOWS_FAAC_PATH);
                        }
                    } else {
                        if (new File(WINDOWS_NERO_PATH).exists()) {
                            commandList.add(WINDOWS_NERO_PATH);
                            neroFlag = true;
                        } else {
                            commandList.add(WINDOWS_FAAC_PATH);
                        }
                    }
                    break;
                case LINUX:
                case SOLARIS:
                    // neroAacEnc is used only if a file with that name exists in one of the PATH
                    // directories; otherwise faac is used unchecked.
                    if (Arrays.stream(System.getenv("PATH").split(File.pathSeparator))
                            .anyMatch(dir -> new File(dir, LINUX_NERO_PATH).exists())) {
                        commandList.add(LINUX_NERO_PATH);
                        neroFlag = true;
                    } else {
                        commandList.add(LINUX_FAAC_PATH);
                    }
                    break;
            }
            // The Nero branch passes 64000 where faac gets 64, so neroAacEnc takes the rate in
            // bits per second.
            if (neroFlag) {
                commandList.add("-2pass");
                commandList.add("-he");
                commandList.add("-br");
                commandList.add(Integer.toString(AUDIO_BITRATE * 1000));
                commandList.add("-if");
                commandList.add(tempFileName);
                commandList.add("-of");
                commandList.add(audioEncodeFileName);
            } else {
                commandList.add("-b");
                commandList.add(Integer.toString(AUDIO_BITRATE));
                commandList.add("-o");
                commandList.add(audioEncodeFileName);
                commandList.add(tempFileName);
            }
            ProcessBuilder builder = new ProcessBuilder(commandList);
            builder.redirectErrorStream(true);

            Process process = null;
            try {
                try {
                    process = builder.start();
                } catch (IOException ex) {
                    Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
                    abort(commandList.get(0) + "を起動できませんでした。\n" + ex);
                    return;
                }
                InputStream is = process.getInputStream();
                try {
                    while (is.read() >= 0) {
                        if (terminated) {
                            return;
                        }
                    }
                    if (process.waitFor() != 0) {
                        abort(commandList.get(0) + "がエラーで終了しました。");
                        return;
                    }
                } catch (IOException | InterruptedException ex) {
                    Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
                }
            } finally {
                try {
                    if (process != null) {
                        process.getErrorStream().close();
                        process.getInputStream().close();
                        process.getOutputStream().close();
                        process.destroy();
                    }
                    // The WAV is deleted after every audio encode, whatever the result.
                    new File(tempFileName).delete();
                    // On cancel or failure the video output is also removed, so no half-finished
                    // file is left.
                    if (terminated) {
                        new File(fileName).delete();
                        new File(audioEncodeFileName).delete();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // Muxing stage; it reuses the same list and the same drain-and-wait pattern as the
            // encoders.
            jRadioButton_Mix.setSelected(true);
            commandList.clear();
            switch (OSName.getOsName()) {
                case WINDOWS:
                    commandList.add(WINDOWS_MP4BOX_PATH);
                    break;
                case LINUX:
                case SOLARIS:
                    commandList.add(LINUX_MP4BOX_PATH);
                    break;
            }
            // fileName is both the video input and the -new target, so the muxed file replaces the
            // video-only file at the same path.
            commandList.add("-add");
            commandList.add(fileName);
            commandList.add("-add");
            commandList.add(audioEncodeFileName);
            commandList.add("-new");
            commandList.add(fileName);
            builder = new ProcessBuilder(commandList);
            builder.redirectErrorStream(true);

            process = null;
            try {
                try {
                    process = builder.start();
                } catch (IOException ex) {
                    Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
                    abort(commandList.get(0) + "を起動できませんでした。\n" + ex);
                    return;
                }
                InputStream is = process.getInputStream();
                try {
                    while (is.read() >= 0) {
                        if (terminated) {
                            return;
                        }
                    }
                    if (process.waitFor() != 0) {
                        abort(commandList.get(0) + "がエラーで終了しました。");
                        return;
                    }
                } catch (IOException | InterruptedException ex) {
                    Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
                }
            } finally {
                try {
                    if (process != null) {
                        process.getErrorStream().close();
                        process.getInputStream().close();
                        process.getOutputStream().close();
                        process.destroy();
                    }
                    // The encoded audio temp is removed once muxing ends or fails; fileName is not
                    // deleted here.
                    new File(audioEncodeFileName).delete();
                } catch (IOException ex) {
                    Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        // This point is also reached when tools are disabled, in which case only the intermediate
        // files were written, and after a 中止 that came after a tool's last output.
        if (!terminate()) {
            return;
        }
        jRadioButton_Done.setSelected(true);
        JOptionPane.showMessageDialog(this, "エンコードが終了しました。");
        this.setVisible(false);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        // Six stage buttons shown in the order run() reaches them; run() only selects them and
        // never reads them.
        jRadioButton_VideoTemp = new javax.swing.JRadioButton();
        jRadioButton_Video_Encode = new javax.swing.JRadioButton();
        jRadioButton_Audio_Temp = new javax.swing.JRadioButton();
        jRadioButton_Audio_Encode = new javax.swing.JRadioButton();
        jRadioButton_Mix = new javax.swing.JRadioButton();
        jRadioButton_Done = new javax.swing.JRadioButton();
        jButton_Stop = new javax.swing.JButton();

        setTitle("エンコード");
        setResizable(false);
        // Closing the window goes through the same path as 中止, so the worker is stopped and joined
        // before the dialog hides.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "エンコードの行程", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("MS UI Gothic", 0, 16), new java.awt.Color(0, 0, 0))); // NOI18N

        jRadioButton_VideoTemp.setFont(jRadioButton_VideoTemp.getFont().deriveFont(16f));
        jRadioButton_VideoTemp.setText("映像の中間ファイルを作成");

        jRadioButton_Video_Encode.setFont(jRadioButton_Video_Encode.getFont().deriveFont(16f));
        jRadioButton_Video_Encode.setText("映像をエンコード");

        jRadioButton_Audio_Temp.setFont(jRadioButton_Audio_Temp.getFont().deriveFont(16f));
        jRadioButton_Audio_Temp.setText("音声の中間ファイルを作成");

        jRadioButton_Audio_Encode.setFont(jRadioButton_Audio_Encode.getFont().deriveFont(16f));
        jRadioButton_Audio_Encode.setText("音声をエンコード");

        jRadioButton_Mix.setFont(jRadioButton_Mix.getFont().deriveFont(16f));
        jRadioButton_Mix.setText("映像と音声を合成");

        jRadioButton_Done.setFont(jRadioButton_Done.getFont().deriveFont(16f));
        jRadioButton_Done.setText("完了");

        // Stacks the stage buttons top to bottom with 18-pixel gaps, in stage order.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(31, 31, 31)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jRadioButton_Video_Encode)
                    .addComponent(jRadioButton_VideoTemp)
                    .addComponent(jRadioButton_Audio_Temp)
                    .addComponent(jRadioButton_Audio_Encode)
                    .addComponent(jRadioButton_Mix)
                    .addComponent(jRadioButton_Done))
                .addContainerGap(37, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jRadioButton_VideoTemp)
                .addGap(18, 18, 18)
                .addComponent(jRadioButton_Video_Encode)
                .addGap(18, 18, 18)
                .addComponent(jRadioButton_Audio_Temp)
                .addGap(18, 18, 18)
                .addComponent(jRadioButton_Audio_Encode)
                .addGap(18, 18, 18)
                .addComponent(jRadioButton_Mix)
                .addGap(18, 18, 18)
                .addComponent(jRadioButton_Done)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jButton_Stop.setFont(jButton_Stop.getFont().deriveFont(16f));
        jButton_Stop.setText("中止");
        // The stop button's only action is the terminate-and-join handler below.
        jButton_Stop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_StopActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(112, 112, 112)
                        .addComponent(jButton_Stop, javax.swing.GroupLayout.PREFERRED_SIZE, 74, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 20, Short.MAX_VALUE)
                .addComponent(jButton_Stop, javax.swing.GroupLayout.PREFERRED_SIZE, 37, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButton_StopActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_StopActionPerformed
        // run() polls this flag between frames and between bytes of tool output, and before its
        // last message. join() waits until run() has returned and cleaned up, then the dialog
        // closes. Once run() has claimed the flag for a message, that message closes the dialog.
        if (!terminate()) {
            return;
        }
        try {
            if (thread != null) {
                // Blocks the event thread until run() returns; run() checks the flag per frame and
                // per byte of tool output, so the wait lasts until the next check.
                thread.join();
                thread = null;
            }
            // Reached only when this handler claimed the flag, so no message from run() closes the
            // dialog as well.
            this.setVisible(false);
        } catch (InterruptedException ex) {
            Logger.getLogger(JDialog_Encode.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_jButton_StopActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Passes null because the handler never reads its event.
        jButton_StopActionPerformed(null);
    }//GEN-LAST:event_formWindowClosing
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton_Stop;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JRadioButton jRadioButton_Audio_Encode;
    private javax.swing.JRadioButton jRadioButton_Audio_Temp;
    private javax.swing.JRadioButton jRadioButton_Done;
    private javax.swing.JRadioButton jRadioButton_Mix;
    private javax.swing.JRadioButton jRadioButton_VideoTemp;
    private javax.swing.JRadioButton jRadioButton_Video_Encode;
    // End of variables declaration//GEN-END:variables
}
