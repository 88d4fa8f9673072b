package zalmerio.eye.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.DataConstants;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.LinearDataQuery;

/**
 * Headless: a file that the desktop client opens (QuickLogAction through LogInserter) is split by its detected
 * pattern into columns, its priorities (shipped conf/general/priorities) in their own, also once the settings were saved
 * and read again (the priority colours stay where they are read, and read on the white cells).
 */
public class LogInserterTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileIsSplitIntoColumnsWithItsPrioritiesAfterTheSettingsWereSaved() throws Exception {
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, tmp.getRoot().getAbsolutePath());
		ShippedSettings.copy(tmp.getRoot().toPath(), "conf/general");
		Configuration.getInstance().saveConfiguration();
		Configuration.getInstance().reload();

		StringBuilder text = new StringBuilder();
		String[] priorities = { "INFO", "ERROR", "WARN", "DEBUG" };
		for (int i = 0; i < 30; i++) {
			text.append(String.format("2026-12-01 10:00:%02d,000 %s [main] com.acme.Service%d - request %d%n", i, priorities[i % 4], i % 3, i));
		}
		File file = new File(tmp.getRoot(), "app.log");
		Files.writeString(file.toPath(), text);

		LogBrowsingManager lbm = new LogInserter(file.getPath()).createLogBrowsing();
		assertNotNull(lbm);
		// the records that the log view reads (LinearBrowsingManager.getEntries, behind its licence check)
		List<?> records = lbm.getRecordsResult(new LinearDataQuery(DataConstants.LinearActionTypes.FIRST_RECORDS_TYPE, null, lbm.getId(), 50)).getRecords();
		assertEquals(30, records.size());
		Map<String, Integer> columns = lbm.getRecordMask().getColumnsNamesToIndexes();
		assertEquals(columns.toString(), "ERROR", ((Record) records.get(1)).getFieldAt(columns.get("Priority")));
		// the client draws each record's text in its priority's colour on white: every one reads there
		Map<?, ?> colors = lbm.getCustomizationManager().getPriorityColorMap();
		assertEquals(colors.toString(), 4, colors.size());
		for (Object color : colors.values()) {
			Color c = Color.decode((String) color);
			assertTrue(color.toString(), 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue() < 128);
		}
	}

	@Test
	public void fileWithDollarWordsIsSplitIntoColumns() throws Exception {
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, tmp.getRoot().getAbsolutePath());
		ShippedSettings.copy(tmp.getRoot().toPath(), "conf/general");
		StringBuilder text = new StringBuilder();
		String[] words = { "alpha", "beta", "gamma", "delta", "omega" };
		for (int i = 0; i < 30; i++) {
			text.append(String.format("2026-12-01 10:00:%02d INFO set $%s %s ok%n", i, words[i % 5], words[(i * 3 + 1) % 5]));
		}
		File file = new File(tmp.getRoot(), "vars.log");
		Files.writeString(file.toPath(), text);

		Map<String, Integer> columns = new LogInserter(file.getPath()).createLogBrowsing().getRecordMask().getColumnsNamesToIndexes();
		assertTrue(columns.toString(), columns.containsKey("Priority"));
	}
}
