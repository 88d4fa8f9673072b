/*
 * Converts a linked chain of Zalmerio converters into pattern fields and back into pattern text,
 * and tests which of those fields parse the builder's sample. getPatternFields walks the chain,
 * giving each field a character span, merging it with the previous field and flagging optional
 * runs; its overload then adds table columns from merge indexing. getZalmeRioPatternForConverters
 * rebuilds the text, wrapping optional runs in block markers. getPartialPatternParesd calls
 * isPartialPatternParesd, which sets a record pattern on the builder and rebuilds it on every try,
 * so the builder is changed by each check.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParserException;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.middleware.bl.manager.addata.executers.AddLogModel;
import zalmerio.middleware.bl.manager.addata.executers.pattern.field.BlockPatternField;
import zalmerio.middleware.bl.manager.addata.executers.pattern.field.LiteralPatternField;
import zalmerio.middleware.bl.manager.addata.executers.pattern.field.PatternField;
import zalmerio.middleware.bl.manager.addata.logparams.BasicLogParams;
import zalmerio.middleware.bl.manager.administration.Logtypes.LogTypesHelper;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.PatternWizardBuilderHandler;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardLog;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardSystem;

public class AddLogPatternHandler {

	private final static Logger log = Logger.getLogger(AddLogPatternHandler.class);
	
	public AddLogPatternHandler(){}
	
	/**
	 * Sets each data field's table column from the merge indexing map of this pattern's source,
	 * looked up by the data index as a string. Any missing builder, manager, indexing or map
	 * entry, a negative patternIndex, or an unparsable value falls back to the data index. For
	 * example, index 3 mapped to "5" gives column 5, while "x" gives 3. Fields with a negative
	 * data index keep their column unchanged.
	 */
	public List<PatternField> getPatternFields(int patternIndex, SimpleLogBrowserBuilder builder, ZalmerioConverter head) throws Exception{
		HashMap<String, String> patternToColumnsIndexesMap = null;
		if(builder != null && patternIndex >= 0){
			LogBrowsingManager lbm = builder.getLogBrowserManager();
			if(lbm != null){
				String id = builder.getPatternSourceId(patternIndex);
				MergeIndexing mergeIndexing = LogAdminHelper.getMergeIndexing(lbm);
				if(mergeIndexing != null)
				patternToColumnsIndexesMap = mergeIndexing.getPatternRealIndex(id); 
			}
		}
		
		List<PatternField> patternFields = getPatternFields(head);
		if(patternFields != null){
			for (PatternField field : patternFields) {
				if(field.getDataIndex() >= 0){
					if(patternToColumnsIndexesMap != null){
					String columnIndex =	patternToColumnsIndexesMap.get(String.valueOf(field.getDataIndex())); 
						if(columnIndex != null){
							try{
								field.setTableColumnIndex(Integer.parseInt(columnIndex));
							}catch(Exception ex){
								field.setTableColumnIndex(field.getDataIndex());
							}
						}else{
							field.setTableColumnIndex(field.getDataIndex());
						}
					}else{
						field.setTableColumnIndex(field.getDataIndex());
					}
					
				}
			}
		}
		
		
		return patternFields;

	}
	
	/**
	 * Walks head through getNext. Fields with pattern text get back-to-back spans, so lengths 4
	 * then 6 give 0-4 and 4-10. Each field passes through the previous kept field's
	 * mergeNextField. Only a non-null result is kept, and it becomes the next merge target. While
	 * an optional run is open, non-block fields are marked optional.
	 */
	public List<PatternField> getPatternFields(ZalmerioConverter head) throws Exception{
		List<PatternField> result = new ArrayList<PatternField>();
		
		PatternField field = null;
		PatternField lastField = null;
		int lastIndex = 0;
		boolean inOptional = false;
		while(head != null){
			field = convertPatternField(head);
			if(field != null){
				String zalmerioPattern = field.getZalmerioPattern();
				if(zalmerioPattern != null){
					field.setStartIndex(lastIndex);
					lastIndex += zalmerioPattern.length();
					field.setEndIndex(lastIndex);
				}
				if(lastField != null){
					field = lastField.mergeNextField(field);
				}
				
				//Optional block fields handling
				if(field instanceof BlockPatternField){
					BlockPatternField blockField = (BlockPatternField) field;
					// An optional start block opens the run; any other block, such as an end
					// marker, closes it.
					inOptional = blockField.isStartBlock() && blockField.isOptional();
				}else if(inOptional && field != null){
					field.setOptional(true);
				}
				
				if(field != null){
					result.add(field);
					lastField = field;
				}
			}
			head = head.getNext();
		}
		
		return result;
	}
	
	protected boolean isLiteralField(PatternField field){
		return field instanceof LiteralPatternField;
	}
	
	/**
	 * A null converter gives null. An unknown type throws from createPatternField before the
	 * converter is read.
	 */
	public PatternField convertPatternField(ZalmerioConverter converter) throws Exception{
		if(converter == null){
			return null;
		}
		PatternField field = createPatternField(converter.getType());
		field.updateFromConverter(converter);
		return field;
	}
	
	@SuppressWarnings("unchecked")
	protected PatternField createPatternField(String type) throws Exception{
		try{
			ObjectMapper mapper = new ObjectMapper();
			JSONObject json = new JSONObject();
			json.put("type", type);
			String jsonStr = json.toJSONString();
			PatternField result = mapper.readValue(jsonStr,PatternField.class);
			result.initDefaults();
			return result;
		}catch(Exception ex){
			log.error("Failed to create defaults pattern field for type " + type, ex);
			throw new Exception("Invalid pattern type " + type);
		}
	}
	
	/**
	 * Synthetic optional block marker: start true gives the opening marker and false the closing
	 * one.
	 */
	protected PatternField createOptionalField(boolean start){
		BlockPatternField field = new BlockPatternField();
		field.setType("block");
		field.setOptional(true);
		field.setStartBlock(start);
		return field;
	}
	
	/**
	 * Prefers the field's stored text; otherwise renders it from a parser converter for the
	 * field's type. Returns null for a null field or a type with no converter.
	 */
	protected String createZalmeRioPattern(AddLogZalmeRioParser zalmerioParser, PatternField field) throws Exception{
		if(field == null){
			return null;
		}
		String zalmerioPattern = field.getZalmerioPattern();
		if(zalmerioPattern == null){
			ZalmerioConverter converter = getZalmeRioConverter(zalmerioParser, field);
			if(converter != null){
				zalmerioPattern = field.getZalmeRioPatternByConverter(converter);
			}
		}
		return zalmerioPattern;
	}
	
	/**
	 * Joins each field's text in list order. Stored optional block fields are skipped; instead, an
	 * opening marker goes before the first optional field of a run, and a closing marker goes
	 * before the next non-optional field or at the end. For example, A, optional B, optional C, D
	 * gives A, start, B, C, end, D. Null input gives an empty string.
	 */
	public String getZalmeRioPatternForConverters(List<PatternField> fields) throws Exception{
		StringBuilder builder = new StringBuilder();
		if(fields != null){
			AddLogZalmeRioParser zalmerioParser = new AddLogZalmeRioParser();
			boolean inOptional = false;
			for(int i=0;i<fields.size();i++){
				PatternField field = fields.get(i);
				if(field.isOptional()){
					if(field instanceof BlockPatternField){
						continue;
					}else{
						if(!inOptional){
							inOptional = true;
							String zalmerioPattern = createZalmeRioPattern(zalmerioParser, createOptionalField(true));
							if(zalmerioPattern != null){
								builder.append(zalmerioPattern);
							}
						}	
					}
				}else{
					if(inOptional){
						inOptional = false;
						String zalmerioPattern = createZalmeRioPattern(zalmerioParser, createOptionalField(false));
						if(zalmerioPattern != null){
							builder.append(zalmerioPattern);
						}
					}
				}
				String zalmerioPattern = createZalmeRioPattern(zalmerioParser, field);
				if(zalmerioPattern != null){
					builder.append(zalmerioPattern);
				}
			}
			if(inOptional){
				String zalmerioPattern = createZalmeRioPattern(zalmerioParser, createOptionalField(false));
				if(zalmerioPattern != null){
					builder.append(zalmerioPattern);
				}
			}
		}
		return builder.toString();
	}
	

	/**
	 * Counts special type 2 or message special type records among getFirstEntries(100). Returns -1
	 * only for a null manager and 0 when there are no records.
	 */
	public int getNumOfUnparsedRec(LogBrowsingManager lbm){
		int result = -1;
		if (lbm == null) return result;
		List<LogRecord> recResults = null; 
		LogRecord record = null;
		RecordsMaskTableModel model = null;
		int unparsedRowCntr = 0;
		model = lbm.getFirstEntries(100);
		recResults = model.getRecords();
		if((recResults != null) && !recResults.isEmpty()) {
			for (int i=0; i < recResults.size(); i++) {
				record = recResults.get(i);
				if(record.isSpecialType(2) || record.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)){
					unparsedRowCntr += 1;
				}
			}
		}
		return unparsedRowCntr;
	}
	
	public ZalmerioConverter getZalmeRioConverter(PatternField field) throws Exception{
		AddLogZalmeRioParser zalmerioParser = new AddLogZalmeRioParser();
		return getZalmeRioConverter(zalmerioParser,field);
	}
	
	/**
	 * Copies the field's settings into the looked-up converter before returning it; returns null
	 * when the type has no converter.
	 */
	protected ZalmerioConverter getZalmeRioConverter(AddLogZalmeRioParser zalmerioParser, PatternField field) throws Exception{
		ZalmerioConverter converter = zalmerioParser.getConverterByKey(field.getType());
		if(converter != null){
			field.updateConverter(converter);
		}
		return converter;
	}
	
	/**
	 * Reads the builder's current entries without changing its pattern. Returns true once any
	 * record is neither special type 2 nor message special type, and false when all are or when
	 * reading throws.
	 */
	public boolean isPatternParesd(SimpleLogBrowserBuilder builder) throws Exception{
		List<LogRecord> recResults = null;
		LogRecord record = null;
		try{
			LogBrowsingManager lbm = builder.getLogBrowserManager();
			RecordsMaskTableModel model = lbm.getFirstEntries(100);
			recResults = model.getRecords();
			if((recResults!= null) && !recResults.isEmpty()) {
				// parsed as soon as one of the records is parsed
				for (int i=0; i < recResults.size(); i++) {
					record = recResults.get(i);
					if(!record.isSpecialType(2) && !record.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)){
						return true;
					}
				}
				return false;
			}
		}catch(Exception ex){
			log.debug("pattern is not parsed ", ex);
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the size of the longest prefix that fits, dropping the last field after each failed
	 * try; gives 0 when none fits or the list is empty. With 5 fields of which only the first 3
	 * fit, it tries 5, 4 and 3 and returns 3. The builder keeps the last pattern tried.
	 */
	public int getPartialPatternParesd(SimpleLogBrowserBuilder builder, List<PatternField> patternToCheck) throws Exception{
		List<PatternField> patternToCheckList = patternToCheck;
		int index = 0;
		boolean isParsed = false;
		while(patternToCheckList.size() > 0 && !isParsed){
			isParsed = isPartialPatternParesd(builder, patternToCheckList);
			if(isParsed){
				index = patternToCheckList.size();
			}else{
				patternToCheckList = patternToCheckList.subList(0, patternToCheckList.size()-1);
			}
		}
		return index;
		
		
	}
	
	/**
	 * Appends {string:DUMMY} to the prefix's pattern, sets it on the builder and rebuilds before
	 * reading entries. The prefix fits when any record is neither special type 2 nor message
	 * special type. No records gives false, and so does any exception, which is also logged at
	 * debug level.
	 */
	public boolean isPartialPatternParesd(SimpleLogBrowserBuilder builder, List<PatternField> patternToCheck) throws Exception{
		String pattern = getZalmeRioPatternForConverters(patternToCheck);
		pattern += "{string:DUMMY}";
		LogBrowsingManager lbm = null;
		RecordsMaskTableModel model = null;
		LogRecord record = null;
		List<LogRecord> recResults = null;
		try{
			builder.setRecordPattern(pattern);
			builder.updateBuilder();
			lbm = builder.getLogBrowserManager();
			model = lbm.getFirstEntries(100);
			recResults = model.getRecords();
			if((recResults!= null) && !recResults.isEmpty()) {
				// fits as soon as one of the records is parsed
				for (int i=0; i < recResults.size(); i++) {
					record = recResults.get(i);
					if(!record.isSpecialType(2) && !record.isSpecialType(Record.MESSAGE_SPECIAL_TYPE)){
						return true;
					}
				}
				return false;
			}else{
				return false;
			}
		}catch(Exception ex){
			log.debug("Unfit pattern " + pattern, ex);
			return false;
		}
	}
	
	/**
	 * Its parse does nothing; it is used here only for getConverterByKey lookups.
	 */
	public static class AddLogZalmeRioParser extends ZalmerioParser{

		@Override
		public void parse() throws ZalmerioParserException {
		}
		
	}
	
	/**
	 * Skips a wizard log with no system id. Otherwise it creates basic params if absent, merges in
	 * the system types and pushes them into the model's builder.
	 */
	public void updateLogTypes(AddLogModel logModel, PatternWizardLog wizardLog) throws Exception{
		if(wizardLog.getSystemId() == null || wizardLog.getSystemId().length() == 0){
			return;
		}

		BasicLogParams basicParams = logModel.getLogParams().getBasicLogParams();
		if(basicParams == null){
			basicParams = new BasicLogParams();
			logModel.getLogParams().setBasicLogParams(basicParams);
		}
		
		String[] types = basicParams.getLogTypes();
		types = getLogTypesForSystemLog(wizardLog, types);
		basicParams.setLogTypes(types);
		basicParams.updateBuilder(logModel.getBuilder());
	}
	
	/**
	 * Puts "system#<id>" at the front unless a type already matches it, ignoring case. When the
	 * system has a group name, the key uses that name instead. The wizard log's comma-separated
	 * types, minus the system's own and minus those already present, are appended only if the key
	 * was added. Types [a] with group g and wizard types "a,b" give [system#g, a, b]; appended
	 * types follow HashSet order.
	 */
	public String[] getLogTypesForSystemLog(PatternWizardLog wizardLog, String[] types) throws Exception{
		List<String> list = new ArrayList<String>();
		boolean found = false;
		String systemId = wizardLog.getSystemId();
		PatternWizardBuilderHandler handler = new PatternWizardBuilderHandler();
		PatternWizardSystem system = handler.getPatternWizardSystem(systemId);
		
		HashSet<String> extraTypes = new HashSet<String>();
		String[] extraTypeArr; 
		if(system != null){
			String id = system.getGroupName();
			if(id != null && id.length() > 0){
				 // override system with his parent!
				systemId = id;
				extraTypeArr = wizardLog.getLogTypes() != null && wizardLog.getLogTypes().length() >0  ? wizardLog.getLogTypes().split(",") : null;
				
				// add extra types of pattern wizard log
				if( extraTypeArr != null && extraTypeArr.length > 0){
					for (String type : extraTypeArr) {
						extraTypes.add(type);
					}
					extraTypeArr = system.getLogTypes() != null && system.getLogTypes().length() > 0 ? system.getLogTypes().split(",") : null;
					
					//ignore system types
					if(extraTypeArr != null && extraTypeArr.length > 0){
						for (String type : extraTypeArr) {
							extraTypes.remove(type);
						}

					}
				}
			}
		}
		String wizardKey = "system#" + systemId;
		if(types != null){
			for (String type : types) {
				if(!found && type.equalsIgnoreCase(wizardKey)){
					found = true;
				}
				list.add(type);
				if(extraTypes.contains(type)){
					extraTypes.remove(type);
				}
			}
		}
		if(!found){
			list.add(0, wizardKey);
			if(!extraTypes.isEmpty()){
				for (String str : extraTypes) {
					list.add(str);
				}
			}
		}
		
		
		types = list.toArray(new String[list.size()]);
		return types;
	}
	
	/**
	 * An id with "system" before its # (ignoring case) becomes the tags LogTypesHelper gives for
	 * the part after the #. Ids with another prefix are dropped, and ids with no # or a leading #
	 * are kept as they are. A HashSet removes duplicates, so the output order is unspecified.
	 */
	public String getLogTypesFromLogsTypesIds(String[] logTypes){
		HashSet<String> logTypesSet = new HashSet<String>();
		StringBuilder strBuilder = new StringBuilder();
		for (int i = 0; i < logTypes.length; i++) {
			String type = logTypes[i];
			int index = type.indexOf("#");
			if(index > 0){
				String group = type.substring(0,index);
				if(group.equalsIgnoreCase("system")){
					String systemKey = type.substring(index + 1);
					LogTypesHelper handler = new LogTypesHelper();
					String lTypes = handler.getLogtypeTags(systemKey);
					if(lTypes != null){
						String[] tags = lTypes.split(",");
						for (int j = 0; j < tags.length; j++) {
							logTypesSet.add(tags[j]);
						}
					}
				}
			}else{
				logTypesSet.add(type);
			}
		}
		for (String type : logTypesSet) {
			if(strBuilder.length() > 0){
				strBuilder.append(",");
			}
			strBuilder.append(type);
		}
		return strBuilder.toString();
	}
	
	/**
	 * Joins the types with commas in array order; an empty array gives an empty string.
	 */
	public String getLogTypesString(String[] types){
		StringBuilder strBuilder = new StringBuilder();
		for (int i = 0; i < types.length; i++) {
			if(i > 0){
				strBuilder.append(",");
			}
			strBuilder.append(types[i]);
		}
		return strBuilder.toString();
	}

}
