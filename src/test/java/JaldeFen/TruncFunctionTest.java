/*
 * Tests TruncFunction.evaluate with a fresh EvalContext: numbers and numeric strings are cut
 * toward zero to the given scale, or to 0 by default, as a BigDecimal; null gives null; and
 * non-numeric arguments or wrong argument counts throw.
 */
package JaldeFen;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class TruncFunctionTest {
	private Object trunc(Object... args) throws Exception {
		return new TruncFunction().evaluate(new EvalContext(), args);
	}

	@Test
	void cutsTowardZero() throws Exception {
		assertEquals(new BigDecimal("123.45"), trunc(123.456, 2));
		assertEquals(new BigDecimal("-7"), trunc(-7.89));
		assertEquals(new BigDecimal("0.29"), trunc(0.29, 2));
		// The float 0.29f also yields exactly 0.29, so the result follows the decimal text of the
		// number rather than its binary value.
		assertEquals(new BigDecimal("0.29"), trunc(0.29f, 2));
		assertEquals(new BigDecimal("5"), trunc("5.5", 0));
		assertNull(trunc((Object) null));
	}

	@Test
	void refusesNonNumbersAndWrongCounts() {
		Exception e = assertThrows(Exception.class, () -> trunc(true));
		assertTrue(e.getMessage().contains("The parameter is not a numeric."));
		assertThrows(Exception.class, () -> trunc(1, 2, 3));
		assertThrows(Exception.class, () -> trunc());
	}
}
