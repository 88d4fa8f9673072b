/*
 * Pairs a view mode with its wrappers, its histogram data model and two durations, and orders such
 * pairs. Instances sort with null wrappers first, then by ascending wrapper count, and on equal
 * counts by the mode's position in the HOSTS, LOGS, GROUPS, IDS list.
 */
package zalmerio.middleware.bl.search.executers.trix.flow;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.context.cep.CEPFlowViewMode;

public class TypeWrappersAndModelForChart implements Comparable<TypeWrappersAndModelForChart> {
	protected static List<CEPFlowViewMode> orderedList = Arrays.asList(CEPFlowViewMode.HOSTS, CEPFlowViewMode.LOGS, CEPFlowViewMode.GROUPS, CEPFlowViewMode.IDS);

	protected CEPFlowViewMode cepViewMode;
	protected Collection<EnrichmentAbstractValueWrapper<String>> wrappers;
	protected DataModelForHistogram dataModelForHistograms;
	/**
	 * Both durations stay -1 until their setters are called.
	 */
	protected long averageDuration = -1L;
	protected long maxDuration = -1L;
	

	public TypeWrappersAndModelForChart(CEPFlowViewMode cepViewMode, Collection<EnrichmentAbstractValueWrapper<String>> wrappers) {
		this.cepViewMode = cepViewMode;
		this.wrappers = wrappers;
	}

	@Override
	public int compareTo(TypeWrappersAndModelForChart o) {
		if (wrappers == null) {
			return -1;
		} else if (o.wrappers == null) {
			return 1;
		}

		int compare = Integer.compare(wrappers.size(), o.wrappers.size());
		if (compare != 0) {
			return compare;
		}

		if (cepViewMode == o.cepViewMode) {
			return 0;
		}

		// Example: two entries with three wrappers each, LOGS and IDS, compare indexes 1 and 3, so
		// LOGS sorts first; a mode absent from the list gets index -1 and sorts before listed
		// modes.
		return Integer.compare(orderedList.indexOf(cepViewMode), orderedList.indexOf(o.cepViewMode));
	}

	public Collection<EnrichmentAbstractValueWrapper<String>> getWrappers() {
		return wrappers;
	}

	public CEPFlowViewMode getCepViewMode() {
		return cepViewMode;
	}

	public DataModelForHistogram getDataModelForHistograms() {
		return dataModelForHistograms;
	}

	public void setDataModelForHistograms(DataModelForHistogram dataModelForHistograms) {
		this.dataModelForHistograms = dataModelForHistograms;
	}

	public long getAverageDuration() {
		return averageDuration;
	}

	public void setAverageDuration(long averageDuration) {
		this.averageDuration = averageDuration;
	}

	public long getMaxDuration() {
		return maxDuration;
	}

	public void setMaxDuration(long maxDuration) {
		this.maxDuration = maxDuration;
	}
		
}
