/*
 * Turns the error payload map into a delimited string and back. The getter expects data to be a
 * HashMap holding a PathSequence under "pathSequence" and an optional PathAverageTimeStats under
 * "pathAverageTimeStats", and writes each one followed by "$;$". The setter splits on the same
 * token, loads segment 0 as the sequence and segment 1 as the stats, and stores the rebuilt map
 * through setData.
 */
package zalmerio.eye.analytics.analyzer.impl.columnstatistics;

import java.util.HashMap;

import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorData;
import zalmerio.eye.analytics.analyzer.impl.path.sequence.PathSequence;
import zalmerio.eye.analytics.analyzer.impl.path.stats.PathAverageTimeStats;
import zalmerio.eye.util.ZalmerioUtil;

public class ColumnAnomalyErrorData extends AnalyzerErrorData {
   
	@Override
	protected String getExtraDataString() {
		if (data == null) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		
		HashMap map = (HashMap) data;
		PathSequence sequence = (PathSequence) map.get("pathSequence");
		PathAverageTimeStats averageTimeStats = (PathAverageTimeStats) map.get("pathAverageTimeStats");
	
		sb.append(sequence.getPathSequenceString(true, true, false, true) + "$;$");
		if (averageTimeStats != null) {
			sb.append(averageTimeStats.toString() + "$;$");
		}
		
		return sb.toString();
	}

	@Override
	protected void setExtraDataString(String extraDataString) {
		if (extraDataString == null || extraDataString.equals("")) {
			return;
		}
		HashMap map = new HashMap();
		
		// Segment order matches write order: index 0 is always the sequence, and index 1, when
		// present, is the stats.
		String segments[] = ZalmerioUtil.split(extraDataString, "$;$");
		if (segments != null && segments.length > 0) {
			String sequenceString = segments[0];
			PathSequence sequence = new PathSequence();
			sequence.loadFromString(sequenceString);
			map.put("pathSequence", sequence);
			
			if (segments.length > 1) {
				String averageTimeStatsString = segments[1];
				PathAverageTimeStats averageTimeStats = new PathAverageTimeStats();
				averageTimeStats.loadFromString(averageTimeStatsString);
				map.put("pathAverageTimeStats", averageTimeStats);
			}
		}
		
		// Runs even when no segment was parsed, so the data then becomes an empty map rather than
		// staying unchanged.
		setData(map);
	}

}
