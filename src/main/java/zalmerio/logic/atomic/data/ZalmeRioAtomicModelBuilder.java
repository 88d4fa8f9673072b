/*
 * Runs a group of paradigms that share one log browsing manager. On construction, initInfo
 * prepares the manager and gives each paradigm the manager and its filter collection. After that,
 * buildNextAtomicModel either pulls the next entry from the manager or converts supplied data,
 * then offers the records to every paradigm. Each paradigm may return null when its filter rejects
 * the first record; those nulls are dropped and the remaining models are collected.
 */
package zalmerio.logic.atomic.data;

import java.util.ArrayList;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.atomic.model.AtomicMetaDataModel;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.atomic.model.AtomicModelBuilder;

/**
 * this class groups atomic paradigm
 * it runs them on the LinearBrowsingManager events provided
 * 
 * The manager is responsible to the datamodel
 */
public class ZalmeRioAtomicModelBuilder implements AtomicModelBuilder {

	LinearBrowsingManager lbm = null;
	//all atomic identifications paradigms 
	//that will be activated
	ZalmeRioAtomicParadigm[] paradigms = null;
	
	public ZalmeRioAtomicModelBuilder(LinearBrowsingManager _lbm,ZalmeRioAtomicParadigm[] _paradigms)
	{
		lbm = _lbm;
		paradigms = _paradigms;
		
		// Must run before any build call, since the paradigms need the manager and their filters.
		initInfo();
	}
	
	/**
	 * Reads one entry at a time and returns null when nothing is left. Each paradigm gets a fresh
	 * metadata object.
	 */
	public AtomicModel[] buildNextAtomicModel() {
		RecordsMaskTableModel model = lbm.getNextEntries(1);
		
		if (model == null || model.getRowCount() == 0)
			return null;

		ArrayList list = new ArrayList();
		AtomicModel amod = null;
		
		for (int i=0;i<paradigms.length;i++)
		{
			amod = paradigms[i].buildAtomic(model, new DefaultMetaData());
			if (amod != null)
				list.add(amod);
		}
		
		return (AtomicModel[])list.toArray(new AtomicModel[list.size()]);
	}

	/**
	 * Converts outside data, such as an MQ element, into records. Returns an empty array instead
	 * of null on no records, and all resulting models share the one metaData object.
	 */
	public AtomicModel[] buildNextAtomicModel(Object obj,AtomicMetaDataModel metaData) {
		RecordsMaskTableModel model = lbm.getResultFromData(obj);
		
		if (model == null || model.getRowCount() == 0)
			return new AtomicModel[0];

		ArrayList list = new ArrayList();
		AtomicModel amod = null;
		
		for (int i=0;i<paradigms.length;i++)
		{
			amod = paradigms[i].buildAtomic(model,metaData);
			if (amod != null)
				list.add(amod);
		}
		
		return (AtomicModel[])list.toArray(new AtomicModel[list.size()]);
	}

	//prepares the lbm and binds it and the filters to the paradigms
	private void initInfo() 
	{
		lbm.setUsingProxy(false);
		// Called with a count of 0 before any reads are made.
		lbm.getFirstEntries(0);
		
		String filterId = null;
		FilterCollection filter = null;
		
		for (int i=0;i<paradigms.length;i++)
		{
			filterId = paradigms[i].getFilterCollectionId();
			// A null id, or a collection the manager does not return, leaves the paradigm with a
			// null filter, and then isAccept accepts every record.
			if (filterId != null)
				filter = lbm.getFilterManager().getFilterCollectionById(filterId);
			else
				filter = null;
			paradigms[i].setFilterCollection(filter);
			paradigms[i].setLbm(lbm);
		}
	}


	public void init() {
	}

	public void interrupt() {
	}

	public void commit() {
	}

}
