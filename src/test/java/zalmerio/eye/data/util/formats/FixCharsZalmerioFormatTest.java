package zalmerio.eye.data.util.formats;

import static org.junit.Assert.assertEquals;

import java.text.ParsePosition;

import org.junit.Test;

/** A fixed-width field that ends exactly at the end of the line is read whole. */
public class FixCharsZalmerioFormatTest {

	@Test
	public void fieldEndingAtTheEndOfTheLineIsRead() {
		ParsePosition pos = new ParsePosition(2);
		assertEquals("cdef", new FixCharsZalmerioFormat(0, 4).parseObject("abcdef", pos));
		assertEquals(6, pos.getIndex());
	}

	@Test
	public void fieldWhoseLengthComesFromThePatternEndsTheLine() {
		assertEquals("abcd", new FixCharsZalmerioFormat(0, "L(\\d+):").parseObject("L4:abcd", new ParsePosition(0)));
	}
}
