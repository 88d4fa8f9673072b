package zalmerio.eye.data.filters.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Search query language: boolean structure, precedence and syntax errors of a user query. */
public class QueryFilterParserTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static AbstractQueryFilter parse(String query) throws Exception {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", tmp.getRoot().getAbsolutePath());
		}
		return new QueryFilterParser().parseQuery(query);
	}

	@Test
	public void booleanQueryKeepsItsStructure() throws Exception {
		AbstractQueryFilter filter = parse("(error OR fatal) AND NOT \"disk full\"");
		assertTrue(filter instanceof BooleanQueryFilter);
		assertEquals("((error OR fatal) AND (NOT \"disk full\"))", filter.toString());
	}

	@Test
	public void appendedTermsKeepTheGroupingOfTheQuery() throws Exception {
		AbstractQueryFilter and = parse("(error OR fatal) OR (warn AND disk)").updateQueryFilter(
				new UpdateQueryFilter(parse("db"), UpdateQueryFilter.APPEND_AND_ACTION_TYPE), true);
		assertEquals("((error OR fatal) OR (warn AND disk)) AND db", and.getQuery());
		AbstractQueryFilter not = parse("(error OR fatal) OR (warn AND disk)").updateQueryFilter(
				new UpdateQueryFilter(parse("db OR cache"), UpdateQueryFilter.APPEND_NOT_ACTION_TYPE), true);
		assertEquals("((error OR fatal) OR (warn AND disk)) AND NOT (db OR cache)", not.getQuery());
	}

	@Test
	public void danglingOperatorIsASyntaxError() throws Exception {
		try {
			parse("error AND");
			fail("a query ending with AND must not parse");
		} catch (QueryFilterParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("AND"));
		}
	}
}
