/*
 * Checks FileNameSanitizer.makeSafeFileName on three points: which characters are replaced or
 * dropped, the timestamp-shaped result for empty or dot-only names, and the middle cut that keeps
 * long names at 255 characters.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileNameSanitizerTest {

	@Test
	public void replacesOrDropsUnsafeCharacters() {
		// Slash, colon, asterisk, question mark and bar each become an underscore, and the dot
		// before the extension stays.
		assertEquals("a_b_c__d_.txt", FileNameSanitizer.makeSafeFileName("a/b:c*?d|.txt"));
		assertEquals("Trail _1_ x_y_", FileNameSanitizer.makeSafeFileName("Trail (1) x=y!"));
		// Apostrophe and comma are dropped outright, while the double quotes become underscores.
		assertEquals("Its a _name_", FileNameSanitizer.makeSafeFileName("It's a, \"name\""));
		// Letters outside ASCII are kept as they are.
		assertEquals("Zürich", FileNameSanitizer.makeSafeFileName("Zürich"));
	}

	@Test
	public void emptyOrDotNamesBecomeTheClock() {
		for (String name : new String[]{"", ".", ".."}) {
			// The pattern is four digits followed by five underscore-separated fields of one or
			// two digits.
			assertTrue(FileNameSanitizer.makeSafeFileName(name).matches("\\d{4}(_\\d{1,2}){5}"));
		}
	}

	@Test
	public void longNamesAreCutInTheMiddle() {
		StringBuilder sb = new StringBuilder("start");
		for (int i = 0; i < 290; i++) sb.append('x');
		// 5 + 290 + 4 = 299 characters go in, so characters must come out of the middle.
		String safe = FileNameSanitizer.makeSafeFileName(sb.append(".gpx").toString());
		assertEquals(255, safe.length());
		assertTrue(safe.startsWith("startxx") && safe.endsWith("x.gpx") && safe.contains("..."));
	}
}
