package zalmerio.eye.exe.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Control panel side of the start: the HTTP/SSL ports read from and written to conf/server.xml. */
public class ZalmerioCatalinaRunnerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearBase() {
		System.clearProperty("zalmerio.catalina.base");
	}

	private ZalmerioCatalinaRunner load() throws Exception {
		ZalmerioCatalinaRunner runner = new ZalmerioCatalinaRunner();
		runner.setThePortsElement();
		runner.setPortsValue();
		return runner;
	}

	@Test
	public void portsAreReadWrittenAndHttpCanBeTurnedOff() throws Exception {
		File conf = tmp.newFolder("conf");
		FileWriter w = new FileWriter(new File(conf, "server.xml"));
		w.write("<Server><Service>"
				+ "<Connector zalmerio=\"http\" port=\"30303\" redirectPort=\"30344\"/>"
				+ "<Connector port=\"8009\" protocol=\"AJP/1.3\"/>"
				+ "<Connector zalmerio=\"ssl\" port=\"30344\" SSLEnabled=\"true\"/>"
				+ "</Service></Server>");
		w.close();
		System.setProperty("zalmerio.catalina.base", tmp.getRoot().getAbsolutePath());

		ZalmerioCatalinaRunner runner = load();
		assertEquals(30303, runner.getHttpPort());
		assertEquals(30344, runner.getSslPort());

		runner.setPorts(40080, 40443);
		runner = load();
		assertEquals(40080, runner.getHttpPort());
		assertEquals(40443, runner.getSslPort());
		assertEquals("40443", runner.http.getAttribute("redirectPort"));

		runner.updateConfig(-2, 40443);
		runner = load();
		assertFalse(runner.getUseHttp());
		assertEquals(30303, runner.getHttpPort());
		assertEquals(40443, runner.getSslPort());
	}
}
