/*
 * Turns rows read from a TransactionDataSource into LogRecord objects, and holds the XML settings
 * that tie routine paradigms to column ranges. setConfiguration reads the transaction paradigm id,
 * the RoutineParadigm ranges and the colMapping list. It then creates the data source by its class
 * key and gives it the used-column lists that getUsedRoutineParadigms derives from those ranges;
 * getConfiguration writes the same settings back. buildNextRecord and buildPrevRecord each pull
 * one result from the data source and wrap it with createRecord. The column mapping and the
 * routine ranges are shared state, and setColsMapping pushes a recomputed column list to the data
 * source at once.
 */
package zalmerio.logic.ui.log.data.transactions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.logic.FromTo;
import zalmerio.eye.util.XMLUtil;

public class TransactionRecordBuilder extends LinearRecordBuilder {

	
	public static final String ZALMERIO_PATTERN_ATT = "zalmerioPattern";
	public static final String HELPER_ATT = "helper";
	public static final String TRANSACTION_PARADIGM_ID_ATT = "transParadigmId";
	public static final String COL_MAPPING_ATT = "colMapping";
	public static final String ROUTINE_PARADGIM_TAG = "RoutineParadigm";
	public static final String ID_ATT = "id";
	public static final String FROM_ATT = "from";
	public static final String TO_ATT = "to";

	protected TransactionDataSource ds;
	protected String zalmerioPattern;
	protected String transactionDataSourceHelperClass;
	protected String transactionParadigmId;

	/**
	 * One entry per configured column, parsed from the comma list in colMapping; -1 marks a column
	 * that is not used in the log. getUsedRoutineParadigms indexes this array with every value of
	 * each routine's range, so every range must fit inside it.
	 */
	private int[] colsMapping;

	/**
	 * Routine paradigm id to the inclusive FromTo range of column indexes it covers; a repeated id
	 * keeps only the last range read.
	 */
	private HashMap routinesToMaskColumns = new HashMap();


	public static int PARADIGM_ID_COLUMN_INDEX = 0;

	public TransactionRecordBuilder() {
		routinesToMaskColumns = new HashMap();

	}
	
	@Override
	public void setConfiguration(Element elem) {
		// Supplies a fresh LbmRequest so callers without one still reach the full configuration
		// path.
		setConfiguration(elem, new LbmRequest());
	}

	public void setConfiguration(Element elem,LbmRequest lbmRequest) {
		super.setConfiguration(elem);
		setTransactionParadigmId(elem.getAttribute(TRANSACTION_PARADIGM_ID_ATT));
		NodeList list = elem.getElementsByTagName(ROUTINE_PARADGIM_TAG);
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			String id = e.getAttribute(ID_ATT);
			// Both attributes must be integers; a missing or non-numeric value makes parseInt
			// throw NumberFormatException and stops configuration partway.
			int from = Integer.parseInt(e.getAttribute(FROM_ATT));
			int to = Integer.parseInt(e.getAttribute(TO_ATT));
			FromTo fromTo = new FromTo(from, to);
			routinesToMaskColumns.put(id, fromTo);
		}

		Element dataElem = XMLUtil.getFirstElementByTagName(elem, "DataSource");
		
		
		// The mapping is parsed before the data source is created because getUsedRoutineParadigms,
		// called below, reads it. An absent or empty attribute leaves the earlier mapping as it
		// was. Example: "3,-1,5" becomes {3, -1, 5}.
		String cols = elem.getAttribute(COL_MAPPING_ATT);
		if (cols != null && cols.length() > 0) {
			String[] colsStr = cols.split(",");
			colsMapping = new int[colsStr.length];
			for (int i = 0; i < colsStr.length; i++) {
				colsMapping[i] = Integer.parseInt(colsStr[i]);
			}
		}
		if (dataElem != null) {
			// The class is looked up under the DATA_SOURCE key by the element's classKey; if
			// nothing is created, the previous data source stays and only an error is logged.
			TransactionDataSource tds = (TransactionDataSource) Configuration.getInstance().getClassResourceManager().createObjectByKey(
					"DATA_SOURCE", dataElem.getAttribute("classKey"));
			if (tds != null) {
				tds.setConfiguration(dataElem,lbmRequest);
				tds.setUsedRoutineParadigms(getUsedRoutineParadigms());
				// getAttribute gives an empty string for an absent attribute, so an empty id is
				// not passed on.
				if (transactionParadigmId != null && !transactionParadigmId.equals(""))
					tds.setTransParadigmId(transactionParadigmId);
				setDataSource(tds);
			} else
				log.error("Can't find log data source for element " + dataElem);
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(TRANSACTION_PARADIGM_ID_ATT, getTransactionParadigmId());
		if (colsMapping != null) {
			// Rebuilds the comma list that setConfiguration parses, e.g. {3, -1, 5} gives
			// "3,-1,5", so a saved element loads back to the same mapping.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < colsMapping.length; i++)
				sb.append((sb.length() > 0 ? "," : "") + String.valueOf(colsMapping[i]));
			elem.setAttribute(COL_MAPPING_ATT, sb.toString());
		}
		if (ds != null) {
			Element dsElem = ds.getConfiguration(doc);
			if (dsElem != null) {
				elem.appendChild(dsElem);
			}
		}

		// Each range becomes a RoutineParadigm child with id, from and to. HashMap iteration order
		// is unspecified, so the order of these children can vary.
		Iterator it = routinesToMaskColumns.keySet().iterator();
		while (it.hasNext()) {
			String id = (String) it.next();
			FromTo fromTo = (FromTo) routinesToMaskColumns.get(id);
			if (fromTo != null) {
				Element e = doc.createElement(ROUTINE_PARADGIM_TAG);
				e.setAttribute(ID_ATT, id);
				e.setAttribute(FROM_ATT, String.valueOf(fromTo.getFrom()));
				e.setAttribute(TO_ATT, String.valueOf(fromTo.getTo()));
				elem.appendChild(e);
			}
		}

		return elem;
	}

	/**
	 * set the datasource.
	 * 
	 * @param ds -
	 *            TransactionDataSource instance.
	 */
	public void setDataSource(TransactionDataSource ds) {
		this.ds = ds;
	}

	/**
	 * return the data source.
	 * 
	 */
	public LinearDataSource getLinearDataSource() {
		return ds;
	}

	/**
	 * Creates a log record from a data source result.
	 */
	protected LogRecord createRecord(LogDataSourceResult result) {
		// The result value must be an Object[] row. Its position, percent and source id are copied
		// so the record can be traced back to where it was read.
		Object[] data = (Object[]) result.getValue();
		LogRecord rec = new LogRecord(data);
		rec.setDataReference(result.getDataReference());
		rec.setLineNumber(result.getLineNumber());
		rec.setPercent(result.getPercent());
		rec.setSourceID(result.getID());
		return rec;
	}

	/**
	 * build and return the next record.
	 */
	public Record buildNextRecord() {
		// Any exception from the data source is logged and returned as null, the same value that
		// marks the end of the data.
		try {
			LogDataSourceResult result = ds.nextLogResult();
			if (result == null) {
				return null;
			}
			return createRecord(result);
		} catch (Exception e) {
			log.error("Error on build Next record", e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * build and return the prev record.
	 */
	public Record buildPrevRecord() {
		// Mirrors buildNextRecord but reads backwards; null means no earlier result or a failed
		// read.
		try {
			LogDataSourceResult result = ds.prevLogResult();
			if (result == null) {
				return null;
			}
			return createRecord(result);
		} catch (Exception e) {
			log.error("Error on build Next record", e);
			e.printStackTrace();
			return null;
		}
	}


	

	/**
	 * find the used columns for each routine paradigm.
	 */
	public HashMap getUsedRoutineParadigms() {
		// For each routine, collects the indexes in its inclusive range whose mapping is not -1,
		// and leaves out routines with no such index. Example: mapping {3, -1, 5} with range 0..2
		// gives [0, 2], while range 1..1 gives nothing.
		HashMap result = new HashMap();
		if (routinesToMaskColumns == null)
			return result;

		Iterator it = routinesToMaskColumns.keySet().iterator();
		while (it.hasNext()) {
			String id = (String) it.next();
			FromTo fromTo = (FromTo) routinesToMaskColumns.get(id);
			if (fromTo != null) {
				int from = fromTo.getFrom();
				int to = fromTo.getTo();
				// get the columns used into the log
				List l = new LinkedList();
				for (int i = from; i <= to; i++) {
					if (colsMapping[i] != -1)
						l.add(new Integer(i));
				}
				if (!l.isEmpty()) {
					result.put(id, l);
				}
			}
		}

		return result;
	}

	public TransactionDataSource getDs() {
		return ds;
	}

	/**
	 * @return Returns the zalmerioPattern.
	 */
	public String getZalmerioPattern() {
		return zalmerioPattern;
	}

	/**
	 * @param zalmerioPattern
	 *            The zalmerioPattern to set.
	 */
	public void setZalmerioPattern(String zalmerioPattern) {
		this.zalmerioPattern = zalmerioPattern;
	}

	public Record buildRecordFromStringData(String strData) {
		// Records come only from the data source, so this always throws.
		throw new UnsupportedOperationException();
		 
	}

	/**
	 * @return Returns the transactionParadigmId.
	 */
	public String getTransactionParadigmId() {
		return transactionParadigmId;
	}

	/**
	 * @param transactionParadigmId
	 *            The transactionParadigmId to set.
	 */
	public void setTransactionParadigmId(String transactionParadigmId) {
		this.transactionParadigmId = transactionParadigmId;
	}

	/**
	 * map: key=routine paradigm id value=FromTo (range of column indexes)
	 */
	public HashMap getRoutinesToMaskColumns() {
		// Returns the live map, so edits made through it change later getUsedRoutineParadigms and
		// getConfiguration results.
		return routinesToMaskColumns;
	}

	public void setRoutinesToMaskColumns(HashMap routinesToMaskColumns) {
		this.routinesToMaskColumns = routinesToMaskColumns;
	}

	/**
	 * @return Returns the colsMapping.
	 */
	public int[] getColsMapping() {
		return colsMapping;
	}

	/**
	 * @param indexToPlace
	 *            The colsMapping to set.
	 */
	public void setColsMapping(int[] indexToPlace) {
		// The data source must already be set, since the new mapping is pushed to it right away.
		this.colsMapping = indexToPlace;
		// need to regenerate the new map.
		ds.setUsedRoutineParadigms(getUsedRoutineParadigms());
	}

}
