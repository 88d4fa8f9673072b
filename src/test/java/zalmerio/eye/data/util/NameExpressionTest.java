package zalmerio.eye.data.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import zalmerio.eye.admin.parsers.DefaultZalmerioParser;

/** Add a log from files: the file-name pattern of a log picks its files and orders them by the date in the name. */
public class NameExpressionTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	/** as the log builders do: the user's pattern is parsed into the name pattern */
	private static NameExpression expression(String zalmerioPattern) throws Exception {
		DefaultZalmerioParser parser = new DefaultZalmerioParser(zalmerioPattern);
		parser.parse();
		String namePattern = parser.getHead().getPatternToEnd();
		return new NameExpression("/var/log/app/", Arrays.asList(namePattern), Arrays.asList(zalmerioPattern));
	}

	@Test
	public void datedFileNamesAreAcceptedAndOrderedByTheirDate() throws Exception {
		NameExpression nexp = expression("app-{date:Date,dd-MM-yyyy}.log");
		assertTrue(nexp.accept("app-05-10-2021.log"));
		assertFalse(nexp.accept("other-05-10-2021.txt"));
		// 1 Dec 2020 comes before 5 Oct 2021 though its name sorts after it
		assertTrue(nexp.compareFilesByNameAttributes("app-01-12-2020.log", "app-05-10-2021.log") < 0);
		assertTrue(nexp.compareFilesByNameAttributes("app-05-10-2021.log", "app-01-12-2020.log") > 0);
	}

	@Test
	public void aFileNameComparesEqualToItself() throws Exception {
		NameExpression nexp = expression("app-{string:Part}.log");
		assertEquals(0, nexp.compareFilesByNameAttributes("app-server.log", "app-server.log"));
		assertEquals(0, NameExpression.compareFilesByNameAttributes(nexp, "app-server.log", nexp, "app-server.log"));
	}
}
