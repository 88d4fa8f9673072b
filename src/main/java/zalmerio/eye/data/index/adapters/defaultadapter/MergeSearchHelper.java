/*
 * Tracks one log source's place in its list of search results while several sources are browsed
 * merged. updateData takes the current result and moves its start and end refs to the beginning of
 * a record. It then points the merged data source at a reference holding only this source's
 * boundary and steps one result forward when ascending or backward when descending. In the merged
 * reference it gets back, this source's entry is replaced with the result boundary. nextPosition
 * moves to the next result and clears the refs. lbds and lbm are transient, so after
 * deserialization lbm is null and updateData returns at once.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.Serializable;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.merge.LogBrowsingDataSource;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;

public class MergeSearchHelper implements Serializable {

	static final long serialVersionUID = 4371188127016296590L;

	protected transient LogBrowsingDataSource lbds;

	protected transient LinearBrowsingManager lbm;

	protected String id;

	protected LogSearchResults results;

	protected int position = 0;

	protected boolean isAscend = true;

	protected DataReference startRef;

	protected DataReference endRef;

	protected MultiLogBrowingDataReference mdf;

	public MergeSearchHelper() {
	}

	public MergeSearchHelper(LogBrowsingDataSource lbds, boolean isAscend) {
		this.lbds = lbds;
		if (lbds != null) {
			lbm = lbds.getLogBrowsingManager();
			id = lbds.getID();
		}
		this.isAscend = isAscend;
	}

	public void setSearchResults(LogSearchResults results) throws Exception {
		this.results = results;
	}

	public void updateData(MultiLogBrowsingDataSource ds,
			MergeSearchHelper[] helpers) throws Exception {
		if (lbm == null)
			return;
		LogDataSourceResult dsResult = null;
		DataReference singleRef = null;
		lbds.getRef();
		if (isAscend) {
			// With the results used up, ascending moves the source to its end and keeps only
			// startRef, and mdf is cleared.
			if (isEnd()) {
				lbds.goEnd();
				startRef = lbds.getRef();
				endRef = null;
				mdf = null;
				return;
			}
			LogSearchResult result = results.getLogResult(position);
			updateLogResultWithBeginOfRecord(result);
			startRef = result.getStartRef();
			endRef = result.getEndRef();
			singleRef = createSingleMultiRef(helpers, this, endRef);
			ds.goToByRef(singleRef);
			dsResult = ds.nextLogResult();
			// Past the last merged result, going to the end, then one step back and one step
			// forward, lands on the final result instead of null.
			if (dsResult == null) {
				ds.goEnd();
				dsResult = ds.prevLogResult();
				dsResult = ds.nextLogResult();
			}
		} else {
			if (isEnd()) {
				lbds.goStart();
				endRef = lbds.getRef();
				startRef = null;
				mdf = null;
				return;
			}
			LogSearchResult result = results.getLogResult(position);
			updateLogResultWithBeginOfRecord(result);
			endRef = result.getEndRef();
			startRef = result.getStartRef();
			singleRef = createSingleMultiRef(helpers, this, startRef);
			ds.goToByRef(singleRef);
			dsResult = ds.prevLogResult();
			if (dsResult == null) {
				ds.goStart();
				dsResult = ds.nextLogResult();
				dsResult = ds.prevLogResult();
			}
		}
		mdf = dsResult == null ? null
				: (MultiLogBrowingDataReference) dsResult.getDataReference();
		if (mdf != null) {
			String id = lbds.getID();
			// Compares by ID, so every entry belonging to this source gets endRef when ascending
			// or startRef when descending.
			for (int i = 0; i < mdf.getIDsCount(); i++) {
				if (mdf.getIDAt(i).equals(id))
					mdf.setDataReferenceAt(isAscend ? endRef : startRef, i);
			}
			mdf.setStartOfRecordDataReference(true);
		}
	}

	public DataReference getStartDF() {
		return startRef;
	}

	public DataReference getEndDF() {
		return endRef;
	}

	public void updateRef() throws Exception {
		if (isEnd())
			return;
		DataReference df = isAscend ? getStartDF() : getEndDF();
		if (df != null) {
			lbds.goToByRef(df);
		}
	}

	public void reset() {
		mdf = null;
		startRef = null;
		endRef = null;
	}

	public void nextPosition() {
		position++;
		reset();
	}

	public boolean isEnd() {
		// No results counts as finished, so updateData and updateRef do nothing before
		// setSearchResults.
		return results == null ? true : (position >= results.length());
	}

	/**
	 * For each non-null boundary, the code jumps there and steps back one result, then steps
	 * forward again if that result had a value, and stores the resulting position, marked
	 * start-of-record, back into result. The source's position is restored afterwards, so callers
	 * see no move.
	 */
	protected void updateLogResultWithBeginOfRecord(LogSearchResult result)
			throws Exception {
		DataReference ref = lbds.getRef();
		DataReference startRef = result.getStartRef();
		if (startRef != null) {
			lbds.goToByRef(startRef);
			LogDataSourceResult prevResult = lbds.prevLogResult();
			if (prevResult.getValue() != null)
				lbds.nextLogResult();
			startRef = lbds.getRef();
			result.setStartRef(startRef);
			startRef.setStartOfRecordDataReference(true);
		}
		DataReference endRef = result.getEndRef();
		if (endRef != null) {
			lbds.goToByRef(endRef);
			LogDataSourceResult prevResult = lbds.prevLogResult();
			if (prevResult.getValue() != null)
				lbds.nextLogResult();
			lbds.clearLastRef();
			endRef = lbds.getRef();
			result.setEndRef(endRef);
			endRef.setStartOfRecordDataReference(true);
		}
		lbds.goToByRef(ref);
	}
	
	
	/**
	 * Produces one entry per helper, in array order, with df only at the entry whose helper is the
	 * same object and null elsewhere, plus every helper's ID. A null df gives a reference with no
	 * entries.
	 */
	protected MultiLogBrowingDataReference createSingleMultiRef(MergeSearchHelper[] helpers, MergeSearchHelper helper, 
			DataReference df){
		MultiLogBrowingDataReference ref = new MultiLogBrowingDataReference();
		if (df != null) {
			for (int i=0; i<helpers.length; i++){
				if (helper == helpers[i])
					ref.addDataReference(df);
				else
					ref.addDataReference(null);
				ref.addID(helpers[i].lbds.getID());
			}
		}
		ref.setSelectedIndex(-1);
		return ref;
	}

}
