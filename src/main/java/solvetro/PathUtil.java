/*
 * Converts file paths between absolute form and a relative form in which each separator is written
 * as "||" and each step up as "..||". GetRelativePath finds the longest directory prefix shared by
 * a base and a target. GetAbsolutePath reverses it by climbing one directory of the base per
 * "..||" and restoring the separators. Both treat a base that does not end in a separator as a
 * file and use its folder. CURRENT_PATH holds the folder above the running code's location.
 */
package solvetro;

import java.io.File;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class PathUtil {

	private static final String ABSTRACT_SEPARATOR = "||"; //セパレータの代替文字列
	private static final String RELATIVE_ELEMENT = "..||"; //相対パスの記号
	/**
	 * Computed once at class load. It ends with a separator, or is empty when the lookup failed.
	 */
	public static final String CURRENT_PATH = AddLastSeparator(getCurrentPathName()); //ルートのパス
	
	
	//実行時のフルパスを取得(セパレータは最後につかない)
	public static String getCurrentPathName() {
		
		// The parent of the code source location is taken. Its URL path is percent-encoded, so
		// "%20" must be decoded back to a space; a "+" is a plus there, not a space.
		File F = new File(PathUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath());

		try {

		//URLエンコード文字列をデコード
		return URLDecoder.decode(F.getParent().replace("+", "%2B"), "utf-8");
		
		} catch(Exception e) {
			return "";
		}
		
	}


	//最後のセパレータを削除
	public static String DeleteLastSeparator(final String s) {
		
		//2文字未満
		if(s == null || s.length() < 2) {
			// A string under two characters, such as the root "/", is returned as it is.
			return s;
		}
		
		//最後がセパレータじゃない
		if(!s.endsWith(File.separator)) {
			return s;
		}
		
		return s.substring(0, s.length()-File.separator.length());
	}
	
	
	//最後にセパレータを追加
	public static String AddLastSeparator(final String s) {
		
		//空文字
		if(s == null || s.isEmpty()) {
			return s;
		}
		
		//最後がセパレータじゃない
		if(!s.endsWith(File.separator)) {
			return s+File.separator;
		}
		
		return s;
	}


	//親フォルダを算出
	public static String getParent(final String s) {

		//2文字未満
		if(s == null || s.length() < 2) {
			return s;
		}
		
		// Searching from the second-to-last character ignores a trailing separator, so "/a/b/" and
		// "/a/b" both give "/a".
		int i = s.lastIndexOf(File.separator, s.length()-2);
		return s.substring(0, i);
	}
	
	
	//相対パスを取得する
	public static String GetRelativePath(final String Base, String Path) {

		
		//比較元のパスが2文字未満
		if(Base.length() < 2) {
			return Path;
		}

		//パスが空の場合 
		if(Path.isEmpty()) {
			return "";
		}
		
		String SrcPath = Base;
		
		//比較元のディレクトリ名かを調べる
		if(!SrcPath.endsWith(File.separator)) {
			SrcPath = getParent(SrcPath);
		}
		
		//比較元のディレクトリ名は、末尾をセパレータで統一
		SrcPath = AddLastSeparator(SrcPath);
		
		/**********************************
		 * 共通パスをさがす
		 **********************************/
		int index = SrcPath.length() - 1;
		String s, s2;
		int count = 0;
		
		do
		{
			// Each pass moves to an earlier separator of the base and counts one more level up.
			// For example, base "/a/b/c.txt" becomes "/a/b/", which fails against "/a/x/y.mp4";
			// "/a/" then matches with count 1, giving "..||x||y.mp4".
			index = SrcPath.lastIndexOf(File.separator, index);
			if(index < 0) {
				// With no shared prefix, the target is returned unchanged as an absolute path.
				return Path;
			}
			
			// A target shorter than this prefix cannot share it, so the search moves to an earlier
			// separator.
			if(Path.length()-1 < index) {
				index--;
				count++;
				continue;
			}
			
			//共通パスを切り取り
			s = SrcPath.substring(0, index+1);
			s2 = Path.substring(0, index+1);
			
			//共通パスが見つかった
			if(s.equals(s2)) {
				Path = Path.substring(index+1);
				SrcPath = "";
				for(int i = 0; i < count; i++) {
					SrcPath += RELATIVE_ELEMENT;
				}
				
				try {
					Path = Path.replaceAll(Matcher.quoteReplacement(File.separator), Matcher.quoteReplacement(ABSTRACT_SEPARATOR));
				}
				catch(Exception ex) {
				}
				
				return SrcPath+Path;
			}
			
			index--;
			count++;
			continue;
			
		} while(true);
		
	}

	
	//絶対パスを取得する
	public static String GetAbsolutePath(final String Base, String Path) {

		//比較元のパスが2文字未満
		if(Base.length() < 2) {
			return Path;
		}

		//パスが空の場合 
		if(Path.isEmpty()) {
			return "";
		}
		
		String SrcPath = Base;
		
		//比較元のディレクトリ名かを調べる
		if(!SrcPath.endsWith(File.separator)) {
			SrcPath = getParent(SrcPath);
		}

		//比較元のディレクトリ名は、末尾をセパレータで統一
		SrcPath = AddLastSeparator(SrcPath);
		
		/**********************************
		 * 相対パスの階層を取得
		 **********************************/
		int index = 0;
		int index2 = 0;
		int count = 0;
		
		for(;;) {
			// Counts every "..||" and keeps the position just after the last one, so "..||..||x"
			// gives count 2 and path "x".
			index = Path.indexOf(RELATIVE_ELEMENT, index);
			if(index < 0) {
				break;
			}
			index2 = index + RELATIVE_ELEMENT.length();
			index = index2;
			count++;
		}
		
		
		Path = Path.substring(index2);
		// Starting two from the end skips the base's trailing separator. Each pass drops one
		// directory, and running out of separators returns an empty string. For example, folder
		// "/a/b/" with "..||x||y.mp4" keeps "/a" and yields "/a/x/y.mp4".
		index = SrcPath.length() - 2;
		index2 = index;
		
		for(int i = 0; i < count; i++) {
			index = SrcPath.lastIndexOf(File.separator, index);
			if(index < 0) {
				return "";
			}
			index2 = index - 1;
			index = index2;
		}
		
		
		try {
			Path = Path.replaceAll(Pattern.quote(ABSTRACT_SEPARATOR), Matcher.quoteReplacement(File.separator));
		}
		catch(Exception ex) {
		}
		
		
		// With no "..||", index2 still marks the base without its trailing separator, so "x" under
		// "/a/b/" becomes "/a/b/x".
		return SrcPath.substring(0, index2+1)+File.separator+Path;
		
	}

	
}
