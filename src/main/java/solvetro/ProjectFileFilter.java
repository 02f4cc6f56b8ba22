/*
 * A file-chooser filter that shows directories and files ending in .kmcby, matched
 * case-insensitively.
 */
package solvetro;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public class ProjectFileFilter extends FileFilter {

    static public final String[] SUPPORT_EXTENSION = {".kmcby"};

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        } else {
            for (String s : SUPPORT_EXTENSION) {
                // Lower-casing with a fixed locale keeps the match independent of the user's
                // default locale.
                if (f.getName().toLowerCase(Locale.ENGLISH).endsWith(s)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public String getDescription() {
        // Only the first extension is named.
        return "プロジェクトファイル(*" + SUPPORT_EXTENSION[0] + ")";
    }
}
