package zalmerio.eye.system.alerts.policies;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/** A system alert policy read from its settings element decides when the same alert may be sent again. */
public class DefaultSystemAlertsPolicyTest {

	private static DefaultSystemAlertsPolicy policy(String attributes) throws Exception {
		String xml = "<SystemAlertsPolicy id=\"p1\" name=\"Ops\" " + attributes + "/>";
		Element elem = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		DefaultSystemAlertsPolicy policy = new DefaultSystemAlertsPolicy();
		policy.setConfiguration(elem);
		return policy;
	}

	@Test
	public void alertIsResentOnlyAfterTheConfiguredDelta() throws Exception {
		DefaultSystemAlertsPolicy policy = policy("deltaValue=\"10\" deltaUnit=\"minutes\"");
		long now = System.currentTimeMillis();
		assertFalse(policy.shouldSendAlert(now - 5 * 60000L));
		assertTrue(policy.shouldSendAlert(now - 15 * 60000L));
	}

	@Test
	public void withoutDeltaAnAlertIsNeverResent() throws Exception {
		DefaultSystemAlertsPolicy policy = policy("");
		assertFalse(policy.isAllowResendAlert());
		assertFalse(policy.shouldSendAlert(0L));
	}

	@Test
	public void scheduledPolicyWaitsForTheNextSlotThenCatchesUp() throws Exception {
		DefaultSystemAlertsPolicy policy = policy("intervalValue=\"1\" intervalUnit=\"hour\"");
		assertFalse(policy.shouldGenerateAlerts());
		policy.updateLatestExecutionTimestamp(-1);
		assertFalse(policy.shouldGenerateAlerts());
		policy.updateLatestExecutionTimestamp(System.currentTimeMillis() - 3 * 3600000L);
		Thread.sleep(2); // the next run is set to "now" and starts strictly after it
		assertTrue(policy.shouldGenerateAlerts());
	}
}
