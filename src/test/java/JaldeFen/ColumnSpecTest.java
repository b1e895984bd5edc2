/*
 * Checks that ColumnSpec.copy takes scale, precision and value from its source and copies the
 * value: equal to the original, yet a separate object.
 */
package JaldeFen;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ColumnSpecTest {
	/**
	 * A record, so equals compares the text and assertEquals passes for a distinct copy.
	 */
	record Value(String text) implements DataValue {
		public DataValue copy() {
			return new Value(text);
		}
	}

	@Test
	void copiesDeeply() {
		Value v = new Value("12.50");
		ColumnSpec spec = new ColumnSpec(new ColumnSource() {
			public DataValue getValue() { return v; }
			public short getScale() { return 2; }
			public short getPrecision() { return 4; }
		});
		ColumnSpec c = spec.copy();
		assertEquals(2, c.scale);
		assertEquals(4, c.precision);
		assertEquals(v, c.value);
		assertNotSame(v, c.value);
	}
}
