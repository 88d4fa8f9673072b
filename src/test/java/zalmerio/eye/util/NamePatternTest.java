package zalmerio.eye.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Log-name detection: the pattern a rolled log file name stands for, and the log's own name. */
public class NamePatternTest {

	@Test
	public void digitRunsOfARolledFileBecomeOnePlaceholder() {
		assertEquals("app-{string}.log", new NamePattern("app-2021.10.log").getRegExp());
		assertEquals("123.log", new NamePattern("123.log").getRegExp());
	}

	@Test
	public void logNameDropsExtensionDigitsAndPunctuation() {
		assertEquals("app", NamePattern.getLogName("app-2021[1].log"));
		assertEquals("2021", NamePattern.getLogName("2021.log"));
	}
}
