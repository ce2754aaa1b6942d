/*
 * Checks that EgConfigUtil.round gives 1.0 and 1.00 when rounding carries into the integer part,
 * and 2.35 for 2.345 to two places.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EgConfigUtilTest {

	@Test
	public void roundKeepsTheIntegerPartWhenRoundingReachesOne() {
		assertEquals("1.0", EgConfigUtil.round(0.95, 1));
		assertEquals("1.00", EgConfigUtil.round(0.995, 2));
		assertEquals("2.35", EgConfigUtil.round(2.345, 2));
	}
}
