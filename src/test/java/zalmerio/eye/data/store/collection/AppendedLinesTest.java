package zalmerio.eye.data.store.collection;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import zalmerio.eye.LogsManager;
import zalmerio.eye.TwoLogsFixture;

/**
 * Lines appended to a collected log are stored once: a run of two appended lines (a pattern ending
 * in a text field, so its last record is built after all its data was read) resumes after the
 * second, so the next run stores only the line appended since.
 */
public class AppendedLinesTest {

	@Test
	public void nextRunsResumeAfterTheLastStoredLine() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("AppendedLinesTest-root");
		logs.addLogs();
		logs.collect();
		TwoLogsFixture.waitForEvents(logs.appLog, 40);

		logs.appendAppLines("request 40", "request 41");
		logs.collect();
		TwoLogsFixture.waitForEvents(logs.appLog, 42);
		logs.appendAppLines("request 42");
		logs.collect();
		TwoLogsFixture.waitForEvents(logs.appLog, 43);
		assertEquals(43, TwoLogsFixture.events(logs.appLog));
	}

	/**
	 * A log whose collection keeps only its ERROR lines (its data filter): a stored line that follows
	 * a filtered-out one is not stored again by the next run.
	 */
	@Test
	public void aFilteredLogsNextRunResumesAfterItsLastStoredLine() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("AppendedLinesTest-root");
		logs.addLogs();
		LogsManager.getInstance().getLogInfo(logs.appLog).getLbmPersistencyInfo().setDataFilterQuery("ERROR");
		logs.collect();
		TwoLogsFixture.waitForEvents(logs.appLog, 10);

		appendAppLines(logs, "INFO", "request 40", "ERROR", "request 41", "INFO", "request 42");
		logs.collect();
		TwoLogsFixture.waitForEvents(logs.appLog, 11);
		appendAppLines(logs, "ERROR", "request 43");
		logs.collect();
		TwoLogsFixture.waitForEvents(logs.appLog, 12);
		assertEquals(12, TwoLogsFixture.events(logs.appLog));
	}

	/** Appends lines of the given priorities and texts, each with the current time, to the application log. */
	private static void appendAppLines(TwoLogsFixture logs, String... priorityAndText) throws Exception {
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < priorityAndText.length; i += 2) {
			lines.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date())).append(' ').append(priorityAndText[i])
					.append(" [main-0] com.acme.Service0 - ").append(priorityAndText[i + 1]).append('\n');
		}
		Files.write(new File(logs.root, "testlogs/app.log").toPath(), lines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}
}
