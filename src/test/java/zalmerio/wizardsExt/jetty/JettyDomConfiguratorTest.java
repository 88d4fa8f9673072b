package zalmerio.wizardsExt.jetty;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Jetty wizard reads the request logs of a jetty.xml and records where their files are.
 */
public class JettyDomConfiguratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void requestLogAtAnAbsolutePathKeepsItsDirectory() throws Exception {
		File logs = tmp.newFolder("var", "log", "jetty");
		File conf = tmp.newFile("jetty.xml");
		Files.write(conf.toPath(), ("<Configure class=\"org.mortbay.jetty.Server\">"
				+ "<Set name=\"RequestLog\"><New class=\"org.mortbay.http.NCSARequestLog\">"
				+ "<Arg>" + new File(logs, "request.log").getAbsolutePath() + "</Arg>"
				+ "</New></Set></Configure>").getBytes(StandardCharsets.UTF_8));

		JettyDomConfigurator configurator = new JettyDomConfigurator();
		configurator.setFile(conf.getPath());
		configurator.setRootDirectory(tmp.newFolder("jetty"));
		configurator.parseConfiguration();

		assertEquals(1, configurator.getInfoList().size());
		JettyInfo info = (JettyInfo) configurator.getInfoList().get(0);
		assertEquals(logs.getAbsolutePath(), info.getFileDir());
		assertEquals("request.log", info.getFileNamePattern());
	}
}
