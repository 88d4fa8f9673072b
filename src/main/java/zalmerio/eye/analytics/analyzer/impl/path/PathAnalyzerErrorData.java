/*
 * Converts the error data of a path analysis to and from text. The stored data is a map holding a
 * PathSequence under "pathSequence" and, optionally, PathAverageTimeStats under
 * "pathAverageTimeStats". getExtraDataString writes each present part followed by "$;$", and
 * setExtraDataString splits the text and rebuilds the map in the same order, sequence first.
 */
package zalmerio.eye.analytics.analyzer.impl.path;

import java.util.HashMap;

import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorData;
import zalmerio.eye.analytics.analyzer.impl.path.sequence.PathSequence;
import zalmerio.eye.analytics.analyzer.impl.path.stats.PathAverageTimeStats;
import zalmerio.eye.util.ZalmerioUtil;

public class PathAnalyzerErrorData extends AnalyzerErrorData {

	protected String getExtraDataString() {
		if (data == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();

		HashMap map = (HashMap) data;
		PathSequence sequence = (PathSequence) map.get("pathSequence");
		PathAverageTimeStats averageTimeStats = (PathAverageTimeStats) 
			map.get("pathAverageTimeStats");

		// writeString is true here, so each node is written in its toWriteString form, and the
		// nodes are joined by " -> ".
		sb.append(sequence.getPathSequenceString(true, true, false, true) + 
			"$;$");
		if (averageTimeStats != null) {
			sb.append(averageTimeStats.toString() + "$;$");
		}

		return sb.toString();
	}

	protected void setExtraDataString(String extraDataString) {
		if (extraDataString == null || extraDataString.equals("")) {
			return;
		}

		HashMap map = new HashMap();
		String[] strings = ZalmerioUtil.split(extraDataString, "$;$");
		// The first part is always taken as the sequence and the second, if present, as the stats.
		// With only one part, the stats key is left out of the map.
		if (strings != null && strings.length > 0) {
			String sequenceString = strings[0];

			PathSequence sequence = new PathSequence();
			sequence.loadFromString(sequenceString);
			map.put("pathSequence", sequence);

			if (strings.length > 1) {
				String averageTimeStatsString = strings[1];

				PathAverageTimeStats averageTimeStats = new PathAverageTimeStats();
				averageTimeStats.loadFromString(averageTimeStatsString);
				map.put("pathAverageTimeStats", averageTimeStats);
			}
		}

		setData(map);
	}

}
