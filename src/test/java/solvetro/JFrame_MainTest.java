/*
 * Tests the main window end to end. Before each test a fresh JFrame_Main is built and shown on the
 * event dispatch thread. Each test works the window's package-visible controls as a user would,
 * then checks both the Project and the form. After each test every open window is disposed.
 * Buttons that open a file chooser are clicked through clickAndChoose, which picks the file in the
 * chooser returned by TestMedia.await.
 */
package solvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the main window's own components under a display (Xvfb in CI). */
public class JFrame_MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private JFrame_Main frame;

    @Before
    public void open() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame_Main();
            // DISPOSE_ON_CLOSE, so that closing the window cannot end the test JVM as
            // EXIT_ON_CLOSE would.
            frame.setDefaultCloseOperation(JFrame_Main.DISPOSE_ON_CLOSE);
            frame.setVisible(true);
        });
    }

    @After
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Disposes every window, including the preview and any chooser left open, so that none
            // carries over into the next test.
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** Clicks the button, then picks the file in the chooser that it opens. */
    private void clickAndChoose(javax.swing.JButton button, File file) throws Exception {
        // invokeLater, not invokeAndWait: the chooser is modal, so the click handler does not
        // return until a file is approved, and waiting for it here would hang.
        SwingUtilities.invokeLater(button::doClick);
        JFileChooser chooser = TestMedia.await(JFileChooser.class, 5000);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        // Queues an empty task behind the click, so that the save or load done by the handler has
        // run before the test checks it.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Must run on the event dispatch thread; the added scene is selected, so the field edits below
     * go into it.
     */
    private void addScene(String name, File image, double time) {
        frame.jButton_AddScene.doClick();
        frame.jTextField_Name.setText(name);
        frame.jTextField_ImageFile.setText(image.getPath());
        frame.jSpinner_Time.setValue(time);
    }

    @Test
    public void editingTheFieldsChangesTheSelectedScene() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame.jButton_AddScene.doClick();
            frame.jButton_AddScene.doClick();
            // Selecting the first of two scenes checks that store() writes into the selected
            // scene, not into the one added last.
            frame.jList_Scene.setSelectedIndex(0);
            frame.jTextField_Name.setText("最初");
            frame.jSpinner_Time.setValue(2.5);
            frame.jTextField_ImageFile.setText("a.png");
            frame.jTextField_BGMFile.setText("bgm.wav");
            frame.jComboBox_SoundControl.setSelectedItem(SoundControlType.FADE_IN);
            frame.jSpinner_Volume.setValue(80);
            frame.jCheckBox_Loop.doClick();
            frame.jTextField_SEFile.setText("se.wav");
            frame.jComboBox_ChangeEffect.setSelectedItem(ChangeEffectType.TRANSITION);
            frame.jSpinner_ChangeTime.setValue(1.5);
            frame.jTextField_RuleImageFile.setText("rule.png");
        });
        Scene s = frame.project.SceneList.get(0);
        assertEquals("最初", s.base_Name);
        assertEquals(2.5, s.base_Time, 0);
        assertEquals("a.png", s.base_ImageFile);
        assertEquals("bgm.wav", s.sound_BGMFile);
        assertEquals(SoundControlType.FADE_IN, s.sound_Control);
        assertEquals(80, s.sound_Volume);
        assertTrue(s.sound_LoopEnabled);
        assertEquals("se.wav", s.sound_SEFile);
        assertEquals(ChangeEffectType.TRANSITION, s.change_Effect);
        assertEquals(1.5, s.change_Time, 0);
        assertEquals("rule.png", s.change_RuleImageFile);
        // The second scene keeps its empty default name, and the list model shows the first
        // scene's new name.
        assertEquals("", frame.project.SceneList.get(1).base_Name);
        assertEquals("最初", frame.jList_Scene.getModel().getElementAt(0).toString());
    }

    @Test
    public void savedProjectOpensWithTheSameSettingsAndScenes() throws Exception {
        File red = TestMedia.image(tmp.getRoot(), "red.png", Color.RED, 8, 8);
        SwingUtilities.invokeAndWait(() -> {
            frame.jSpinner_FPS.setValue(15);
            frame.jComboBox_Resolution.setSelectedItem(Resolutions.HVGAW);
            frame.jComboBox_Resize.setSelectedItem(AutoResizeType.NORMAL);
            addScene("一", red, 1.5);
            addScene("二", red, 2.0);
            // FADE goes to scene "二", the one selected last; the third scene is then added and
            // removed again, so two scenes are saved.
            frame.jComboBox_ChangeEffect.setSelectedItem(ChangeEffectType.FADE);
            frame.jButton_AddScene.doClick();
            frame.jButton_RemoveScene.doClick();
        });
        // The chooser gets "p" with no extension, and the save handler adds one.
        clickAndChoose(frame.jButton_Save, new File(tmp.getRoot(), "p"));
        assertTrue(new File(tmp.getRoot(), "p.kmcby").exists());
        // New must leave an empty project before the file is opened, so the checks below see only
        // loaded values.
        SwingUtilities.invokeAndWait(frame.jButton_New::doClick);
        assertEquals(0, frame.project.SceneList.size());

        clickAndChoose(frame.jButton_Open, new File(tmp.getRoot(), "p.kmcby"));
        Project p = frame.project;
        assertEquals(15, p.project_FPS);
        assertEquals(Resolutions.HVGAW, p.project_Resolution);
        assertEquals(AutoResizeType.NORMAL, p.project_Resize);
        assertEquals(2, p.SceneList.size());
        assertEquals("二", p.SceneList.get(1).base_Name);
        assertEquals(2.0, p.SceneList.get(1).base_Time, 0);
        assertEquals(ChangeEffectType.FADE, p.SceneList.get(1).change_Effect);
        assertEquals(red.getPath(), p.SceneList.get(1).base_ImageFile);
        assertEquals(15, frame.jSpinner_FPS.getValue());
        assertEquals(Resolutions.HVGAW, frame.jComboBox_Resolution.getSelectedItem());
        assertEquals(2, frame.jList_Scene.getModel().getSize());
        // Opening selects the first scene, so the form shows its name.
        assertEquals("一", frame.jTextField_Name.getText());
    }

    @Test
    public void previewShowsEachSceneAndEnds() throws Exception {
        File red = TestMedia.image(tmp.getRoot(), "red.png", Color.RED, 8, 8);
        File blue = TestMedia.image(tmp.getRoot(), "blue.png", Color.BLUE, 8, 8);
        SwingUtilities.invokeAndWait(() -> {
            // Two 0.6 s scenes, red then blue, play at 5 FPS in QVGA, whose width the preview
            // panel takes.
            frame.jSpinner_FPS.setValue(5);
            frame.jComboBox_Resolution.setSelectedItem(Resolutions.QVGA);
            addScene("赤", red, 0.6);
            addScene("青", blue, 0.6);
            frame.jList_Scene.setSelectedIndex(0);
            frame.jButton_Preview.doClick();
        });
        JPanel_Preview panel = TestMedia.await(JPanel_Preview.class, 5000);
        assertEquals(320, panel.getWidth());
        List<Integer> shown = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        // Every 20 ms the panel is painted into an image, and its centre pixel is recorded
        // whenever it changes, until blue has appeared and the project is no longer initialized,
        // or ten seconds pass.
        while (System.currentTimeMillis() < end && (!shown.contains(0x0000FF) || frame.project.isInitialized())) {
            BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            SwingUtilities.invokeAndWait(() -> panel.paint(image.getGraphics()));
            int color = image.getRGB(160, 120) & 0xFFFFFF;
            if (shown.isEmpty() || shown.get(shown.size() - 1) != color) {
                shown.add(color);
            }
            Thread.sleep(20);
        }
        // The preview must have ended by itself, and red must have been shown before blue.
        assertFalse("the preview ended", frame.project.isInitialized());
        assertTrue(shown.toString(), shown.indexOf(0xFF0000) >= 0);
        assertTrue(shown.toString(), shown.indexOf(0x0000FF) > shown.indexOf(0xFF0000));
    }
}
