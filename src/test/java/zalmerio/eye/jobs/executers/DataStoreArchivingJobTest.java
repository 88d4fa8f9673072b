package zalmerio.eye.jobs.executers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.LogsManager;
import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.jobs.builders.ZalmeRioDataStoreArchivingMultiJobBuilder;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.CollectionPoliciesHandler;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyCachedModel;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyDetailed;

/**
 * Archiving: a policy saved with archiving on holds the two logs of TwoLogsFixture; after its
 * collection, the archiving job that StoreArchivingTask queues for it, run by its executers, writes
 * each log's collected lines to a zip under the policy's archive path.
 */
public class DataStoreArchivingJobTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void archivingPolicyWritesItsArchive() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("DataStoreArchivingJobTest-root");
		File archive = tmp.newFolder();
		String id = collectIntoArchivedPolicy(logs, archive);

		ZalmeRioDataStoreArchivingMultiJobBuilder builder = new ZalmeRioDataStoreArchivingMultiJobBuilder();
		builder.setCollectionPolicyId(id);
		TwoLogsFixture.run(builder.createZalmeRioQueueJob());

		List<String> lines;
		try (Stream<Path> files = Files.walk(archive.toPath())) {
			lines = files.filter(p -> p.toString().endsWith(".zip")).flatMap(DataStoreArchivingJobTest::lines).collect(Collectors.toList());
		}
		assertEquals(70, lines.size());
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains("GET /page5 status 500")));
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains("com.acme.Service4 - request 39 user=user3")));
	}

	/**
	 * Three archivings in one day, each after a collection of new lines: the archive named after the
	 * day, then the same name with the sequence numbers 1 and 2.
	 */
	@Test
	public void archivesOfOneDayTakeTheNextSequenceNumbers() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("DataStoreArchivingJobTest-root");
		File archive = tmp.newFolder();
		String id = collectIntoArchivedPolicy(logs, archive);
		ZalmeRioDataStoreArchivingMultiJobBuilder builder = new ZalmeRioDataStoreArchivingMultiJobBuilder();
		builder.setCollectionPolicyId(id);
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				logs.appendAppLines("archived " + i);
				logs.collect(id);
				TwoLogsFixture.waitForEvents(logs.appLog, 40 + i);
			}
			TwoLogsFixture.run(builder.createZalmeRioQueueJob());
		}

		List<String> names;
		try (Stream<Path> files = Files.walk(archive.toPath())) {
			names = files.filter(p -> p.toString().contains(logs.appLog) && p.toString().endsWith(".zip")).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
		}
		String day = "archive_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertEquals(Arrays.asList(day + ".zip", day + "_1.zip", day + "_2.zip"), names);
	}

	/** A policy saved with archiving on to the archive folder, holding both logs, after their collection; its id. */
	private static String collectIntoArchivedPolicy(TwoLogsFixture logs, File archive) throws Exception {
		logs.addLogs();
		CollectionPoliciesHandler handler = new CollectionPoliciesHandler(null);
		handler.setInitNew(true);
		CollectionPolicyDetailed details = handler.loadCollectionPolicyById("defaultLogCollectionPolicy");
		details.setName("Archived policy");
		details.getStorageDetails().setPath(tmp.newFolder().getAbsolutePath());
		details.getArchiveDetails().setPath(archive.getAbsolutePath());
		details.getArchiveDetails().setEnableArchive(true);
		details.getArchiveDetails().setArchiveAllData(true);
		details.setLogsIds(Arrays.asList("Log-" + logs.appLog, "Log-" + logs.webLog));
		CollectionPolicyCachedModel model = new CollectionPolicyCachedModel();
		model.setCollectionPolicyDetailed(details);
		String id = handler.saveCollectionPolicy(model);
		logs.collect(id);
		long end = System.currentTimeMillis() + 30000;
		while (!LogsManager.getInstance().getLogInfo(logs.webLog).hasDataCommit() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		return id;
	}

	private static Stream<String> lines(Path zip) {
		try (ZipFile file = new ZipFile(zip.toFile())) {
			return file.stream().flatMap(e -> {
				try {
					return new String(file.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).lines();
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
			}).collect(Collectors.toList()).stream();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
