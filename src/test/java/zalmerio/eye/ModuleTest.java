package zalmerio.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/** Folder tree: a folder reads its members from XML (no self reference), sorts them and writes them back. */
public class ModuleTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void folderMembersLoadSortAndRoundTrip() throws Exception {
		String xml = "<Module id=\"m1\" name=\"apps\" type=\"Module\" owner=\"admin\">"
				+ "<ModuleMember id=\"L1\" name=\"zeta\" type=\"Log\" collected=\"true\"/>"
				+ "<ModuleMember id=\"m1\" name=\"apps\" type=\"Module\"/>"
				+ "<ModuleMember id=\"M2\" name=\"Alpha\" type=\"Module\"/></Module>";
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		Module folder = new Module();
		folder.setConfiguration(f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());

		assertEquals("admin", folder.getOwner());
		assertEquals(2, folder.getModuleMembers().size());
		assertEquals("M2", ((ModuleMember) folder.getModuleMembers().get(0)).getId());
		assertTrue(folder.isSortedAlphabetically());
		assertEquals("L1", folder.getMemberByNameAndType("ZETA", "Log", true).getId());
		assertNull(folder.getMemberByNameAndType("zeta", Module.MODULE_TYPE));

		Document doc = f.newDocumentBuilder().newDocument();
		Module copy = new Module();
		copy.setConfiguration(folder.getConfiguration(doc));
		assertEquals("m1", copy.getId());
		ModuleMember log = copy.getMember("L1");
		assertEquals("zeta", log.getName());
		assertTrue(log.isCollected());
		assertTrue(copy.isChild("M2"));
	}
}
