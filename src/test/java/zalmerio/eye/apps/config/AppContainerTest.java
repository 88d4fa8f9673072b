package zalmerio.eye.apps.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.simple.JSONObject;
import org.junit.Test;

import zalmerio.eye.apps.deploy.AppDeploy;

/**
 * An app's JSON form: an app whose config is not set yet has no dashboards and no default one.
 */
public class AppContainerTest {

	@Test
	public void anAppWithoutConfigHasNoDefaultDashboard() {
		JSONObject json = new AppDeploy().toJsonObject();
		assertEquals(0, json.get("numberOfDashboards"));
		assertNull(json.get("defaultDashboard"));
	}
}
