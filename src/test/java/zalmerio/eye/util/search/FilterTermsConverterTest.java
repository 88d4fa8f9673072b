package zalmerio.eye.util.search;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** A quick search text becomes the terms that the log view's filter looks for. */
public class FilterTermsConverterTest {

	@Test
	public void ordinaryWordsStartingWithAndOrOrStayWhole() {
		assertEquals(Arrays.asList("error origin"), FilterTermsConverter.getFormattedTermAsList("error origin"));
		assertEquals(Arrays.asList("phone android"), FilterTermsConverter.getFormattedTermAsList("phone android"));
	}
}
