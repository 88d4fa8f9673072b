package zalmerio.eye.merge;

import static org.junit.Assert.assertEquals;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import zalmerio.eye.data.source.DataReference;

public class MergeDataSourceComparatorTest {

	@Test
	public void referencesAheadInDifferentLogsCompareInOppositeOrder() {
		Map<DataReference, Integer> pos = new HashMap<>();
		Comparator<DataReference> byPos = Comparator.comparingInt(pos::get);
		Map<String, Comparator<DataReference>> comps = new HashMap<>();
		comps.put("a", byPos);
		comps.put("b", byPos);
		MergeDataSourceComparator comp = new MergeDataSourceComparator(comps);
		MultiLogBrowingDataReference r1 = ref(pos, 1, 2), r2 = ref(pos, 2, 1);
		assertEquals(-Integer.signum(comp.compare(r2, r1)), Integer.signum(comp.compare(r1, r2)));
	}

	private static MultiLogBrowingDataReference ref(Map<DataReference, Integer> pos, int a, int b) {
		MultiLogBrowingDataReference ref = new MultiLogBrowingDataReference();
		DataReference ra = new DataReference(), rb = new DataReference();
		pos.put(ra, a);
		pos.put(rb, b);
		ref.addDataReference(ra);
		ref.addID("a");
		ref.addDataReference(rb);
		ref.addID("b");
		return ref;
	}
}
