/*
 * Classifies the running OS by the prefix of the lowercased os.name property, and returns OTHER
 * for any name that no prefix matches.
 */
package solvetro;

import java.util.Locale;

//実行中のOSの種類
public enum OSName {
	WINDOWS,
	LINUX,
	SOLARIS,
	OTHER;

	//JVMのos.nameから判定する
	public static OSName getOsName() {
		String name = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
		if (name.startsWith("windows")) {
			return WINDOWS;
		} else if (name.startsWith("linux")) {
			return LINUX;
		} else if (name.startsWith("sunos") || name.startsWith("solaris")) {
			return SOLARIS;
		}
		return OTHER;
	}
}
