/*
 * Holds the atomic configuration: paradigms kept both as an array and as a map by id, data sources
 * in a map by id, the builder handlers, the database account and a configuration builder used to
 * persist data sources. The synchronized mutators rebuild the paradigm array from the map after
 * each change, and adding, updating or removing a single data source saves through the
 * configuration builder before touching the map, so setConfigurationBuilder must be called before
 * any of them with a non-null argument.
 */
package zalmerio.logic.atomic.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.logic.atomic.admin.AtomicConfigurationBuilder;
import zalmerio.logic.sources.xplg.XplgDataSource;

public class AtomicConfigurationManager {
	protected ZalmeRioAtomicParadigm[] paradigms;
	protected DBAccount dbAccount;
	protected HashMap paradigmsMap = new HashMap();
	protected HashMap dsourcesMap = new HashMap();
	protected AtomicBuilderHandler[]  builderHandlers;
	protected AtomicConfigurationBuilder confBuilder;
	
	public AtomicConfigurationManager() {
		paradigms = new ZalmeRioAtomicParadigm[0];
		builderHandlers = new AtomicBuilderHandler[0];
	}
	
	public AtomicModelParadigm getParadigmById(String id) {
		return (AtomicModelParadigm) paradigmsMap.get(id);
	}	
	
	public void setConfigurationBuilder(AtomicConfigurationBuilder _confBuilder) {
		confBuilder = _confBuilder;
	}
	
	/**
	 * Replaces the map without saving through the configuration builder; a null or empty array
	 * just leaves it empty, and a repeated id keeps the last entry.
	 */
	public synchronized void setDataSources(XplgDataSource[] ds) {
		dsourcesMap.clear();
		if (ds == null || ds.length == 0) {
			return;
		}
		for (int i = 0; i < ds.length; i++) {
			dsourcesMap.put(ds[i].getId(), ds[i]);
		}
	}
	
	public XplgDataSource[] getDataSources() {
		// Returns a new array in the hash map's iteration order, which is not the order in which
		// sources were added.
		return (XplgDataSource[])dsourcesMap.values().toArray(new XplgDataSource[dsourcesMap.size()]) ;
	}
	
	public XplgDataSource getDataSourceById(String id) {
		if (id == null || dsourcesMap == null || dsourcesMap.size() == 0)
			return null;
		return (XplgDataSource) dsourcesMap.get(id);
	}
	
	/**
	 * Returns the live map, so callers that change it bypass the synchronized mutators and
	 * persistence.
	 */
	public HashMap getDataSourcesMap() {
		return dsourcesMap;
	}
	
	

	
	public synchronized void removeDataSource(String id) {
		if (id == null) {
			return;
		}
		confBuilder.deleteDataSource(id);
		dsourcesMap.remove(id);

	}
	
	public synchronized void addDataSource(XplgDataSource ds) {
		if (ds == null) {
			return;
		}
		confBuilder.saveDataSource(ds);
		dsourcesMap.put(ds.getId(), ds);
	}	
	
	public synchronized void updateDataSource(XplgDataSource ds) {
		if (ds == null) {
			return;
		}
		confBuilder.saveDataSource(ds);
		dsourcesMap.put(ds.getId(), ds);		
	}
	
	public synchronized void setPardigm(AtomicModelParadigm  paradigm) {
		paradigmsMap.put(paradigm.getId(), paradigm);
		updateParadigmsFromMap();
	}	
	
	public synchronized void removePardigm(String atomicId) {
		paradigmsMap.remove(atomicId);
		updateParadigmsFromMap();
	}	
	
	 /**
	  * Merges into the map, overwriting entries with the same id, unlike the array overload below,
	  * which clears the map first.
	  */
	 public synchronized void setParadigms(Collection paradigms) {
		 Iterator iter = paradigms.iterator();
		 while (iter.hasNext()) {
			 AtomicModelParadigm paradigm = (AtomicModelParadigm) iter.next();
			 paradigmsMap.put(paradigm.getId(), paradigm);
		 }
		 updateParadigmsFromMap();
	 }
	
	 public synchronized void removeParadigms(Collection paradigms) {
		 Iterator iter = paradigms.iterator();
		 while (iter.hasNext()) {
			 AtomicModelParadigm paradigm = (AtomicModelParadigm) iter.next();
			 paradigmsMap.remove(paradigm.getId());
		 }
		 updateParadigmsFromMap();
	 }	 
	
	 protected void updateParadigmsFromMap() {
		 // The array must be ZalmeRioAtomicParadigm, so every AtomicModelParadigm stored in the map
		 // must be one, or toArray throws ArrayStoreException.
		 paradigms = (ZalmeRioAtomicParadigm[])paradigmsMap.values().toArray(new ZalmeRioAtomicParadigm[paradigmsMap.values().size()])  ;
	 }
	 
	public ZalmeRioAtomicParadigm[] getParadigms() {
		return paradigms == null? new ZalmeRioAtomicParadigm[0] :  paradigms;
	}

	/**
	 * The given array is kept as is, so with duplicate ids the array can hold more entries than
	 * the map; a null array throws.
	 */
	public synchronized void setParadigms(ZalmeRioAtomicParadigm[] paradigms) {
		this.paradigms = paradigms;
		paradigmsMap.clear();
		for (int i = 0; i < paradigms.length; i++)  {
			paradigmsMap.put(paradigms[i].getId(), paradigms[i]);
		}
	}

	public DBAccount getDbAccount() {
		return dbAccount;
	}

	public void setDbAccount(DBAccount dbAccount) {
		this.dbAccount = dbAccount;
	}

	public AtomicBuilderHandler[] getBuilderHandlers() {
		return builderHandlers;
	}

	public void setBuilderHandlers(AtomicBuilderHandler[] builderHandlers) {
		this.builderHandlers = builderHandlers;
	}
	
	/**
	 * A null data source gives null without consulting the configuration builder.
	 */
	public Object getDataSourceDescriptor(Document doc, XplgDataSource ds) {
		if (ds == null)
			return null;
		return confBuilder.getDataSourceDescriptor(doc , ds);
	}
}
