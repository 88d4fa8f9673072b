package zalmerio.eye.reports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.impl.MaxDeviationResultsLogic;
import zalmerio.eye.reports.anomaly.result.AnomalyResult;
import zalmerio.eye.reports.anomaly.result.AnomalyResults;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;

/** Legacy reports: the verifier that stands for a report run keeps its ids through its XML and its result. */
public class ReportVerifierTest {

	@Test
	public void configurationRoundTripKeepsReportIdsAndSubReports() throws Exception {
		ReportVerifier verifier = new ReportVerifier("daily", "run-7");
		verifier.subReports = new String[] { "errors", "hosts" };
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element elem = verifier.getConfiguration(doc);
		assertEquals("errors,hosts", elem.getAttribute(ReportVerifier.SUB_REPORTS_ATT));

		ReportVerifier read = new ReportVerifier();
		read.setConfiguration(elem);
		assertEquals("daily", read.reportId);
		assertEquals("run-7", read.reportRuntimeId);
		assertArrayEquals(new String[] { "errors", "hosts" }, read.subReports);
	}

	@Test
	public void executingRecordsTheRunInItsResult() throws Exception {
		ReportVerifier verifier = new ReportVerifier("weekly", "run-1");
		ReportVerifierResult result = (ReportVerifierResult) verifier.execute(null, false);
		assertSame(verifier, result.getSource());
		assertEquals("weekly", result.getReportId());
		assertEquals("run-1", result.getReportRuntimeId());
	}

	@Test
	public void mergingAnomalyResultsKeepsBothTimeFramesAndLeavesTheBase() {
		AnomalyResults base = new AnomalyResults();
		base.setId("errors");
		AnomalyResult day = new AnomalyResult();
		day.setTimeFrameType("day");
		base.addAnomalyResult(day);
		AnomalyResults log = new AnomalyResults();
		AnomalyResult hour = new AnomalyResult();
		hour.setTimeFrameType("hour");
		log.addAnomalyResult(hour);

		AnomalyResults merged = log.mergeResults(base, new MaxDeviationResultsLogic());
		assertEquals("errors", merged.getId());
		assertEquals(2, merged.getMemberResults().length);
		assertEquals(1, base.getMemberResults().length);
	}

	@Test
	public void anomalyTimeUnitRoundTripKeepsTotalAndId() throws Exception {
		AnomalyTimeUnitResult unit = new AnomalyTimeUnitResult();
		unit.setId("log-3");
		unit.setTotal(42);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		AnomalyTimeUnitResult read = new AnomalyTimeUnitResult();
		read.setConfiguration(unit.getConfiguration(doc));
		assertEquals("log-3", read.getId());
		assertEquals(42, read.getTotal(), 0);
	}
}
