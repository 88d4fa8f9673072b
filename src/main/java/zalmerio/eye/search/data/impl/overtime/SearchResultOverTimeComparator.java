package zalmerio.eye.search.data.impl.overtime;

import java.io.Serializable;
import java.util.Comparator;

import zalmerio.eye.search.data.SearchDataModelEventTimeComparator;

/**
 * Orders the time slots of an over time result by slot time, earliest first; slots of unknown
 * time (-1) and nulls go last.
 */
public class SearchResultOverTimeComparator implements Comparator<SearchDataModelSlotEvent>, Serializable {

	private static final long serialVersionUID = 6618720330951860514L;

	private final SearchDataModelEventTimeComparator timeComparator = new SearchDataModelEventTimeComparator();

	@Override
	public int compare(SearchDataModelSlotEvent slot0, SearchDataModelSlotEvent slot1) {
		return timeComparator.compare(slot0, slot1);
	}
}
