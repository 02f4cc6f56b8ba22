/*
 * Edits one Project in a Swing window: the toolbar buttons replace, load, save, preview or encode
 * the project, the list on the left picks a Scene, and the form on the right shows the project
 * settings and the selected scene. Every control's listener calls store(), which copies the whole
 * form into project and the selected scene, so an edit takes effect at once. showProject and
 * showScene go the other way and raise the updating flag while they set the controls, so that the
 * listeners those setters fire do not write half-loaded values back. Preview renders on its own
 * thread, from the project object that is current at the click.
 */
package solvetro;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import solvetro.encode.JDialog_Encode;

/**
 * Main window: edits one Project, its settings and its scenes, and opens, saves, previews and
 * encodes it. Every edit is written into the Project and the selected Scene at once.
 */
public class JFrame_Main extends javax.swing.JFrame {

    /**
     * Replaced as a whole by New and Open; store() always writes into whichever object this field
     * holds at that moment. The tests read it directly.
     */
    Project project = new Project();
    //プロジェクトの値を画面に表示している間はtrue
    private boolean updating = false;

    JButton jButton_New = new JButton("新規");
    JButton jButton_Open = new JButton("開く...");
    JButton jButton_Save = new JButton("保存...");
    JButton jButton_Preview = new JButton("プレビュー");
    JButton jButton_Encode = new JButton("エンコード...");
    JButton jButton_AddScene = new JButton("シーン追加");
    JButton jButton_RemoveScene = new JButton("シーン削除");
    /**
     * Holds the same Scene objects as project.SceneList, in the same order; the add and remove
     * handlers change both, and showProject rebuilds this one from the list.
     */
    DefaultListModel<Scene> sceneListModel = new DefaultListModel<>();
    JList<Scene> jList_Scene = new JList<>(sceneListModel);
    /**
     * Integer model from 1 to 30, so store() casts its value to Integer.
     */
    JSpinner jSpinner_FPS = new JSpinner(new SpinnerNumberModel(1, 1, 30, 1));
    JComboBox<Resolutions> jComboBox_Resolution = new JComboBox<>(Resolutions.values());
    JComboBox<AutoResizeType> jComboBox_Resize = new JComboBox<>(AutoResizeType.values());
    JTextField jTextField_Name = new JTextField(24);
    /**
     * Double model in steps of 0.1 s; store() reads it through Number, so the scene gets a double.
     */
    JSpinner jSpinner_Time = new JSpinner(new SpinnerNumberModel(3.0, 0.0, 3600.0, 0.1));
    JTextField jTextField_ImageFile = new JTextField(24);
    JTextField jTextField_BGMFile = new JTextField(24);
    JComboBox<SoundControlType> jComboBox_SoundControl = new JComboBox<>(SoundControlType.values());
    /**
     * Integer model of whole percent, 0 to 100, which store() casts to Integer.
     */
    JSpinner jSpinner_Volume = new JSpinner(new SpinnerNumberModel(60, 0, 100, 1));
    JCheckBox jCheckBox_Loop = new JCheckBox("ループ再生する");
    JTextField jTextField_SEFile = new JTextField(24);
    JComboBox<ChangeEffectType> jComboBox_ChangeEffect = new JComboBox<>(ChangeEffectType.values());
    JSpinner jSpinner_ChangeTime = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 3600.0, 0.1));
    JTextField jTextField_RuleImageFile = new JTextField(24);

    /**
     * initComponents must run first, because showProject sets controls whose listeners it
     * registers; the window is packed there, so setLocationRelativeTo(null) can centre it on the
     * screen.
     */
    public JFrame_Main() {
        initComponents();
        showProject();
        setLocationRelativeTo(null);
    }

    private void initComponents() {
        setTitle("solvetro");
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        JPanel toolPanel = new JPanel();
        for (JButton b : new JButton[]{jButton_New, jButton_Open, jButton_Save, jButton_Preview, jButton_Encode}) {
            toolPanel.add(b);
        }
        // A new empty Project replaces the current one; with no scenes nothing is selected, so the
        // scene fields keep whatever they last showed.
        jButton_New.addActionListener(e -> {
            project = new Project();
            showProject();
        });
        jButton_Open.addActionListener(e -> jButton_OpenActionPerformed());
        jButton_Save.addActionListener(e -> jButton_SaveActionPerformed());
        jButton_Preview.addActionListener(e -> jButton_PreviewActionPerformed());
        // Asks for a path to save to, with the MP4 filter, and opens the encode dialog only when a
        // file was chosen; unlike Save, no extension is added to the path.
        jButton_Encode.addActionListener(e -> {
            String path = chooseFile(new MP4FileFilter(), true);
            if (path != null) {
                new JDialog_Encode(this, true, path, project).setVisible(true);
            }
        });

        JPanel scenePanel = new JPanel(new BorderLayout());
        scenePanel.setBorder(javax.swing.BorderFactory.createTitledBorder("シーン一覧"));
        scenePanel.add(new JScrollPane(jList_Scene));
        JPanel sceneButtonPanel = new JPanel();
        sceneButtonPanel.add(jButton_AddScene);
        sceneButtonPanel.add(jButton_RemoveScene);
        scenePanel.add(sceneButtonPanel, BorderLayout.SOUTH);
        //シーン名が空でも選べるように、行の大きさを固定する
        jList_Scene.setFixedCellWidth(160);
        jList_Scene.setFixedCellHeight(jList_Scene.getFontMetrics(jList_Scene.getFont()).getHeight() + 2);
        // Each selection change, including those made by the add button and by showProject, loads
        // the selected scene into the form.
        jList_Scene.addListSelectionListener(e -> showScene());
        // The new scene goes into both lists; selecting it then calls showScene, so the form shows
        // its default values.
        jButton_AddScene.addActionListener(e -> {
            Scene s = new Scene();
            project.SceneList.add(s);
            sceneListModel.addElement(s);
            jList_Scene.setSelectedValue(s, true);
        });
        // Does nothing without a selection; otherwise the scene leaves the project and the list
        // model together, keeping the two in step.
        jButton_RemoveScene.addActionListener(e -> {
            Scene s = jList_Scene.getSelectedValue();
            if (s != null) {
                project.SceneList.remove(s);
                sceneListModel.removeElement(s);
            }
        });

        // Rows appear in the order of the addRow calls, since addRow places each row below those
        // already in the form.
        JPanel projectForm = createForm("プロジェクト設定");
        addRow(projectForm, "FPS", jSpinner_FPS);
        addRow(projectForm, "解像度", jComboBox_Resolution);
        addRow(projectForm, "画像のリサイズ", jComboBox_Resize);
        JPanel sceneForm = createForm("シーン設定");
        addRow(sceneForm, "シーン名", jTextField_Name);
        addRow(sceneForm, "表示時間(秒)", jSpinner_Time);
        addRow(sceneForm, "画像ファイル", fileField(jTextField_ImageFile));
        addRow(sceneForm, "BGMファイル", fileField(jTextField_BGMFile));
        addRow(sceneForm, "BGMの制御", jComboBox_SoundControl);
        addRow(sceneForm, "音量(%)", jSpinner_Volume);
        addRow(sceneForm, "BGMのループ", jCheckBox_Loop);
        addRow(sceneForm, "効果音ファイル", fileField(jTextField_SEFile));
        addRow(sceneForm, "切り替えエフェクト", jComboBox_ChangeEffect);
        addRow(sceneForm, "切り替え時間(秒)", jSpinner_ChangeTime);
        addRow(sceneForm, "ルール画像ファイル", fileField(jTextField_RuleImageFile));
        JPanel formPanel = new JPanel();
        formPanel.setLayout(new BoxLayout(formPanel, BoxLayout.Y_AXIS));
        formPanel.add(projectForm);
        formPanel.add(sceneForm);

        //編集はすべてstore()でプロジェクトとシーンに書き込む
        DocumentListener storeOnEdit = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                store();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                store();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                store();
            }
        };
        // Text fields report every inserted or removed character, so store() runs on each
        // keystroke; setText can report both a removal and an insertion, and both are ignored
        // while updating is set.
        for (JTextField f : new JTextField[]{jTextField_Name, jTextField_ImageFile, jTextField_BGMFile, jTextField_SEFile, jTextField_RuleImageFile}) {
            f.getDocument().addDocumentListener(storeOnEdit);
        }
        for (JSpinner s : new JSpinner[]{jSpinner_FPS, jSpinner_Time, jSpinner_Volume, jSpinner_ChangeTime}) {
            s.addChangeListener(e -> store());
        }
        // Combo boxes fire an action event on setSelectedItem too, not only when the user picks an
        // item.
        for (JComboBox<?> c : new JComboBox<?>[]{jComboBox_Resolution, jComboBox_Resize, jComboBox_SoundControl, jComboBox_ChangeEffect}) {
            c.addActionListener(e -> store());
        }
        // A check box fires its action only when clicked, not on setSelected, so the setSelected
        // call in showScene never reaches store().
        jCheckBox_Loop.addActionListener(e -> store());

        getContentPane().add(toolPanel, BorderLayout.NORTH);
        getContentPane().add(scenePanel, BorderLayout.WEST);
        getContentPane().add(formPanel);
        pack();
    }

    private JPanel createForm(String title) {
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(javax.swing.BorderFactory.createTitledBorder(title));
        return form;
    }

    //ラベルと入力欄を1行追加する
    private void addRow(JPanel form, String label, JComponent field) {
        // Each row adds two components, so half the component count is the next free row: after
        // three rows there are six components, and the new label goes to row 3. This holds only
        // while nothing else is added to the form.
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = form.getComponentCount() / 2;
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        form.add(new JLabel(label), c);
        // GridBagLayout keeps its own copy of the constraints on add, so fill and weight set after
        // the label is added apply only to the field, which alone stretches across the width.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        form.add(field, c);
    }

    //ファイル名の入力欄に参照ボタンを付ける
    private JPanel fileField(JTextField field) {
        // The browse button uses no filter; writing the chosen path into the field fires its
        // document listener, which stores the path into the scene.
        JButton button = new JButton("参照...");
        button.addActionListener(e -> {
            String path = chooseFile(null, false);
            if (path != null) {
                field.setText(path);
            }
        });
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(field);
        panel.add(button, BorderLayout.EAST);
        return panel;
    }

    /**
     * Builds a new chooser on each call and returns the chosen path, or null when the dialog is
     * cancelled or closed; save picks the save dialog instead of the open dialog.
     */
    private String chooseFile(FileFilter filter, boolean save) {
        JFileChooser chooser = new JFileChooser();
        if (filter != null) {
            chooser.setFileFilter(filter);
        }
        int result = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
        return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getPath() : null;
    }

    //プロジェクトの設定とシーン一覧を画面に表示する
    private void showProject() {
        // Without the flag, setting the FPS spinner would fire store(), which would read the
        // resolution combo box still showing the old project and write that value into the new
        // one.
        updating = true;
        jSpinner_FPS.setValue(project.project_FPS);
        jComboBox_Resolution.setSelectedItem(project.project_Resolution);
        jComboBox_Resize.setSelectedItem(project.project_Resize);
        sceneListModel.clear();
        for (Scene s : project.SceneList) {
            sceneListModel.addElement(s);
        }
        updating = false;
        // Selects the first scene, which loads it into the form through the selection listener; on
        // an empty list there is no index 0, and nothing is selected.
        jList_Scene.setSelectedIndex(0);
    }

    //選択中のシーンの値を入力欄に表示する
    private void showScene() {
        // Returns with no selection, leaving the form as it was.
        Scene s = jList_Scene.getSelectedValue();
        if (s == null) {
            return;
        }
        // Each setter fires a listener; without the flag, setting the name would call store(),
        // which would write the previous scene's remaining field values into this scene.
        updating = true;
        jTextField_Name.setText(s.base_Name);
        jSpinner_Time.setValue(s.base_Time);
        jTextField_ImageFile.setText(s.base_ImageFile);
        jTextField_BGMFile.setText(s.sound_BGMFile);
        jComboBox_SoundControl.setSelectedItem(s.sound_Control);
        jSpinner_Volume.setValue(s.sound_Volume);
        jCheckBox_Loop.setSelected(s.sound_LoopEnabled);
        jTextField_SEFile.setText(s.sound_SEFile);
        jComboBox_ChangeEffect.setSelectedItem(s.change_Effect);
        jSpinner_ChangeTime.setValue(s.change_Time);
        jTextField_RuleImageFile.setText(s.change_RuleImageFile);
        updating = false;
    }

    //入力欄の値をプロジェクトと選択中のシーンに書き込む
    private void store() {
        // Skipped while showProject or showScene fill in the controls.
        if (updating) {
            return;
        }
        // The project settings are written even when no scene is selected.
        project.project_FPS = (Integer) jSpinner_FPS.getValue();
        project.project_Resolution = (Resolutions) jComboBox_Resolution.getSelectedItem();
        project.project_Resize = (AutoResizeType) jComboBox_Resize.getSelectedItem();
        Scene s = jList_Scene.getSelectedValue();
        if (s == null) {
            return;
        }
        s.base_Name = jTextField_Name.getText();
        // The time spinners hold doubles; going through Number converts whatever number type the
        // model returns.
        s.base_Time = ((Number) jSpinner_Time.getValue()).doubleValue();
        s.base_ImageFile = jTextField_ImageFile.getText();
        s.sound_BGMFile = jTextField_BGMFile.getText();
        s.sound_Control = (SoundControlType) jComboBox_SoundControl.getSelectedItem();
        s.sound_Volume = (Integer) jSpinner_Volume.getValue();
        s.sound_LoopEnabled = jCheckBox_Loop.isSelected();
        s.sound_SEFile = jTextField_SEFile.getText();
        s.change_Effect = (ChangeEffectType) jComboBox_ChangeEffect.getSelectedItem();
        s.change_Time = ((Number) jSpinner_ChangeTime.getValue()).doubleValue();
        s.change_RuleImageFile = jTextField_RuleImageFile.getText();
        //シーン名の変更を一覧に反映
        jList_Scene.repaint();
    }

    private void jButton_OpenActionPerformed() {
        String path = chooseFile(new ProjectFileFilter(), false);
        if (path != null) {
            // LoadFromINI appends to SceneList, so the file is read into a fresh Project.
            Project p = new Project();
            p.LoadFromINI(path);
            // The project is swapped in only after the file has been read, and showProject then
            // refills the form and selects the first scene.
            project = p;
            showProject();
        }
    }

    private void jButton_SaveActionPerformed() {
        String path = chooseFile(new ProjectFileFilter(), true);
        if (path != null) {
            // The first supported extension is appended when the lowercased path does not already
            // end with it: as the test shows, choosing "p" saves to "p.kmcby".
            if (!path.toLowerCase(Locale.ENGLISH).endsWith(ProjectFileFilter.SUPPORT_EXTENSION[0])) {
                path += ProjectFileFilter.SUPPORT_EXTENSION[0];
            }
            project.SaveToINI(path);
        }
    }

    /**
     * Plays the project from the selected scene on its own thread, one frame every 1 / FPS
     * seconds, until the last frame or until the preview window is closed.
     */
    private void jButton_PreviewActionPerformed() {
        // The project and the start index are fixed at the click, so the thread keeps rendering
        // that project even if New or Open replace the field. With no selection, getSelectedIndex
        // returns -1, and Math.max starts from scene 0.
        final Project p = project;
        final int index = Math.max(jList_Scene.getSelectedIndex(), 0);
        final JDialog_Preview dialog = new JDialog_Preview();
        //ダイアログは開くときにパネルのサイズに合わせる
        dialog.jPanel_Preview.setSize(p.project_Resolution.getWidth(), p.project_Resolution.getHeight());
        dialog.setVisible(true);
        new Thread(() -> {
            p.RenderBegin(index);
            // The loop ends when the dialog reports that it was closed or when RenderFrame has no
            // more frames; RenderEnd runs in both cases.
            while (!dialog.closed && p.RenderFrame()) {
                dialog.jPanel_Preview.setImage(p.getImageCacheBlend());
                try {
                    // The sleep comes after the render and is in whole milliseconds, so at 30 FPS
                    // each frame takes 33 ms plus the render time.
                    Thread.sleep(1000 / p.project_FPS);
                } catch (InterruptedException ex) {
                    // An interrupt is only logged; the loop carries on with the next frame.
                    Logger.getLogger(JFrame_Main.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            p.RenderEnd();
        }).start();
    }

    public static void main(String args[]) {
        // The window is built and shown on the event dispatch thread.
        java.awt.EventQueue.invokeLater(() -> new JFrame_Main().setVisible(true));
    }
}
