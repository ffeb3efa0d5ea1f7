/*
 * Checks that URLUtil gives null for text that is not Base64 and for a missing parameter, and
 * NTSUtil.getLibrary's Linux paths in order.
 */
package nts.com.py.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilTest {

	@Test
	public void urlUtilDaNullSiFaltaElValor() {
		assertNull(URLUtil.decode("no es base64!"));
		assertNull(URLUtil.getURLParam("c", "a=1&b=2"));
	}

	@Test
	public void getLibraryDaLasRutasDeLinux() {
		assertArrayEquals(new String[]{"/usr/local/lib/eps2003csp11.so", "/usr/lib/bit4id/libbit4npki.so", "/usr/lib/libeTPkcs11.so"}, NTSUtil.getLibrary());
	}
}
