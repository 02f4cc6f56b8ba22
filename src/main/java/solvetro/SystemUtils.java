package solvetro;

public class SystemUtils {

	/**
	 * The JVM's os.arch, except that a 64-bit x86 JVM ("amd64" or "x86_64") gives "x64", the name
	 * the 64-bit Windows tools go by.
	 */
	public static final String OS_ARCH = System.getProperty("os.arch").matches("(?i)amd64|x86_64")
			? "x64" : System.getProperty("os.arch");
}
