package zalmerio.eye.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResourceConsumptionInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsSearchResultsUpdater;
import zalmerio.eye.remote.com.HttpComManager;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.MultiSearchComputationSerialiaze;
import zalmerio.eye.search.computation.SearchComputationSerialiaze;
import zalmerio.eye.search.computation.proxy.ProxySearchComputationDataRequest;
import zalmerio.eye.search.computation.proxy.ProxySearchComputationServer;
import zalmerio.eye.search.computation.store.file.SearcComputationSharedFileMeta;
import zalmerio.eye.search.query.parser.SearchComplexQueryParser;
import zalmerio.eye.util.XMLUtil;

/** Remote logs: the server-to-server log API of a peer is called with the command, and its answer read. */
public class RemoteApiHelperTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void peerIsAskedToVerifyALogAndForItsLogList() throws Exception {
		List<String> queries = new ArrayList<String>();
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.createContext("/logeye/api/logConfApi.jsp", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			queries.add(query);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				if (query.startsWith("command=logVerification")) {
					out.writeBoolean(true);
				} else {
					out.writeInt(-1);
				}
			}
			exchange.sendResponseHeaders(200, bytes.size());
			try (OutputStream body = exchange.getResponseBody()) {
				bytes.writeTo(body);
			}
		});
		peer.start();
		try {
			String port = String.valueOf(peer.getAddress().getPort());
			assertTrue(RemoteApiHelper.logVerification("127.0.0.1", null, port, "admin", "pw", null, "L7"));
			assertEquals("command=logVerification&user=admin&password=pw&logId=L7", queries.get(0));

			assertEquals(0, RemoteApiHelper.getLogListFromHost("127.0.0.1", "", port, null, null).length);
			assertEquals("command=getLogList&user=&password=&applicationId=", queries.get(1));
		} finally {
			peer.stop(0);
		}
	}

	@Test
	public void logListHoldingAClassNoPeerSendsIsNotRead() throws Exception {
		HttpServer peer = peerAnsweringAPoint("/logeye/api/logConfApi.jsp");
		try {
			RemoteApiHelper.getLogListFromHost("127.0.0.1", "", String.valueOf(peer.getAddress().getPort()), null, null);
			fail("log list read");
		} catch (InvalidClassException e) {
			// the point is refused before it is made
		} finally {
			peer.stop(0);
		}
	}

	@Test
	public void commandAnswerHoldingAClassNoPeerSendsIsNotRead() throws Exception {
		HttpServer peer = peerAnsweringAPoint("/logeye/api/logapi.jsp");
		HttpComManager com = new HttpComManager();
		com.setHost("127.0.0.1");
		com.setPort(String.valueOf(peer.getAddress().getPort()));
		com.setCompressTraffic(false);
		com.initCom(null);
		try (ObjectInputStream in = com.getObjStreamForParams("next", "", "")) {
			in.readInt();
			in.readObject();
			fail("answer read");
		} catch (InvalidClassException e) {
			// the point is refused before it is made
		} finally {
			peer.stop(0);
		}
	}

	@Test
	public void proxyLogIsSearchedOnItsPeerAndThePeersResultsReachTheQuerysUpdater() throws Exception {
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.createContext("/logeye/api/logInApi.jsp", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		peer.createContext("/logeye/api/logapi.jsp", exchange -> {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
				out.writeInt(0);
				List<LogSearchResult> found = new ArrayList<LogSearchResult>();
				found.add(new LogSearchResult(null, null, null, "R1", "peer log"));
				out.writeObject(exchange.getRequestURI().getQuery().contains("command=search") ? new LogSearchResults(found) : "session");
			}
			exchange.sendResponseHeaders(200, bytes.size());
			try (OutputStream body = exchange.getResponseBody()) {
				bytes.writeTo(body);
			}
		});
		peer.start();
		try {
			// the proxy log P1, the peer's log R1, as its stored settings name them
			File conf = new File(SiteManagment.getInstance().getLogBrowserManagerFile("P1", null, true));
			Files.write(conf.toPath(), ("<Zalmerio><DataBrowsingManager><DataBuilder><RemoteZalmerio remoteZalmeRioId=\"peer\" remoteLogId=\"R1\" host=\"127.0.0.1\" port=\""
					+ peer.getAddress().getPort() + "\" context=\"logeye\"/></DataBuilder></DataBrowsingManager></Zalmerio>").getBytes(StandardCharsets.UTF_8));
			HashMap<String, XplgNode> nodes = new HashMap<String, XplgNode>();
			HashMap<String, List<String>> nodesLogs = new HashMap<String, List<String>>();
			HashMap<String, HashMap<String, String>> toRemoteIds = new HashMap<String, HashMap<String, String>>();
			LogsSearcher.updateRemoteLbmAccount("P1", nodes, nodesLogs, toRemoteIds, new HashMap<String, HashMap<String, String>>());
			assertEquals("[P1]", String.valueOf(nodesLogs.get("peer")));

			List<LogSearchResults> updates = new ArrayList<LogSearchResults>();
			// a plain user search: the updater takes lower-level updates, which a peer never sends
			LogSearchQuery query = new LogSearchQuery(new String[] { "P1" }, "worda7");
			query.setUpdater(new LogsSearchResultsUpdater() {
				public void update(LogSearchResults results) {
					updates.add(results);
				}

				public void updateFailure(String message) {
					fail(message);
				}
			});
			// the search engine's defaults, for the results' page size
			SearchEngineManager.getInstance().setConfiguration(XMLUtil.buildXml().createElement(SearchEngineManager.SEARCH_ENGINE_TAG));
			LogSearcher searcher = new LogSearcher();
			searcher.setSearchQuery(query);
			searcher.setXplgNode(nodes.get("peer"));
			searcher.setLbmIdsToRemoteLbmIds(toRemoteIds.get("peer"));
			searcher.run(new LogSearchResourceConsumptionInfo());
			assertEquals(1, updates.size());
			assertEquals("P1", updates.get(0).getLogResult(0).getLogId());
		} finally {
			peer.stop(0);
		}
	}

	@Test
	public void peersComputationOfAProxyLogAnswersItsDataNotAFileOfTheCallersCache() throws Exception {
		// the README's setting: a search's computations share their data through files of the search's cache
		Configuration.getInstance().getPropertiesManager().setProperty("complexQuery.computation.search.sharedMemoryType", "file");
		SearchDataRequest search = new SearchDataRequest();
		search.setRepository(new SearchDataRepository(Files.createTempDirectory("callersCache").toFile()));
		IndexSearchResults index = new IndexSearchResults();
		index.addLogsToResult("R1", new LogSearchResult(null, null, null, "R1", "peer log"));
		ProxySearchComputationDataRequest request = new ProxySearchComputationDataRequest();
		request.setRequest(search);
		request.setIndexResults(index);
		request.setComplexQuery(new SearchComplexQueryParser().parseComplexOnlyQuery("count").get(0));
		request.setProxyCache(true);
		// the peer's side of runSearchComputation
		ProxySearchComputationServer computation = new ProxySearchComputationServer();
		computation.init(request);
		computation.update();
		MultiSearchComputationSerialiaze answer = (MultiSearchComputationSerialiaze) computation.getResponse().getSerResult();
		Serializable data = ((SearchComputationSerialiaze) answer.getSourceCache("R1")).getData();
		assertNotNull(data);
		assertFalse(data.toString(), data instanceof SearcComputationSharedFileMeta);
	}

	/** a peer whose answer at the path is a status of 1 and a point, a class no peer sends */
	private static HttpServer peerAnsweringAPoint(String path) throws Exception {
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.createContext(path, exchange -> {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeInt(1);
				out.writeObject(new Point(1, 2));
			}
			exchange.sendResponseHeaders(200, bytes.size());
			try (OutputStream body = exchange.getResponseBody()) {
				bytes.writeTo(body);
			}
		});
		peer.start();
		return peer;
	}
}
