/*
 * Holds two optional filter collections: one tested against file data and one against path data,
 * told apart by the collection ids "file" and "path". setConfiguration builds each collection from
 * the FilterCollection elements using the default indexing and a fresh FilterManager, and
 * getConfiguration writes them back as child elements. The record-level isRecordAccepted accepts
 * everything. isFileAccepted and isPathAccepted wrap raw data in a Record and test it against the
 * matching collection, which accepts when absent. Equality adds a comparison of both collections
 * to the base checks.
 */
package zalmerio.eye.data.filters;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.SimpleFilterIndexing;
import zalmerio.eye.util.XMLUtil;

/**
 * 
 * This filter allows filtering by file names and paths.
 * 
 */
public class FileSourceFilter extends AbstractFilter {

	private static final long serialVersionUID = -3268593289062838851L;

	/**
	 * Collection for file names; null means no file restriction.
	 */
	protected FilterCollection fileCol;

	protected FilterCollection pathCol;

	public final static String FILE_FILTER_NAME = "FileSourceFilter";
	public final static String FILE_ID_ATT = "file";
	public final static String PATH_ID_ATT = "path";

	public String[] forMaskType() {
		return new String[] { "string" };
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.filters.Filter#getConfiguration(org.w3c.dom.Document)
	 */
	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(FILTER_TAG);
		e.setAttribute(CLASS_ATT, FILE_FILTER_NAME);
		if (fileCol != null) {
			Element colElem = fileCol.getConfiguration(doc);
			if (colElem != null) {
				e.appendChild(colElem);
			}
		}
		if (pathCol != null) {
			Element colElem = pathCol.getConfiguration(doc);
			if (colElem != null) {
				e.appendChild(colElem);
			}
		}
		return e;
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.filters.Filter#getName
	 */
	public String getName() {
		return FILE_FILTER_NAME;
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.filters.Filter#setConfiguration
	 */
	public void setConfiguration(Element elem, Indexing indexing,
			FilterManager _fman) {
		// Collections not present in the element leave the matching field unchanged.
		List list = XMLUtil.getChildsElementsByTagName(elem,"FilterCollection");
		//the configuration holds only values, so the default indexing is used
		indexing = SimpleFilterIndexing.DEFAULT_INDEXING;
		_fman = new FilterManager();
		for(int i =0;i<list.size();i++){
			Element colElem = (Element)list.get(i);
			FilterCollection col = new FilterCollection();
			col.setConfiguration(colElem, indexing, _fman);
			// Ids are compared ignoring case, so "FILE" also counts. A collection with a null or
			// other id is discarded, and a later one with the same id replaces an earlier one.
			if(col.getId() != null && col.getId().equalsIgnoreCase(FILE_ID_ATT))
				fileCol = col;
			else if(col.getId() != null && col.getId().equalsIgnoreCase(PATH_ID_ATT))
				pathCol = col;
		}
	}

	/**
	 * @see zalmerio.eye.data.RecordFilter#isRecordAccepted(zalmerio.eye.data.Record)
	 */
	public boolean isRecordAccepted(zalmerio.eye.data.Record rec) {
		// Always accepts; the real checks go through isFileAccepted and isPathAccepted.
		return true;
	}

	protected boolean isRecordAccepted(zalmerio.eye.data.Record rec, FilterCollection col) {
		if (col == null)
			return true;//no collection, accept everything
		return col.isRecordAccepted(rec);
	}

	public boolean isFileAccepted(Object[] data) {
		// Null data is rejected even when no file collection is set.
		if(data == null){
			return false;
		}
		return isRecordAccepted(new zalmerio.eye.data.Record(data), fileCol);
	}

	public boolean isPathAccepted(Object[] data) {
		if(data == null){
			return false;
		}
		return isRecordAccepted(new zalmerio.eye.data.Record(data), pathCol);
	}

	/**
	 * @return Returns the fileCol.
	 */
	public FilterCollection getFileCollection() {
		return fileCol;
	}

	/**
	 * @param fileCol The fileCol to set.
	 */
	public void setFileCollection(FilterCollection fileCol) {
		this.fileCol = fileCol;
	}

	/**
	 * @return Returns the pathCol.
	 */
	public FilterCollection getPathCollection() {
		return pathCol;
	}

	/**
	 * @param pathCol
	 *            The pathCol to set.
	 */
	public void setPathCollection(FilterCollection pathCol) {
		this.pathCol = pathCol;
	}

	/* 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof FileSourceFilter)){
			return false;
		}
		if(super.equals(obj)){
			FileSourceFilter fsf = (FileSourceFilter)obj;
			return compareByFileAndPathCol(fsf);
		}
	    return false;
	}
	
	/* 
	 * @see zalmerio.eye.data.filters.AbstractFilter#matchByColumnAttributes(zalmerio.eye.data.RecordMask, zalmerio.eye.data.filters.Filter, zalmerio.eye.data.RecordMask)
	 */
	public boolean matchByColumnAttributes(RecordMask recMask, Filter f, RecordMask fRecMask) {
		if(f == null || !(f instanceof FileSourceFilter)){
			return false;
		}
		if(super.matchByColumnAttributes(recMask, f, fRecMask)){
			FileSourceFilter fsf = (FileSourceFilter)f;
			return compareByFileAndPathCol(fsf);
		}
	    return false;
	}
	
	private boolean compareByFileAndPathCol(FileSourceFilter fsf) {
		boolean result = true;
		// Identical references, including both null, count as equal. If only one side is null, the
		// filters differ.
		if (fileCol != fsf.fileCol) {
			if (fileCol != null && fsf.fileCol != null) {
				result = fileCol.equals(fsf.fileCol);
			} else {
				return false;
			}
		}
		if (!result)
			return false;
		// Checked only after the file collections agree, so a file mismatch returns false without
		// comparing paths.
		if (pathCol != fsf.pathCol) {
			if (pathCol != null && fsf.pathCol != null) {
				return pathCol.equals(fsf.pathCol);
			} else {
				return false;
			}
		}
		return true;
	}
}
