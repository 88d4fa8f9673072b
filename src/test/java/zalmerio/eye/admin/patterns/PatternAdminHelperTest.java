package zalmerio.eye.admin.patterns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.eye.admin.converters.ConvertersHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.PatternWizardBuilderHandler;

/**
 * Add a log: the shipped log knowledge suggests the pattern of a log's lines (also when text
 * comes before the date), and a system's pattern wizard translates its own log format.
 */
public class PatternAdminHelperTest {

	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() throws IOException {
		ShippedSettings.copy(root.getRoot().toPath(), "");
		System.setProperty("zalmerio.home.root.path", root.getRoot().getAbsolutePath());
	}

	private static String firstSuggestion(String... lines) throws Exception {
		List suggestions = PatternAdminHelper.getPatternSuggestions(lines);
		String pattern = ((LogAdminResult) suggestions.get(0)).getZalmerioPattern();
		new DefaultZalmerioParser(pattern).parse();
		return pattern;
	}

	@Test
	public void suggestionsFindTheDateOfTheLinesAndTheWizardTranslatesItsFormat() throws Exception {
		assertTrue(firstSuggestion("2024-03-01 10:00:00,000 INFO [main] com.acme.Service - started",
				"2024-03-01 10:00:13,001 ERROR [main] com.acme.Service - failed").startsWith("{date:Date,yyyy-MM-dd HH:mm:ss,SSS}"));
		String access = firstSuggestion("10.0.0.1 - - [01/Mar/2024:10:00:00 +0000] \"GET /a.html HTTP/1.1\" 200 1000",
				"10.0.0.2 - - [01/Mar/2024:10:00:17 +0000] \"GET /b.html HTTP/1.1\" 404 1007");
		assertTrue(access, access.startsWith("{text,stopPattern=") && access.contains("{date:Date,dd/MMM/yyyy:HH:mm:ss}"));

		String translated = (String) new PatternWizardBuilderHandler().getPatternJSON("apache_access", "%h %l %u %t \"%r\" %>s %b", "apache").get("zalmerioPattern");
		assertEquals("{ip:Client IP,ftype=client_ip} {string:Identity} {string:User,ftype=user} [{date:Date,dd/MMM/yyyy:HH:mm:ss Z}] "
				+ "\"{string:Method,ftype=http_method} {string:URL,ftype=url} {string:Protocol}\" {number:Status,ftype=http_status} {string:Bytes,ftype=bytes}", translated);
		new DefaultZalmerioParser(translated).parse();
	}

	@Test
	public void aPatternMovedPastEitherEndStaysWhereItIs() {
		PatternManager manager = new PatternManager();
		manager.update(new String[] {"{string:First}", "{string:Second}"});
		String first = manager.getPatternIdByIndex("0"), second = manager.getPatternIdByIndex("1");
		assertEquals(-1, manager.movePattern(first, "MOVE_LEFT"));
		assertEquals(-1, manager.movePattern(second, "MOVE_RIGHT"));
		assertEquals(2, manager.patternBuilders.size());
		assertEquals(0, manager.getPatternIndexById(first));
		assertEquals(1, manager.getPatternIndexById(second));
	}

	@Test
	public void aFieldDelimitedByAQuoteGetsItsFormat() throws Exception {
		DefaultZalmerioParser parser = new DefaultZalmerioParser("{string:Request,delimiterChars=\"} {string:Rest}");
		parser.parse();
		assertEquals(1, ConvertersHelper.getZalmerioFormats(parser.getHead()).size());
	}
}
