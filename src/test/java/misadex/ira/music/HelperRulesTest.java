/*
 * Checks two text helpers under Robolectric. declOfNum picks one of three word forms by a count
 * and can lead with a matching form from a second array. duration turns a count of seconds into a
 * minutes:seconds string.
 */
package misadex.ira.music;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The text rules the download notification and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
	@Test
	public void remainingTimeFollowsRussianPlural() {
		String[] prefixes = {"Осталась", "Осталось", "Осталось"};
		String[] minutes = {"минута", "минуты", "минут"};
		assertEquals("Осталась 1 минута", Helper.declOfNum(1, prefixes, minutes));
		assertEquals("Осталось 0 минут", Helper.declOfNum(0, prefixes, minutes));
		// 11-14 take the third form whatever the last digit
		assertEquals("Осталось 11 минут", Helper.declOfNum(11, prefixes, minutes));
		assertEquals("Осталось 24 минуты", Helper.declOfNum(24, prefixes, minutes));
		assertEquals("5 аудиозаписей", Helper.declOfNum(5, new String[]{"аудиозапись", "аудиозаписи", "аудиозаписей"}));
	}

	@Test
	public void durationIsMinutesAndSeconds() {
		// 125 seconds are 2 minutes and 5 seconds, and each part is padded to two digits.
		assertEquals("02:05", Helper.duration(125));
	}
}
