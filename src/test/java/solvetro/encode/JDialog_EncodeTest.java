/*
 * Runs JDialog_Encode end to end on a small Project: two solid images, with a WAV as background
 * music on the first scene. The tests follow progress through the dialog's stage radio buttons,
 * which they find by label, and they read the finished file with ffprobe. Each test checks that
 * only the media folder and any expected output are left in the temporary folder. The cases cover
 * a full encode, pressing the stop button during the video encode and during the mux, and reported
 * failures.
 */
package solvetro.encode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solvetro.Project;
import solvetro.Resolutions;
import solvetro.SoundControlType;
import solvetro.TestMedia;

/** Runs the real tools: x264 and MP4Box through stubs/, faac, and ffprobe to read the result. */
public class JDialog_EncodeTest {

    /**
     * A new folder is made for each test and deleted after it, so the exact listings checked below
     * start empty.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both scenes last the given time, and the 10 second music is longer than the project, so the
     * first test can check that the audio is cut to the video's length.
     */
    private Project project(int fps, Resolutions resolution, double time) throws Exception {
        File dir = tmp.newFolder("media");
        Project p = new Project();
        p.project_FPS = fps;
        p.project_Resolution = resolution;
        p.SceneList.add(TestMedia.scene(TestMedia.image(dir, "a.png", Color.RED, 100, 60), time));
        p.SceneList.add(TestMedia.scene(TestMedia.image(dir, "b.png", Color.BLUE, 40, 90), time));
        p.SceneList.get(0).sound_BGMFile = TestMedia.wav(dir, "bgm.wav", 10, (short) 3000, (short) 3000).getPath();
        p.SceneList.get(0).sound_Control = SoundControlType.PLAY;
        return p;
    }

    /**
     * Each stream gives one comma-separated line, and the test expects codec_name before
     * codec_type. stderr is merged in, so ffprobe errors show up in assertion messages.
     */
    private static List<String> ffprobe(File file) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,codec_name,width,height,r_frame_rate,duration",
                "-of", "csv=p=0", file.getPath()).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = r.readLine()) != null;) {
                lines.add(line);
            }
        }
        // The output is read fully before waitFor, so ffprobe cannot block on a full pipe.
        process.waitFor();
        return lines;
    }

    /**
     * Matches the exact label depth first and returns null when none is found, so a missing stage
     * fails the caller with a NullPointerException.
     */
    private static JRadioButton stage(java.awt.Container c, String text) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JRadioButton && ((JRadioButton) child).getText().equals(text)) {
                return (JRadioButton) child;
            } else if (child instanceof java.awt.Container) {
                JRadioButton found = stage((java.awt.Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void encodesVideoAndAudioOfTheProjectsLength() throws Exception {
        Project p = project(5, Resolutions.QVGA, 1.0);
        File out = new File(tmp.getRoot(), "movie");
        // The dialog is never shown here, and the output is given without an extension; the test
        // relies on the constructor starting the work and on movie.mp4 appearing.
        JDialog_Encode dialog = new JDialog_Encode(null, false, out.getPath(), p);
        // Real encoders are slow, so up to two minutes are allowed for the completion message.
        JOptionPane message = TestMedia.await(JOptionPane.class, 120000);
        assertEquals("エンコードが終了しました。", message.getMessage());
        // Closing the message's window releases the encoder thread that waits on it.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());
        for (String stage : new String[]{"映像の中間ファイルを作成", "映像をエンコード", "音声の中間ファイルを作成",
            "音声をエンコード", "映像と音声を合成", "完了"}) {
            assertTrue(stage, stage(dialog, stage).isSelected());
        }
        dialog.dispose();

        List<String> streams = ffprobe(new File(tmp.getRoot(), "movie.mp4"));
        // Exactly one video stream and then one audio stream are expected.
        assertEquals(streams.toString(), 2, streams.size());
        String[] video = streams.get(0).split(",");
        String[] audio = streams.get(1).split(",");
        // QVGA at 5 fps should give 320x240 with a frame rate of 5/1; only the first five fields
        // are compared.
        assertArrayEquals(streams.toString(), new String[]{"h264", "video", "320", "240", "5/1"}, Arrays.copyOf(video, 5));
        assertEquals("aac", audio[0]);
        // Two scenes of 1.0 second give 2.0 seconds. The audio line has no width or height, so its
        // duration is its last field.
        assertEquals(2.0, Double.parseDouble(video[5]), 0.05);
        assertEquals(2.0, Double.parseDouble(audio[audio.length - 1]), 0.1);
        // The intermediate files are gone. File.list has no set order, so the names are sorted
        // before comparing.
        assertArrayEquals(new String[]{"media", "movie.mp4"}, sorted(tmp.getRoot().list()));
        assertFalse(new File(solvetro.PathUtil.CURRENT_PATH, "x264_2pass.log").exists());
    }

    /**
     * Sorts the array in place and returns the same array.
     */
    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    public void stopDuringTheVideoEncodeRemovesThePartialFiles() throws Exception {
        // Two 10 second VGA scenes at 30 fps make 600 frames, which keeps x264 running long enough
        // to be stopped.
        Project p = project(30, Resolutions.VGA, 10.0);
        JDialog_Encode dialog = new JDialog_Encode(null, false, new File(tmp.getRoot(), "movie.mp4").getPath(), p);
        SwingUtilities.invokeAndWait(() -> dialog.setVisible(true));
        long end = System.currentTimeMillis() + 60000;
        while (!stage(dialog, "映像をエンコード").isSelected() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The extra wait lets x264 actually start before stop is pressed.
        Thread.sleep(500);
        JButton stop = TestMedia.find(dialog, JButton.class);
        assertEquals("中止", stop.getText());
        SwingUtilities.invokeAndWait(stop::doClick);
        Thread.sleep(1000);
        // After stop, no later stage starts, the dialog closes and the partial files are removed.
        assertFalse(stage(dialog, "音声の中間ファイルを作成").isSelected());
        assertFalse(dialog.isVisible());
        assertArrayEquals(new String[]{"media"}, tmp.getRoot().list());
        dialog.dispose();
    }

    @Test
    public void stopDuringTheMuxClosesTheDialog() throws Exception {
        Project p = project(5, Resolutions.QVGA, 1.0);
        JDialog_Encode dialog = new JDialog_Encode(null, false, new File(tmp.getRoot(), "movie.mp4").getPath(), p);
        SwingUtilities.invokeAndWait(() -> dialog.setVisible(true));
        JButton stop = TestMedia.find(dialog, JButton.class);
        Thread[] eventThread = new Thread[1];
        // 中止 is pressed as the stage starts; MP4Box writes nothing that run() could stop on.
        stage(dialog, "映像と音声を合成").addItemListener(e -> SwingUtilities.invokeLater(() -> {
            // invokeLater delays the click until the selection event has finished. The thread is
            // recorded so that a hung join can be interrupted.
            eventThread[0] = Thread.currentThread();
            stop.doClick();
        }));
        long end = System.currentTimeMillis() + 20000;
        while (dialog.isVisible() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (dialog.isVisible()) {
            // The event thread waits in join() for run(), which waits for its message: interrupting
            // the join lets the message be closed and run() end, so that the later tests can run.
            eventThread[0].interrupt();
            JOptionPane message = TestMedia.await(JOptionPane.class, 5000);
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());
            fail("中止 left the dialog open");
        }
        // A stop that works closes the dialog without leaving a message open.
        assertNull(TestMedia.find(JOptionPane.class));
        assertFalse(stage(dialog, "完了").isSelected());
        // The stage's cleanup removes the audio file; the muxed output stays.
        assertArrayEquals(new String[]{"media", "movie.mp4"}, sorted(tmp.getRoot().list()));
        dialog.dispose();
    }

    /** Encodes with the dialog shown and returns the error it ends with, once it has closed. */
    private String failure(Project p, File out) throws Exception {
        JDialog_Encode dialog = new JDialog_Encode(null, false, out.getPath(), p);
        SwingUtilities.invokeAndWait(() -> dialog.setVisible(true));
        JOptionPane message = TestMedia.await(JOptionPane.class, 20000);
        assertEquals(JOptionPane.ERROR_MESSAGE, message.getMessageType());
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());
        // Gives the dialog time to close after its error message is dismissed.
        Thread.sleep(1000);
        assertFalse(dialog.isVisible());
        dialog.dispose();
        // The option pane keeps its message after its window is disposed.
        return (String) message.getMessage();
    }

    @Test
    public void aFailedStepIsReportedAndLeavesNoFiles() throws Exception {
        Project p = project(5, Resolutions.QVGA, 1.0);
        // The output folder does not exist, so the first step fails when it creates its
        // intermediate file.
        assertTrue(failure(p, new File(tmp.getRoot(), "missing/movie.mp4")).startsWith("中間ファイルの作成に失敗しました。"));
        // x264 fails on a project without scenes.
        assertEquals("x264がエラーで終了しました。", failure(new Project(), new File(tmp.getRoot(), "movie.mp4")));
        // A transition change effect on the first scene is expected to end with the rule-file
        // error.
        p.SceneList.get(0).change_Effect = solvetro.ChangeEffectType.TRANSITION;
        p.SceneList.get(0).change_Time = 0.4;
        assertTrue(failure(p, new File(tmp.getRoot(), "movie.mp4")).startsWith("ルールファイルの読み込みに失敗しました。"));
        p.SceneList.get(0).change_Effect = solvetro.ChangeEffectType.NORMAL;
        // A PNG given as background music makes the audio intermediate step fail.
        p.SceneList.get(0).sound_BGMFile = p.SceneList.get(0).base_ImageFile;
        assertEquals("音声の中間ファイルの作成に失敗しました。", failure(p, new File(tmp.getRoot(), "movie.mp4")));
        // None of the four failures leaves a file behind.
        assertArrayEquals(new String[]{"media"}, tmp.getRoot().list());
    }

    /** Run by its own surefire execution, with no tool on PATH. */
    @Test
    public void aToolMissingFromThePathIsReported() throws Exception {
        // The project is valid, so the only expected failure is that x264 cannot be started.
        Project p = project(5, Resolutions.QVGA, 1.0);
        assertTrue(failure(p, new File(tmp.getRoot(), "movie.mp4")).startsWith("x264を起動できませんでした。"));
        assertArrayEquals(new String[]{"media"}, tmp.getRoot().list());
    }
}
