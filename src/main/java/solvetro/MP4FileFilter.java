/*
 * Lets a Swing file chooser show folders and files whose names end in ".mp4" in any letter case,
 * such as "CLIP.MP4". Directories are accepted so the user can still navigate.
 */
package solvetro;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

//ファイルフィルター
public class MP4FileFilter extends FileFilter {

	public static final String[] SUPPORT_EXTENSION = {".mp4"};

	
	//アクセス可能か？ディレクトリ または 文字拡張子にマッチするファイルなら true
	@Override
	public boolean accept(File f) {
		if (f.isDirectory())   return true;
		
		for(String EXTENSION : SUPPORT_EXTENSION) {
			if(f.getName().toLowerCase(Locale.ENGLISH).endsWith(EXTENSION)) {
				return true;
			}	
		}

		return false;
	}

	@Override
	public String getDescription() {
		return "動画ファイル(*"+ SUPPORT_EXTENSION[0] +")";
	}
}
