package zalmerio.eye.scheduler;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A trigger written to the scheduler file and read back keeps its schedule window.
 */
public class XpoTriggerConfigurationTest {

	private static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	@Test
	public void simpleTriggerKeepsStartAndEndAfterReload() throws Exception {
		XpoSimpleTrigger trig = new XpoSimpleTrigger();
		trig.setName("daily");
		trig.setGroup("DEFAULT");
		trig.setJobName("daily");
		trig.setJobGroup("DEFAULT");
		trig.setStartTime(new Date(1704067200000L));
		trig.setEndTime(new Date(1735689600000L));
		trig.setRepeatCount(-1);
		trig.setRepeatInterval(3600000L);

		Element elem = trig.getConfiguration(newDocument());
		XpoSimpleTrigger reloaded = new XpoSimpleTrigger();
		reloaded.setConfiguration(elem);

		assertEquals(new Date(1704067200000L), reloaded.getStartTime());
		assertEquals(new Date(1735689600000L), reloaded.getEndTime());
	}
}
