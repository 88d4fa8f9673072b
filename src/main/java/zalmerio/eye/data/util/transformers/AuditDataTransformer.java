/*
 * Fills a block of numOfColumns consecutive cells, starting at colIndex, in each row. If the query
 * already holds values for those cells, they are copied in, and chosen string columns are
 * interned. Otherwise the row is sent to the event enrichment engine in audit mode, each returned
 * output is written at the offset mapped for its type, and the nested child transformers then run
 * over the row in order. The request and data model are built lazily once and reused across rows.
 * If validation fails or anything throws, the block is filled with empty strings, and errors are
 * logged at most once per ten minutes.
 */
package zalmerio.eye.data.util.transformers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.admin.builders.virtual.AuditDataRequest;
import zalmerio.eye.data.enrichment.EnrichmentActionTypes;
import zalmerio.eye.data.enrichment.EventEnrichmentEngine;
import zalmerio.eye.data.enrichment.EventEnrichmentRequest;
import zalmerio.eye.data.enrichment.EventEnrichmentResponse;
import zalmerio.eye.data.enrichment.EventEnrichmentResponseDataObject;
import zalmerio.eye.data.enrichment.FTypeEventEnrichmentModel;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.AuditPropertiesDataObject;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class AuditDataTransformer extends DataPatternTransformer implements StoreDataTransformer {

	public static final String COL_INDEX_ATT = "colIndex";
	public static final String AUDIT_EXPRESSION_ATT = "auditExpression";
	public static final String FORWARD_ONLY_ATT = "forwardOnly";
	public static final String FTYPE_MAPPING_ATT = "fTypeMapping";
	public static final String LOG_TYPES_ATT = "logTypes";
	public static final String NUM_OF_COL_ATT = "numOfColumns";
	/**
	 * Type-name to integer map. getfTypeMapping prefers it over fTypeStr whenever it is non-empty.
	 */
	protected HashMap<String, Integer> fTypeMapping = null;
	/**
	 * Text form of the type map, such as "{user=0, host=2}", parsed on each getfTypeMapping call
	 * when fTypeMapping is null or empty.
	 */
	protected String fTypeStr = "";
	/**
	 * Comma-separated log types, split and lower-cased by getLogTypes before going into the
	 * enrichment request.
	 */
	protected String logTypes = null;

	public void setLogTypes(String logTypes) {
		this.logTypes = logTypes;
	}

	private FTypeEventEnrichmentModel dataModel = null;

	protected Logger log = Logger.getLogger(getClass());

	protected int colIndex = -1;
	/**
	 * Default comes from the "log.expression.defaultForwardOnly" property and is overridden only
	 * by a non-empty forwardOnly attribute.
	 */
	protected boolean forwardOnly = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("log.expression.defaultForwardOnly", true);
	protected String forwardOnlyStr = "";
	protected int numOfColumns;
	EventEnrichmentRequest request = null;

	private boolean doEnrichment = true;
	private boolean searchForFtype = true;
	/**
	 * Cleared only when validation passes, so a failed validation is repeated on every later row
	 * that reaches the enrichment path.
	 */
	private boolean isFirstRun = true;
	/**
	 * Time in milliseconds of the last logged error, used to throttle error logging.
	 */
	long lastLogOutput = 0;
	/**
	 * Offset inside the column block for each type, taken from the engine's property list after a
	 * successful validation.
	 */
	private HashMap<String, Integer> fTypeToLocation = new HashMap<String, Integer>();
	private List<DataPatternTransformer> transformers = null;
	EventEnrichmentEngine engine = null;

	/**
	 * Pattern id and real-index map seen on an earlier query, handed on to later queries of the
	 * same pattern that arrive without a map.
	 */
	protected String patternId = null;
	protected HashMap realIndexMap = null;
	/**
	 * Per-offset flags saying which string columns to intern; looked up once from the first query
	 * that carries stored values and reused afterwards.
	 */
	protected boolean[] indexesToIntern;

	public AuditDataTransformer() {

	}

	/**
	 * colIndex keeps its -1 default until setColIndex or setConfiguration sets it.
	 */
	public AuditDataTransformer(AuditDataRequest request, int numOfColumns) {
		this.logTypes = request.getLogTypes();
		this.fTypeMapping = request.getMap();
		this.numOfColumns = numOfColumns;
	}

	public void setConfiguration(Element elem) {
		setConfiguration(elem, new LbmRequest());
	}

	@Override
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem);
		setColIndex(XMLUtil.getAttribute(elem, COL_INDEX_ATT, -1));
		forwardOnlyStr = XMLUtil.getAttribute(elem, FORWARD_ONLY_ATT, (String) null);
		if (forwardOnlyStr != null && forwardOnlyStr.length() > 0) {
			// Case-sensitive: any non-empty value other than "true" turns forwardOnly off.
			forwardOnly = forwardOnlyStr.equals("true");
		}
		setfTypeStr(XMLUtil.getAttribute(elem, FTYPE_MAPPING_ATT, ""));
		setLogTypes(XMLUtil.getAttribute(elem, LOG_TYPES_ATT, logTypes));
		// Defaults to one column; a non-numeric attribute makes Integer.valueOf throw out of this
		// method.
		setNumOfColumns(Integer.valueOf(XMLUtil.getAttribute(elem, NUM_OF_COL_ATT, "1")));

		// Each child element is instantiated through Configurator and configured with the same
		// LbmRequest; the children run in this order after enrichment.
		ArrayList<DataPatternTransformer> transList = new ArrayList<>();
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "DataPatternTransformer");
		for (int i = 0; i < list.size(); i++) {
			Element e = list.get(i);
			DataPatternTransformer tran = (DataPatternTransformer) Configurator.createInstance(e);
			tran.setConfiguration(e, lbmRequest);
			transList.add(tran);
		}
		this.setTransformers(transList);
	}

	/**
	 * Strips the first and last characters (the braces that HashMap.toString writes) and splits on
	 * "," and "=". For example, "{user=0, host=2}" gives user→0 and host→2. Any entry without "="
	 * or with a non-integer value is caught, logged, and yields null. Each call builds a new map.
	 */
	private HashMap<String, Integer> setfTypeMappingFromString(String mapStr) {
		try {
			if (mapStr == null || mapStr.equals("")) {
				return null;
			}
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			mapStr = mapStr.substring(1, mapStr.length() - 1);// removes {} at
																// ends strings
			String[] arr = mapStr.split(",");
			for (int i = 0; i < arr.length; i++) {
				String[] subArr = arr[i].split("=");
				map.put(subArr[0].trim(), Integer.valueOf(subArr[1].trim()));
			}

			return map;
		} catch (Exception e) {
			log.error("unable to create Ftype map from string element", e);
		}
		return null;
	}

	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		e.setAttribute(COL_INDEX_ATT, String.valueOf(getColIndex()));
		if (forwardOnlyStr != null) {
			e.setAttribute(FORWARD_ONLY_ATT, forwardOnlyStr);
		}
		// Writing the map's toString keeps the attribute in the format setfTypeMappingFromString
		// parses.
		if (fTypeMapping != null && fTypeMapping.size() > 0) {
			e.setAttribute(FTYPE_MAPPING_ATT, fTypeMapping.toString());
		} else {
			e.setAttribute(FTYPE_MAPPING_ATT, fTypeStr);
		}
		if (logTypes != null) {
			e.setAttribute(LOG_TYPES_ATT, logTypes);
		}
		e.setAttribute(NUM_OF_COL_ATT, String.valueOf(getNumOfColumns()));

		for (DataPatternTransformer transformer : transformers) {
			e.appendChild(transformer.getConfiguration(doc));
		}

		return e;
	}

	/**
	 * Passes no query, so the stored-value path is skipped and the row always goes through
	 * validation or enrichment.
	 */
	public Object[] transformDataPattern(Object[] data) {
		return transformDataPattern(data, null, null);
	}

	public void checkEnrichmentValidation() {
		initRequestAndDataModel();
		doEnrichment = EventEnrichmentEngine.getInstance().validateRequest(request, getfTypeMapping());
		if (doEnrichment) {
			isFirstRun = false;
			populateFtypeToLocation();
		}
	}

	/**
	 * Skips entries with a negative place or a null type, so those types have no location.
	 */
	private void populateFtypeToLocation() {
		List<AuditPropertiesDataObject> list = EventEnrichmentEngine.getListFromProperties();
		for (AuditPropertiesDataObject obj : list) {
			if (obj.getPlace() > -1 && obj.getFtype() != null) {
				fTypeToLocation.put(obj.getFtype(), obj.getPlace());
			}
		}
	}

	public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header, DataPatternTransformerQuery query) {
		try {
			boolean updateRealIndex = true;
			// The pattern ids are compared with ==, so the cached map is handed over only when
			// both ids are the same object; updateRealIndex then stops the same map being stored
			// back.
			if (query != null && realIndexMap != null && query.getRealIndexMap() == null && patternId == query.getPatternId()) {
				query.setRealIndexMap(realIndexMap);
				updateRealIndex = false;
			}
			// A null query gives no stored value, which sends the row to the enrichment path.
			Object result = query == null ? null : query.getDataTransformerValue(colIndex);
			if (query != null && query.getRealIndexMap() != null && updateRealIndex) {
				realIndexMap = query.getRealIndexMap();
				patternId = query.getPatternId();
			}

			if (result != null) {
				// Uses the source of the first query seen; later rows reuse these flags whatever
				// their source.
				if (indexesToIntern == null) {
					indexesToIntern = AuditColumnsToOptimizeCache.getInstance().getIndexesForLbm(query.getSource(),
							numOfColumns, colIndex);
				}
				for (int i = 0; i < numOfColumns; i++) {
					// Offset 0 reuses the value already fetched; the other offsets are read from
					// the query one by one.
					data[colIndex + i] = i == 0 ? result : query.getDataTransformerValue(colIndex + i);
					if (data[colIndex + i] instanceof String) {
						// Only the columns selected for this source are
						// interned in the global string table
						String str = (String) data[colIndex + i];
						// Empty strings are replaced by the literal "", which Java interns, so all
						// empty cells share one instance.
						if (str.length() == 0) {
							data[colIndex + i] = "";
						} else if (indexesToIntern != null && indexesToIntern.length > i && indexesToIntern[i]) {
							data[colIndex + i] = str.intern();
						}
					}
				}
				return data;
			} else if (isFirstRun) {
				checkEnrichmentValidation();
			}

			// Needed because validation may already have run on an earlier row; the lazy init
			// makes this call cheap after the first time.
			initRequestAndDataModel();
			if (!doEnrichment) {
				returnEmptyData(data);
			} else {
				// Attaches the current row to the model the shared request points at; the finally
				// block detaches it again.
				dataModel.setData(data);

				EventEnrichmentResponse response = EventEnrichmentEngine.getInstance().enrichData(request);

				List<EventEnrichmentResponseDataObject> list = null;
				if (response != null) {
					list = response.getAllResponseData();
				}

				if (list != null && list.size() > 0) {
					for (EventEnrichmentResponseDataObject resp : list) {
						// A returned type with no entry in fTypeToLocation makes intValue throw,
						// and the catch then blanks the whole block.
						int place = fTypeToLocation.get(resp.getFtype()).intValue();
						if (place > -1) {
							data[colIndex + place] = resp.getOutput();
						}
					}
				}

				// Each child receives the array returned by the previous one, so a child may
				// replace the row.
				for (DataPatternTransformer transformer : transformers) {
					data = transformer.transformDataPattern(data, header, query);
				}

			}

		} catch (Throwable t) {
			// 10 * 60000 ms is 600000 ms, so at most one error is logged every ten minutes; the
			// row is blanked every time.
			if (lastLogOutput < System.currentTimeMillis() - 10 * 60000L) {
				log.error("unable to process enrichment", t);
				lastLogOutput = System.currentTimeMillis();
			}
			returnEmptyData(data);
		} finally {
			if (dataModel != null) {
				dataModel.reset();
			}
		}

		return data;
	}

	/**
	 * Built once, so later changes to the type mapping or log types do not reach an existing
	 * request.
	 */
	private void initRequestAndDataModel() {
		if (dataModel == null) {
			dataModel = new FTypeEventEnrichmentModel();
			dataModel.setfTypeMap(getfTypeMapping());
		}
		if (request == null) {
			request = new EventEnrichmentRequest();
			request.setAction(EnrichmentActionTypes.audit);
			request.setLogTypes(getLogTypes());
			request.setDataModel(dataModel);
		}
	}

	/**
	 * Writes stop at the array end. For example, colIndex 5, numOfColumns 3 and length 7 blank
	 * cells 5 and 6 only.
	 */
	private void returnEmptyData(Object[] data) {
		int i = colIndex;
		for (int j = 0; j < numOfColumns; j++) {
			if (i < data.length) {
				data[i] = "";// put empty string only if the array can contain
								// this
				i++;
			}
		}
	}

	/**
	 * Types are not trimmed. For example, "Security, App" gives "security" and " app" with its
	 * leading space kept.
	 */
	private ArrayList<String> getLogTypes() {
		ArrayList<String> result = new ArrayList<String>();
		if (logTypes == null || logTypes.isEmpty()) {
			return result;
		} else {
			String[] types = logTypes.split(",");
			for (String type : types) {
				result.add(type.toLowerCase());
			}
			return result;
		}

	}

	public int getExtraColumns() {
		return numOfColumns;
	}

	public int getColIndex() {
		return colIndex;
	}

	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}

	public void reset() {
	}

	public boolean isForwardOnly() {
		return forwardOnly;
	}

	public void setForwardOnly(boolean forwardOnly) {
		this.forwardOnly = forwardOnly;
		forwardOnlyStr = String.valueOf(forwardOnly);
	}

	public HashMap<String, Integer> getfTypeMapping() {
		if (fTypeMapping != null && fTypeMapping.size() > 0) {
			return fTypeMapping;
		} else if (fTypeStr != null && fTypeStr.length() > 0) {
			return setfTypeMappingFromString(fTypeStr);
		} else {
			return null;
		}
	}

	public void setfTypeMapping(HashMap<String, Integer> fTypeMapping) {
		this.fTypeMapping = fTypeMapping;
	}

	public String getfTypeStr() {
		return fTypeStr;
	}

	public void setfTypeStr(String fTypeStr) {
		this.fTypeStr = fTypeStr;
	}

	public int getNumOfColumns() {
		return numOfColumns;
	}

	public void setNumOfColumns(int numOfColumns) {
		this.numOfColumns = numOfColumns;
	}

	/**
	 * For example, colIndex 4 and numOfColumns 3 give [4, 5, 6].
	 */
	public int[] getStoreColumnsIndexes() {
		int[] indexes = new int[numOfColumns];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = colIndex + i;
		}

		return indexes;
	}

	public List<DataPatternTransformer> getTransformers() {
		return transformers;
	}

	public void setTransformers(List<DataPatternTransformer> transformers) {
		this.transformers = transformers;
	}
}
