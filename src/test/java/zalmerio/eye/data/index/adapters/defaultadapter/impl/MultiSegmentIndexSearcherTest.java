package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentInfo;

/**
 * A parallel search publishes its segments' results in order: a segment whose search was canceled
 * publishes nothing but lets the segments after it publish theirs.
 */
public class MultiSegmentIndexSearcherTest {

	@Test
	public void aCanceledSegmentLetsTheNextSegmentPublish() throws Exception {
		MultiSegmentIndexSearcher multi = new MultiSegmentIndexSearcher(null, null);
		MultiSegmentIndexSearcher.SegmentSearcherResourceConsumptionInfo info = multi.new SegmentSearcherResourceConsumptionInfo(
				new ArrayList<>(Arrays.asList("1", "2")));
		DefaultSearcher search = new DefaultSearcher();
		List<String> published = new ArrayList<>();
		DefaultSearcher.DefaultHitCollector first = collector(search, "1", published);
		DefaultSearcher.DefaultHitCollector second = collector(search, "2", published);

		// segment 2 finished first and waits for segment 1 to publish; then the search is canceled
		Thread waiting = new Thread(() -> info.updateResults(second));
		waiting.setDaemon(true);
		waiting.start();
		while (waiting.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		search.cancel();
		SegmentIndexSearcher segment = new SegmentIndexSearcher(new IndexSegmentInfo("log", "1"), "log", false, true) {
			@Override
			public void init() {
			}
		};
		multi.new SegmentSearcherRunner(segment, null, first, true).run(info);

		waiting.join(5000);
		assertFalse("segment 2 still waits for the canceled segment 1", waiting.isAlive());
		assertEquals("[2]", published.toString());
	}

	private static DefaultSearcher.DefaultHitCollector collector(DefaultSearcher search, String segmentId, List<String> published) {
		DefaultSearcher.DefaultHitCollector collector = search.new DefaultHitCollector(new HashSet(), null, null, null, false, null, 0, "x", false) {
			@Override
			public void updateResults() {
				published.add(getSegmentId());
			}
		};
		collector.setSegmentId(segmentId);
		return collector;
	}
}
