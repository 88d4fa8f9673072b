package zalmerio.eye.search.data.impl.complexevent.trixconfig.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.search.computation.function.complexevent.trix.TrixSyntaxException;

/** Trix: the column-name syntax of a transaction config, per log type and across all logs. */
public class ColumnNameQueriesParserTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void columnsArePrefixedByTheirLogType() {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		}
		assertEquals(new HashSet<String>(Arrays.asList("logtype.app.txId", "logtype.app.user", "sessionId", "x.y.z")),
				ColumnNameQueriesParser.extractColumnNameQueries("app: txId, user;sessionId;x.y:z"));
		try {
			ColumnNameQueriesParser.extractColumnNameQueries("app:txId:user");
			fail("two name separators in one entry must be rejected");
		} catch (TrixSyntaxException e) {
			// expected
		}
	}
}
