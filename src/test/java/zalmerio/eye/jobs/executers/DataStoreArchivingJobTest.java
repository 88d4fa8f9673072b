package zalmerio.eye.jobs.executers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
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
		logs.addLogs();
		File archive = tmp.newFolder();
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
