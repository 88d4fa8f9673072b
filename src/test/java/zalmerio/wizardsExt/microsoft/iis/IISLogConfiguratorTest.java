package zalmerio.wizardsExt.microsoft.iis;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurationPatternInfo;

/**
 * The IIS wizard derives the log pattern from the newest exYYMMDD.log file's "#Fields:" header.
 */
public class IISLogConfiguratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void timeFieldLeavesTimeTakenWhole() throws Exception {
		File dir = tmp.newFolder("W3SVC1");
		Files.write(new File(dir, "ex240101.log").toPath(), ("#Software: Microsoft Internet Information Services 6.0\n"
				+ "#Date: 2024-01-01 00:00:00\n"
				+ "#Fields: time c-ip cs-method cs-uri-stem sc-status time-taken\n").getBytes(StandardCharsets.UTF_8));

		IISLogConfigurator configurator = new IISLogConfigurator();
		configurator.setFile(dir.getPath());
		configurator.parseConfiguration();

		assertEquals(1, configurator.getInfoList().size());
		assertEquals("{date:Time,HH:mm:ss;yyyy-MM-dd HH:mm:ss} {string:Client IP} {text:Method} {text:URI Stem} {number:Status} {number:Time Taken}{eoe}",
				((WizardConfigurationPatternInfo) configurator.getInfoList().get(0)).getRealPattern());
	}
}
