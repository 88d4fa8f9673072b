package zalmerio.eye.search.computation.function.complexevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.transactions.SearchDataComputationTransactionLastRef;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionRepositorySer;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionRepositoryWriteLock;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionsRepositoryFileHandler;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioProcessLock;

/**
 * Trix: the transactions of a trix repository whose folder holds two live files (a changes-only
 * run that dropped the segments before its last reference starts a new file) are read back from both,
 * each segment from its own file (through another file's channel the read failed: "Not in GZIP format").
 */
public class ComplexEventRepositoryTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void settings() throws Exception {
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, tmp.getRoot().getAbsolutePath());
		ShippedSettings.copy(tmp.getRoot().toPath(), "conf/general");
	}

	/** The trix's repository opened over a folder, as a run resumes from its last reference (or from none): one transaction a segment. */
	private static ComplexEventRepository open(String dir, String lastRefId) throws Exception {
		ComplexEventRepository repository = new ComplexEventRepository();
		repository.setCacheBaseDirectory(dir);
		repository.setMaxTransactionsPerSegment(1);
		if (lastRefId != null) {
			((DefaultComplexFillEventsHandler) repository.getFillEventsHandler()).setLastRef(new SearchDataComputationTransactionLastRef(lastRefId, 0));
		}
		repository.updateFromFunctionSerialiaze(new SimpleTransactionRepositorySer());
		return repository;
	}

	private static void add(ComplexEventRepository repository, String key) {
		SearchDataModelComplexEvent event = new SearchDataModelComplexEvent();
		event.setKey(key);
		repository.addTransaction(event);
	}

	@Test
	public void transactionsOfEveryLiveFileAreReadBack() throws Exception {
		String dir = tmp.newFolder().getPath();
		ComplexEventRepository first = open(dir, null);
		add(first, "worker-1");
		add(first, "worker-2");
		add(first, "worker-3");
		first.getRepositorySerialiaze();
		ComplexEventRepository changes = open(dir, "2");
		add(changes, "worker-4");
		changes.getRepositorySerialiaze();
		assertEquals(2, new File(dir).list((d, name) -> name.endsWith(".db")).length);

		StringWriter failures = new StringWriter();
		WriterAppender appender = WriterAppender.newBuilder().setName("failures").setTarget(failures).build();
		appender.start();
		((Logger) LogManager.getLogger(SimpleTransactionsRepositoryFileHandler.class)).addAppender(appender);
		ComplexEventRepository next = open(dir, null);
		List<String> found = new ArrayList<String>();
		for (String key : new String[] { "worker-2", "worker-3", "worker-4" }) {
			if (next.getTransactionEventByKey(key) != null) {
				found.add(key);
			}
		}
		assertEquals("[worker-2, worker-3, worker-4]", found.toString());
		assertEquals("", failures.toString());
	}

	/**
	 * Only the newest segment is read with its data; a step added to the open transaction of the first segment
	 * rewrites the file from there, and the closed segments after it are written again, none lost.
	 */
	@Test
	public void segmentsAfterARewrittenOneAreKept() throws Exception {
		String dir = tmp.newFolder().getPath();
		ComplexEventRepository first = open(dir, null);
		for (String key : new String[] { "worker-1", "worker-2", "worker-3" }) {
			SearchDataModelComplexEvent event = new SearchDataModelComplexEvent();
			event.setKey(key);
			event.setStartTime(1000);
			event.setEndTime(2000);
			event.setState(key.equals("worker-1") ? SearchDataModelTransactionEvent.OPEN_STATE : SearchDataModelTransactionEvent.CLOSE_STATE);
			first.addTransaction(event);
		}
		first.getRepositorySerialiaze();
		ComplexEventRepository second = new ComplexEventRepository();
		second.setCacheBaseDirectory(dir);
		second.setMaxTransactionsPerSegment(1);
		second.setMaxSegmentsToBeUse(1);
		second.updateFromFunctionSerialiaze(new SimpleTransactionRepositorySer());
		SearchDataModelTransactionEvent worker1 = second.getTransactionEventByKey("worker-1");
		SearchDataModelRoutineEvent step = new SearchDataModelRoutineEvent();
		step.setNodeId("step-1");
		worker1.setNodes(new ArrayList<SearchDataModelNodeEvent>(Arrays.asList(step)));
		worker1.setState(SearchDataModelTransactionEvent.CLOSE_STATE);
		second.updateTransaction(worker1);
		second.getRepositorySerialiaze();

		ComplexEventRepository next = new ComplexEventRepository();
		next.setCacheBaseDirectory(dir);
		((DefaultComplexFillEventsHandler) next.getFillEventsHandler()).setAddAll(true);
		next.updateFromFunctionSerialiaze(new SimpleTransactionRepositorySer());
		for (String key : new String[] { "worker-1", "worker-2", "worker-3" }) {
			assertTrue(key + " was lost", next.getTransactionEventByKey(key) != null);
		}
	}

	/** In a cluster, a write that waits longer than allowed for the repository's lock, held by another node, is not run, and that node's lock stays. */
	@Test
	public void aWriteThatCannotTakeTheClusterLockInTimeIsSkippedAndTheOtherLockStays() throws Exception {
		String dir = tmp.newFolder().getPath();
		ZalmerioProcessLock write = new SimpleTransactionRepositoryWriteLock(dir).setMaxTimeToWait(0);
		ZalmerioFileLock otherNode = new ZalmerioFileLock(write.getLockFile().getAbsolutePath());
		assertTrue(otherNode.createFileLock());
		Configuration.getInstance().setCluster(true);
		try {
			boolean[] ran = { false };
			write.run(() -> ran[0] = true);
			assertFalse("the write ran without the cluster lock", ran[0]);
			assertTrue("the other node's lock file was deleted", write.getLockFile().exists());
		} finally {
			Configuration.getInstance().setCluster(false);
			otherNode.releaseFileLock();
		}
	}

	/** Paging back from the first event of a trix event's drill-down gives no events, not the first event again. */
	@Test
	public void pagingBackFromTheFirstEventOfATrixEventGivesNoEvents() {
		SearchResultComplexEventDataModel model = new SearchResultComplexEventDataModel();
		model.setNodes(new ArrayList<SearchDataModelNodeEvent>(Arrays.asList(new SearchDataModelComplexRoutineEvent(), new SearchDataModelComplexRoutineEvent())));
		model.goStart();
		SearchDataModelOperationRequest request = new SearchDataModelOperationRequest();
		request.setNumberOfEvents(2);
		assertEquals(0, model.prev(request).getDataEvents().length);
	}

	/** A trix event keyed by weak values only shows the bare values as its cep id. */
	@Test
	public void theCepIdOfATrixEventKeyedByWeakValuesOnlyHoldsTheBareValues() {
		SearchDataModelComplexEvent event = new SearchDataModelComplexEvent();
		event.setKey(new ComplexEventKey(null, new HashSet<String>(Arrays.asList("main-0", "main-1"))).toString());
		assertEquals("[main-0, main-1]", event.getExtEventData("ext.cepId").toString());
	}
}
