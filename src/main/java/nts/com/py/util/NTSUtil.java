/*
 * Reports which operating system the JVM runs on by searching the lowercased os.name property for
 * marker substrings, and picks a set of library paths from that. The property is read once when
 * the class loads. getLibrary tests Windows, then Mac, then Unix, so the first test that matches
 * decides.
 */
package nts.com.py.util;

public class NTSUtil {
	
	private static String OS = System.getProperty("os.name").toLowerCase();
	
	public static boolean isWindows() {
		if (OS.indexOf("win") >= 0) return true;
		return false;
	}

	public static boolean isMac() {
		if (OS.indexOf("mac") >= 0) return true;
		return false;
	}

	public static boolean isUnix() {
		// Matches "nix", "nux" (as in "linux") or "aix". A name such as "mac os x" contains none
		// of these.
		if (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0) return true;
		return false;
	}

	public static boolean isSolaris() {
		if (OS.indexOf("sunos") >= 0) return true;
		return false;
	}
	
	// Candidate PKCS#11 token library paths for the current OS; null if the OS is not supported
	public static String [] getLibrary(){
		if (NTSUtil.isWindows()) {
			return new String[]{"C:\\Windows\\System32\\bit4npki.dll", "C:\\Windows\\System32\\eps2003csp11.dll", "C:\\Windows\\System32\\eTPKCS11.dll"};
		}
		else if (NTSUtil.isMac()) {
			return new String[]{"/usr/local/lib/libbit4npki.dylib","/usr/local/lib/eps2003csp11.dylib", "/usr/local/lib/libeTPkcs11.dylib"};
		}
		else if (NTSUtil.isUnix()) {
			return new String[]{"/usr/local/lib/eps2003csp11.so", "/usr/lib/bit4id/libbit4npki.so", "/usr/lib/libeTPkcs11.so"};
		}
		return null;
	}
}
