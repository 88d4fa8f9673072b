package zalmerio.eye.search.savedsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.eye.TwoLogsFixture;

/**
 * Saved searches: two searches saved through the saved-search form are listed, and one is run
 * in the background, which writes its result into the search engine cache.
 */
public class SavedSearchRunTest {

	private static TwoLogsFixture logs;

	@BeforeClass
	public static void indexedLogsAndServer() throws Exception {
		logs = TwoLogsFixture.create("SavedSearchRunTest-root").addCollectAndIndex();
		logs.startServer();
	}

	@AfterClass
	public static void stop() {
		TwoLogsFixture.stopServer();
	}

	@Test
	public void twoSavedSearchesAreListedAndOneRuns() throws Exception {
		ObjectMapper json = new ObjectMapper();
		String id = json.readTree(logs.http("POST", "saved-search/form",
				"{\"values\":{\"name\":\"app errors\",\"searchTerm\":\"ERROR\",\"timeRange\":\"allData\",\"generateResults\":true}}")).at("/response/id").asText();
		logs.http("POST", "saved-search/form", "{\"values\":{\"name\":\"not found pages\",\"searchTerm\":\"Status = 404\",\"timeRange\":\"allData\"}}");

		JsonNode rows = json.readTree(logs.http("GET", "saved-search", null)).at("/response/data");
		assertEquals(2, rows.size());
		assertEquals("[app errors, not found pages]", new TreeSet<>(java.util.Arrays.asList(rows.get(0).at("/cells/0/value").asText(),
				rows.get(1).at("/cells/0/value").asText())).toString());

		assertTrue(logs.http("GET", "saved-search/perform-action?action=run&savedSearchId=" + id, null).contains("run update in the background"));
		long end = System.currentTimeMillis() + 30000;
		Optional<Path> result = Optional.empty();
		while (!result.isPresent() && System.currentTimeMillis() < end) {
			Thread.sleep(300);
			try (Stream<Path> files = Files.walk(logs.root.toPath().resolve("platform/searchCache"))) {
				result = files.filter(p -> p.endsWith("completed")).findFirst();
			} catch (java.io.IOException notYet) {
				// no cache directory yet
			}
		}
		assertTrue("the run completed", result.isPresent());
		JsonNode info = json.readTree(new String(Files.readAllBytes(result.get().resolveSibling("result.json")), StandardCharsets.UTF_8));
		assertEquals(id, info.get("savedSearchId").asText());
		assertEquals("ERROR", info.get("query").asText());
	}
}
