package zalmerio.eye.computation.conf;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.Test;

/** Health configurations are looked up by their type. */
public class ComputationConfigurationTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void aTypeWithNoHealthConfigHasNone() {
		ComputationConfiguration conf = new ComputationConfiguration(false);
		HealthConfig errors = new HealthConfig();
		errors.setType("Errors");
		conf.healthTypes.add(errors);

		assertSame(errors, conf.getHealthConfig("Errors"));
		assertNull(conf.getHealthConfig("Warnings"));
	}
}
