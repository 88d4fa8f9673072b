package zalmerio.eye.site.statistics.computation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.w3c.dom.Document;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.computation.conf.monitoring.ComputationVerifier;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifier;
import zalmerio.eye.util.XMLUtil;

/** Which monitors of a folder's group monitor each log beneath it runs. */
public class ComputationExecutionTaskHelperTest {

	private static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	/** The monitors file of an object (Module or Log) whose group holds one enabled monitor. */
	private static void monitor(Path root, String type, String id, String monitorId) throws Exception {
		MultiComputationVerifier group = new MultiComputationVerifier();
		group.setXplgObjectType(type);
		group.setXplgObjectId(id);
		ComputationVerifier child = new ComputationVerifier();
		child.setId(monitorId);
		child.setEnabled(true);
		group.addInternalVerifier(child);
		Document doc = XMLUtil.buildXml();
		doc.appendChild(group.getConfiguration(doc));
		File dir = root.resolve("conf/alerts/dashboard/verifiers").toFile();
		dir.mkdirs();
		XMLUtil.saveXml(doc, new File(dir, type + "-" + id + ".xml"));
	}

	@Test
	public void aNestedFoldersMonitorsReachOnlyTheLogsBeneathIt() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		ShippedSettings.copy(root, "conf");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString() + File.separator);
		// folder top holds folders a (with its own monitor, no logs) and b (log lb), then log lt
		write(root.resolve("conf/modules/top.xml"), "<Zalmerio><Module id=\"top\" name=\"top\" type=\"Module\">"
				+ "<ModuleMember id=\"a\" name=\"a\" type=\"Module\"/><ModuleMember id=\"b\" name=\"b\" type=\"Module\"/>"
				+ "<ModuleMember id=\"lt\" name=\"t\" type=\"Log\"/></Module></Zalmerio>");
		write(root.resolve("conf/modules/a.xml"), "<Zalmerio><Module id=\"a\" name=\"a\" type=\"Module\"/></Zalmerio>");
		write(root.resolve("conf/modules/b.xml"), "<Zalmerio><Module id=\"b\" name=\"b\" type=\"Module\">"
				+ "<ModuleMember id=\"lb\" name=\"lb\" type=\"Log\"/></Module></Zalmerio>");
		monitor(root, "Module", "a", "va");
		monitor(root, "Log", "lb", "vb");
		monitor(root, "Log", "lt", "vt");

		HashMap groups = ComputationExecutionTaskHelper.updateLogsToIgnore("Module", "top", new HashSet(Arrays.asList("va", "vb", "vt")), "|", "NONE");
		assertEquals("vb", groups.get("lb"));
		assertEquals("vt", groups.get("lt"));
		assertEquals("va", groups.get("NONE"));
	}
}
