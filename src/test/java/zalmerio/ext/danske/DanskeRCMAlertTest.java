package zalmerio.ext.danske;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Danske CSV lookup finds the user's row and words both mails from its columns (mail itself not sent). */
public class DanskeRCMAlertTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private List<String> run(String userId) throws Exception {
		return run(userId, "id,name,mail,station\n6,Ole,ole@example.com,3\n7,Dana,dana@example.com,5\n");
	}

	private List<String> run(String userId, String rows) throws Exception {
		File csv = tmp.newFile();
		FileWriter w = new FileWriter(csv);
		w.write(rows);
		w.close();
		Properties p = new Properties();
		p.setProperty("type", "csv");
		p.setProperty("csv.file", csv.getAbsolutePath());
		p.setProperty("userId", userId);
		p.setProperty("csv.searchFor", "[userId],");
		p.setProperty("csv.fileFormat", "{0},{1},{2},{3}");
		p.setProperty("csv.column.1", "name");
		p.setProperty("csv.column.2", "userMail");
		p.setProperty("csv.userMessage.enabled", "true");
		p.setProperty("csv.userMessage.subject", "Hello [name]");
		p.setProperty("csv.tmg.alert.subject", "Alert for [name]");
		p.setProperty("csv.tmg.userNotFound.subject", "No user [userId]");
		p.setProperty("tmg.to", "tmg@example.com");
		final List<String> mails = new ArrayList<String>();
		new DanskeRCMAlert(p) {
			public void sendMail(String to, String subject, String message) {
				mails.add(to + "|" + subject);
			}
		}.run();
		return mails;
	}

	@Test
	public void foundUserGetsMailAndTmgIsAlerted() throws Exception {
		List<String> mails = run("7");
		assertEquals(2, mails.size());
		assertEquals("dana@example.com|Hello Dana", mails.get(0));
		assertEquals("tmg@example.com|Alert for Dana", mails.get(1));
	}

	@Test
	public void unknownUserIsReportedToTmgOnly() throws Exception {
		List<String> mails = run("9");
		assertEquals(1, mails.size());
		assertEquals("tmg@example.com|No user 9", mails.get(0));
	}

	@Test
	public void rowMissingAColumnIsSkippedAndTmgIsStillTold() throws Exception {
		List<String> mails = run("9", "id,name,mail,station\n9,Sam,sam@example.com\n");
		assertEquals(1, mails.size());
		assertEquals("tmg@example.com|No user 9", mails.get(0));
	}
}
