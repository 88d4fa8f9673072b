/*
 * Supplies process-wide tables for text transformations: transaction column names and
 * complex-column display names and metadata, both read from configuration with a built-in default,
 * and a lookup from output type keywords to TransformationFactory type codes. Each getter builds
 * its static field on first call and returns the same instance after that. Complex names and
 * metadata come from one parse in initComplexColumns, so the two getters share it and their
 * entries stay index-aligned.
 */
package zalmerio.eye.data.transform.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class TransformerUtils {
	
	public static final String FILE = "plain";
	public static final String XML = "xml";
	public static final String CSV = "csv";
	public static final String PDF = "pdf";
	public static final String TAB = "tab";
	public static final String SQL = "sql";
	public static final String CUSTOM = "custom";
	public static final String SIMPLE = "simple";
	public static final String JSON = "json";
	
	protected static String[] transactionColumnNames;
	protected static String[] complexColumnNames;
	protected static List<SearchDataMetaColumnInfo> searchDataMetaColumnInfos;
	/**
	 * Keys are the keyword constants above; values are the matching TransformationFactory codes.
	 */
	protected static Map<String, Integer> textTypeToTransformer;


	public static String[] getTransactionColumnNames() {
		if (transactionColumnNames == null) {
			// The second argument is the fallback used when the property is not configured.
			transactionColumnNames = Configuration.getInstance().getPropertiesManager().getPropertyAsStringArray("transform.text.transactionColumns",
					"Start Time,End Time,Duration,Key,Events Count");
		}
		return transactionColumnNames;
	}

	public static String[] getComplexColumnNames() {
		if (complexColumnNames == null) {
			// initComplexColumns fills both the name array and the metadata list, so whichever
			// getter runs first also prepares the other.
			initComplexColumns();
		}
		return complexColumnNames;
	}
	
	public static List<SearchDataMetaColumnInfo> getComplexSearchDataMetaColumnInfo() {
		if (searchDataMetaColumnInfos == null) {
			initComplexColumns();
		}
		return searchDataMetaColumnInfos;
	}

	protected static void initComplexColumns() {
		String complexColumns = Configuration.getInstance().getPropertiesManager().getProperty("transform.text.complexColumns",
				"cep.starttime as Start Time in date format,cep.endtime as End Time in date format,cep.time as Duration in time format,cep.key as Key,cep.eventscount as Events Count,cep.name as Name,cep.type as Type,cep.groups as Groups,cep.logIds as Logs,cep.hosts as Hosts");	
		try {
			// Each parsed entry yields one display name and one meta column in the same order, so
			// complexColumnNames[i] names the column described by
			// searchDataMetaColumnInfos.get(i).
			SearchComputationColumnInfo[] searchComputationColumnInfos = SearchUtil.parseColumnNames(complexColumns);
			complexColumnNames = new String[ searchComputationColumnInfos.length ];
			searchDataMetaColumnInfos = new ArrayList<SearchDataMetaColumnInfo>();
			for (int i = 0; i < searchComputationColumnInfos.length; i++) {
				SearchComputationColumnInfo searchComputationColumnInfo = searchComputationColumnInfos[i];
				SearchDataMetaColumnInfo searchMetaColumn = searchComputationColumnInfo.createSearchMetaColumn();
				complexColumnNames[i] = searchComputationColumnInfo.getDisplayName();
				searchDataMetaColumnInfos.add(searchMetaColumn);
			}
		} catch (Exception e) {
			// Parse failures are rethrown unchecked so the getters need no throws clause.
			throw new RuntimeException(e);
		}
	}
	
	public static Integer getTextTypeStrToInt(String type) {
		if(textTypeToTransformer==null){
			initTextTypeToTransformer();
		}
		// Returns null for any keyword outside the nine registered ones; matching is
		// case-sensitive, so "CSV" finds nothing while "csv" does.
		return textTypeToTransformer.get(type);
	}
	
	private static void initTextTypeToTransformer() {
		// The map is filled in a local and assigned to the static field only when complete, so the
		// field stays null until every entry is present.
		Map<String, Integer> tmpTextTypeToTransformer = new HashMap<String, Integer>();
		tmpTextTypeToTransformer.put(TransformerUtils.FILE, TransformationFactory.TRAN_TYPE_FILE);
		tmpTextTypeToTransformer.put(TransformerUtils.XML, TransformationFactory.TRAN_TYPE_XML);
		tmpTextTypeToTransformer.put(TransformerUtils.CSV, TransformationFactory.TRAN_TYPE_CSV);
		tmpTextTypeToTransformer.put(TransformerUtils.PDF, TransformationFactory.TRAN_TYPE_PDF);
		tmpTextTypeToTransformer.put(TransformerUtils.TAB, TransformationFactory.TRAN_TYPE_TAB);
		tmpTextTypeToTransformer.put(TransformerUtils.SQL, TransformationFactory.TRAN_TYPE_SQL);
		tmpTextTypeToTransformer.put(TransformerUtils.CUSTOM, TransformationFactory.TRAN_TYPE_CUSTOM);
		tmpTextTypeToTransformer.put(TransformerUtils.SIMPLE, TransformationFactory.TRAN_TYPE_SIMPLE_TEXT);
		tmpTextTypeToTransformer.put(TransformerUtils.JSON, TransformationFactory.TRAN_TYPE_JSON);
		textTypeToTransformer = tmpTextTypeToTransformer;
	}
}
