/*
 * Holds one scene's settings: how long its picture shows, the picture itself, a BGM command and
 * volume, a sound effect, text, and the change into the next scene. They are saved and loaded as
 * keys of one INI section. Each file path is stored twice, as given and relative to the INI file.
 * Loading prefers the relative form, so a project moved together with its media still finds them.
 */
package solvetro;

import java.io.File;

public class Scene { 
    public String base_Name = "";
    /**
     * Seconds. Project turns this into whole frames, at least one.
     */
    public double base_Time = 3;
    public String base_ImageFile = "";
    public String sound_BGMFile = "";
    /**
     * NONE leaves the BGM exactly as the previous scenes left it.
     */
    public SoundControlType sound_Control = SoundControlType.NONE;
    /**
     * Percent. Project divides by 100, so 60 plays at a gain of 0.6.
     */
    public int sound_Volume = 60;
    public boolean sound_LoopEnabled = false;
    public String sound_SEFile = "";
    public String text_Body = "";
    public TextPositionlType text_Position = TextPositionlType.HIDE;
    public ChangeEffectType change_Effect = ChangeEffectType.NORMAL;
    /**
     * Seconds of change effect. Anything under one frame, including 0, makes the scene cut
     * straight to the next.
     */
    public double change_Time = 0;
    public String change_RuleImageFile = "";

    @Override
    public String toString() {
        return base_Name;
    }

    /**
     * Writes every field under secName, with keys prefixed by iniPath. Enums are stored by name().
     */
    public void SaveToINI(IniFile ini, String secName, String iniPath) {
        ini.WriteData(secName, iniPath + "base_Name", base_Name, true);
        ini.WriteData(secName, iniPath + "base_Time", base_Time, false);
        ini.WriteData(secName, iniPath + "base_ImageFile", base_ImageFile, true);
        // The relative form is computed from ini.FileName, so that name has to be set before this
        // call.
        ini.WriteData(secName, iniPath + "base_ImageFile_Relative",
                PathUtil.GetRelativePath(ini.FileName, base_ImageFile), true);
        ini.WriteData(secName, iniPath + "sound_BGMFile", sound_BGMFile, true);
        ini.WriteData(secName, iniPath + "sound_BGMFile_Relative",
                PathUtil.GetRelativePath(ini.FileName, sound_BGMFile), true);
        ini.WriteData(secName, iniPath + "sound_Control", sound_Control.name(), false);
        ini.WriteData(secName, iniPath + "sound_Volume", sound_Volume, false);
        ini.WriteData(secName, iniPath + "sound_LoopEnabled", sound_LoopEnabled, false);
        ini.WriteData(secName, iniPath + "sound_SEFile", sound_SEFile, true);
        ini.WriteData(secName, iniPath + "sound_SEFile_Relative",
                PathUtil.GetRelativePath(ini.FileName, sound_SEFile), true);
        ini.WriteData(secName, iniPath + "text_Body", text_Body, true);
        ini.WriteData(secName, iniPath + "text_Position", text_Position.name(), true);
        ini.WriteData(secName, iniPath + "change_Effect", change_Effect.name(), true);
        ini.WriteData(secName, iniPath + "change_Time", change_Time, false);
        ini.WriteData(secName, iniPath + "change_RuleImageFile", change_RuleImageFile, true);
        ini.WriteData(secName, iniPath + "change_RuleImageFile_Relative",
                PathUtil.GetRelativePath(ini.FileName, change_RuleImageFile), true);
    }

    /**
     * Missing keys take the same defaults as the field initializers. Unknown enum names make
     * valueOf throw IllegalArgumentException.
     */
    public void LoadFromINI(IniFile ini, String secName, String iniPath) {
        base_Name = ini.ReadData(secName, iniPath + "base_Name", "", true);
        base_Time = ini.ReadData(secName, iniPath + "base_Time", 3.0, false);
        // The relative path is resolved against the INI file's location. If that gives no existing
        // regular file, the stored path is used as is, without checking.
        base_ImageFile = PathUtil.GetAbsolutePath(ini.FileName,
                ini.ReadData(secName, iniPath + "base_ImageFile_Relative", "", true));
        File f = new File(base_ImageFile);
        if(!f.exists() || f.isDirectory()){
            base_ImageFile = ini.ReadData(secName, iniPath + "base_ImageFile", "", true);
        }
        sound_BGMFile = PathUtil.GetAbsolutePath(ini.FileName,
                ini.ReadData(secName, iniPath + "sound_BGMFile_Relative", "", true));
        f = new File(sound_BGMFile);
        if(!f.exists() || f.isDirectory()){
            sound_BGMFile = ini.ReadData(secName, iniPath + "sound_BGMFile", "", true);
        }
        sound_Control = SoundControlType.valueOf(ini.ReadData(secName, iniPath + "sound_Control",
                SoundControlType.NONE.name(), false));
        sound_Volume = ini.ReadData(secName, iniPath + "sound_Volume", 60, false);
        sound_LoopEnabled = ini.ReadData(secName, iniPath + "sound_LoopEnabled", false, false);
        sound_SEFile = PathUtil.GetAbsolutePath(ini.FileName, 
                ini.ReadData(secName, iniPath + "sound_SEFile_Relative", "", true));
        f = new File(sound_SEFile);
        if(!f.exists() || f.isDirectory()){
            sound_SEFile = ini.ReadData(secName, iniPath + "sound_SEFile", "", true);
        }
        text_Body = ini.ReadData(secName, iniPath + "text_Body", "", true);
        text_Position = TextPositionlType.valueOf(ini.ReadData(secName, iniPath + "text_Position",
                TextPositionlType.HIDE.name(), true));
        change_Effect = ChangeEffectType.valueOf(ini.ReadData(secName, iniPath + "change_Effect",
                ChangeEffectType.NORMAL.name(), true));
        change_Time = ini.ReadData(secName, iniPath + "change_Time", 0.0d, false);
        change_RuleImageFile = PathUtil.GetAbsolutePath(ini.FileName, 
                ini.ReadData(secName, iniPath + "change_RuleImageFile_Relative", "", true));
        f = new File(change_RuleImageFile);
        if(!f.exists() || f.isDirectory()){
            change_RuleImageFile = ini.ReadData(secName, iniPath + "change_RuleImageFile", "", true);
        }
    }
}
