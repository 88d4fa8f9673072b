package zalmerio.eye.tagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import zalmerio.eye.tagging.tags.SimpleZalmeRioTag;

/** App tags: adding, overriding and attaching tags to sources, as the tag managers keep them. */
public class TagManagerTest {

	private final TagManager manager = new TagManager() {
	};

	@Test
	public void tagsAreKeptCaseInsensitivelyAndReplacedOnlyOnOverride() throws Exception {
		SimpleZalmeRioTag first = new SimpleZalmeRioTag("Billing");
		assertTrue(manager.addZalmeRioTag(first, false));
		assertSame(first, manager.getZalmeRioTag("BILLING"));

		SimpleZalmeRioTag second = new SimpleZalmeRioTag("billing");
		assertFalse(manager.addZalmeRioTag(second, false));
		assertSame(first, manager.getZalmeRioTag("billing"));
		assertTrue(manager.addZalmeRioTag(second, true));
		assertSame(second, manager.getZalmeRioTag("Billing"));
	}

	@Test
	public void systemTagsCannotBeAddedOrRemoved() throws Exception {
		SimpleZalmeRioTag tag = new SimpleZalmeRioTag("os");
		tag.setSystem(true);
		assertFalse(manager.addZalmeRioTag(tag, true));
		assertNull(manager.getZalmeRioTag("os"));
	}

	@Test
	public void sourcesAttachAndDetachByTag() throws Exception {
		SimpleZalmeRioTag tag = new SimpleZalmeRioTag("web");
		manager.addZalmeRioTag(tag, false);
		assertTrue(manager.addZalmeRioTagSource(tag, "log", "access.log"));
		assertEquals(Collections.singleton("access.log"), manager.getSourcesByTag("web", "log"));
		assertSame(tag, manager.getTagsBySourceType("log").get("web"));

		manager.removeZalmeRioTagSource("web", "log", "access.log", true);
		assertNull(manager.getSourcesByTag("web", "log"));
	}
}
