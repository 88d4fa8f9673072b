/*
 * Base for every transformer. It holds the input, which is a LogBrowsingManager, a
 * SearchResultDataModel or a GridTableModel. It also holds output options such as target file,
 * header, event cap and pagination, plus a JobStatus for progress and a list of
 * TransformationListener callbacks. Subclasses supply the XML configuration round trip and the
 * transformation itself, and transformDataFile simply delegates to transformAllDataFile. Protected
 * helpers compare data references against maxDataRef through dataRefComparator to decide whether a
 * record lies past that reference.
 */
package zalmerio.eye.data.transform;

import java.io.File;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.linear.LinearRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.site.ui.grid.GridTableModel;

public abstract class Transformer {

	/**
	 * Created in the constructor; addTransformationListener re-creates it if it has been set to
	 * null.
	 */
	protected Vector listeners = null;
	protected LogBrowsingManager lbm = null;
	 
	protected SearchResultDataModel searchResultDataModel =null;
	protected GridTableModel gridTableModel = null;
	protected Integer type = null;
	protected JobStatus status = null;
	
	protected long maxEventsToTransform = 0l;
	
	protected boolean addSourceAttributes = false;

	protected final String SOURCE_ATTRIBUTES_PLACEHOLDER="[SOURCE_ATTRIBUTES]";

	protected File transformTargetFile = null;
	
	protected boolean writeHeader = true;
	
	protected HashMap  sourcesToNames = null;
	
	protected DataReference maxDataRef = null;
	
	/**
	 * Not assigned anywhere in this class. While it is null, both comparison helpers return false.
	 */
	protected Comparator dataRefComparator = null;

	protected boolean paginate = false;
	protected long  maxEventsPerPage = -1;

	
	public Transformer() {
		listeners = new Vector();
		status = new JobStatus();
	}

	public void setLogBrowsingManager(LogBrowsingManager _lbm) {
		lbm = _lbm;
	}
	public LogBrowsingManager  getLogBrowsingManager() {
		return lbm;
	}

	public SearchResultDataModel getSearchResultDataModel() {
		return searchResultDataModel;
	}

	/**
	 * An over-time model is replaced by its table conversion, so getSearchResultDataModel returns
	 * the converted model rather than the argument.
	 */
	public void setSearchResultDataModel(SearchResultDataModel searchResultDataModel) {
		
		this.searchResultDataModel = searchResultDataModel;
		if (this.searchResultDataModel instanceof SearchResultOverTimeDataModel) {
			this.searchResultDataModel = ((SearchResultOverTimeDataModel)this.searchResultDataModel).convertOverTimeToTableDataModel();
		}
	}

	public GridTableModel getGridTableModel() {
		return gridTableModel;
	}

	public void setGridTableModel(GridTableModel gridTableModel) {
		this.gridTableModel = gridTableModel;
	}

	public void setType(Integer _type) {
		type = _type;
	}

	public Integer getType() {
		return type;
	}
	
	public void addTransformationListener(TransformationListener tl) {
		// A null listener is dropped here rather than causing a NullPointerException later in
		// fireTransoformationStatus.
		if (tl == null)return;
		if (listeners == null) {
			listeners = new Vector();
		}
		listeners.add(tl);
	}

	public void fireTransoformationStatus(TransformationEvent evt) {
		if (evt == null)return;
		
		if (listeners == null) return;
	 
		// Listeners are notified synchronously on the caller's thread, in the order they were
		// added. An exception thrown by one listener stops delivery to the rest.
		Enumeration enumeration = listeners.elements();
		TransformationListener list = null;
		while (enumeration.hasMoreElements()) {
			list = (TransformationListener) enumeration.nextElement();
			list.transofrmationStatusChanged(evt);
		}

	}

	
	/*
	 * Set Xml configuration for even transformation
	 */
	public abstract void setConfiguration(Element ele);
	
	public abstract Element getConfiguration(Document doc);

	/*
	 * Transform all data file log (No filters);
	 */
	public void transformDataFile() {
		transformAllDataFile();
	}

	public abstract void transformAllDataFile();
	
	public abstract List transformCurrentData();
	
	public abstract File[] getTransformedDataAsFiles();
	

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}
	
	/**
	 * Returns null when no JobStatus is held, for example after setStatus(null).
	 */
	public String getCurrentStatus() {
		if (status != null) {
			return status.getCurrentStatus();
		} else {return null;}
	}

	public long getMaxEventsToTransform() {
		return maxEventsToTransform;
	}

	public void setMaxEventsToTransform(long maxEventsToTransform) {
		this.maxEventsToTransform = maxEventsToTransform;
	}

	public boolean isAddSourceAttributes() {
		return addSourceAttributes;
	}

	public void setAddSourceAttributes(boolean addSourceAttributes) {
		this.addSourceAttributes = addSourceAttributes;
	}

	/**
	 * Returns an empty string unless source attributes are enabled and a log manager is set. In
	 * that case the result is one attribute built from the manager's name, for example
	 * logName="x".
	 */
	protected String getSourceAttributesStr() {
		StringBuffer sourceAttributesStr = new StringBuffer();
	
		if (isAddSourceAttributes()) {
			if (lbm != null) {
				sourceAttributesStr.append("logName=\"");
				sourceAttributesStr.append(lbm.getName());
				sourceAttributesStr.append("\"");
			} else if (searchResultDataModel != null) {
								
					//then have sources we to add too 
				} 
			}
		
		return sourceAttributesStr.toString();
	}

	public File getTransformTargetFile() {
		return transformTargetFile;
	}

	public void setTransformTargetFile(File transformTargetFile) {
		this.transformTargetFile = transformTargetFile;
	}

	public boolean isWriteHeader() {
		return writeHeader;
	}

	public void setWriteHeader(boolean writeHeader) {
		this.writeHeader = writeHeader;
	}
	
	public DataReference getMaxDataRef() {
		return maxDataRef;
	}

	public void setMaxDataRef(DataReference maxDataRef) {
		this.maxDataRef = maxDataRef;
	}
	
	/**
	 * Uses maxDataRef as the reference.
	 */
	protected boolean isRecordBiggerThanRef(zalmerio.eye.data.Record rec) {
		return isRecordBiggerThanRef(rec,this.maxDataRef);
	}
	
	/**
	 * True only when the record's data reference sorts strictly after ref. The record is cast to
	 * LinearRecord, so any other Record type throws ClassCastException. With a null comparator or
	 * a null record the result is false, so nothing counts as past the limit.
	 */
	protected boolean isRecordBiggerThanRef(zalmerio.eye.data.Record rec ,DataReference ref) {
		if (dataRefComparator == null || rec == null) {return false;}
		LinearRecord linRec = (LinearRecord)rec;
		return dataRefComparator.compare(ref,linRec.getDataReference()) <0;
	}
	
	protected boolean isRefBiggerThanRef(DataReference ref) {
		return isRefBiggerThanRef(ref, this.maxDataRef);
	}
	
	/**
	 * Unlike the record check, equality counts here: when ref equals other, compare returns 0 and
	 * the method returns true.
	 */
	protected boolean isRefBiggerThanRef(DataReference ref,DataReference other) {
		if (dataRefComparator == null) {return false;}
		return dataRefComparator.compare(other,ref) <=0;
	}

	public boolean isPaginate() {
		return paginate;
	}

	public void setPaginate(boolean paginate) {
		this.paginate = paginate;
	}
	
	/**
	 * Starts at -1 and is only read and written through these accessors here, alongside the
	 * paginate flag.
	 */
	public long getMaxEventsPerPage() {
		return maxEventsPerPage;
	}

	public void setMaxEventsPerPage(long maxEventsPerPage) {
		this.maxEventsPerPage = maxEventsPerPage;
	}
	
	
}
