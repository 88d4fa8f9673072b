/*
 * Scores how well a candidate log pattern parses a set of sample lines. The public
 * getResultForNode builds a log browsing manager from the lines and the pattern and keeps its
 * record mask. The protected overload then pulls records one by one, judges each with
 * isRecordValid and turns the counts into percentage accuracies, stored in a LogAdminResult with
 * source and date details. The info configuration and the mask field are shared by the validity
 * checks, so column checks use a mask only after the public entry point has set it.
 */
package zalmerio.eye.knowledge.log;

import java.io.BufferedReader;
import java.io.StringReader;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.StringSimpleBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.knowledge.log.pattern.PatternNode;
import zalmerio.eye.knowledge.log.pattern.PatternWrapper;

/**
 * Verify parsing result for a configuration, track detailed info about result  
 *
 */
public class ResultVerification {

	/**
	 * Optional verification settings; when null, records are judged only on their special type and
	 * no column checks run.
	 */
	protected ResultVerificationInfo info = null;
	
	protected String sourceName  = "";
	protected int sourceType = 0;

	/**
	 * Set from the browsing manager in the public getResultForNode before records are built, so
	 * isRecordValid sees the mask of the current pattern.
	 */
	protected RecordMask mask = null;
	
	public ResultVerification(){		
	}
	
	public ResultVerification(String sourceName, int sourceType, ResultVerificationInfo info){
		this.sourceName = sourceName;
		this.sourceType = sourceType;
		this.info = info;
	}
	
	/**
	 * Returns null when the wrapper is null, when no browsing manager can be built, or when any
	 * step throws; the exception is printed and swallowed.
	 */
	public LogAdminResult getResultForNode(String[] lines, PatternWrapper patternWrapper){
		if (patternWrapper == null){
			return null;
		}
		String zalmerioPattern = patternWrapper.getPattern();
		
		try {
			StringSimpleBuilder builder = new StringSimpleBuilder(); 
			builder.setEvents(lines);
			builder.addRecordPattern(zalmerioPattern);
			builder.updateBuilder();
			LogBrowsingManager lbm = builder.getLogBrowserManager();
			if (lbm == null){
				return null;
			}
			mask = lbm.getRecordMask();
			LogRecordBuilder recBuilder = LogAdminHelper.getLogRecordBuilder(lbm);
			LogAdminResult result = getResultForNode(lines, patternWrapper, recBuilder);
			if (result!= null){
				// The column count comes from the manager's mask, the same mask stored in the mask
				// field.
				result.setNumColumns(lbm.getRecordMask().getCulomnsNumber());
			}
			return result; 
		} catch(Exception e){
			e.printStackTrace();					
		}

		return null;
	}	
	
	protected LogAdminResult getResultForNode(String[] lines, PatternWrapper patternWrapper, LogRecordBuilder recBuilder){

		double accuracy = 0;
		double accuracyLines = 0;
		
		try {
			if (recBuilder != null){
				// Original text must be attached to each record so that multi-line records can be
				// counted line by line below.
				recBuilder.setAddOrigDataToResult(true);				
				double successful = 0d;
				double failed = 0d;
				double total = 0d;
				double successfulLines = 0; 
				
				Record rec = null;
				
				// Each valid record adds its physical line count (at least one), and each invalid
				// record counts as one failed unit.
				while((rec = recBuilder.buildNextRecord()) != null){
					if (isRecordValid(rec)){
						successful++;
						String origMsg = rec.getOriginalData() == null ? null : rec.getOriginalData().toString();
						if (origMsg != null && origMsg.length() > 0){
							BufferedReader reader = new BufferedReader(new StringReader(origMsg));
							while(reader.readLine() != null) successfulLines++;
							reader.close();
						} else
							successfulLines++;
					} else {
						failed++;
					}
					total++;					
				}
				
				// Example: three records, two valid spanning three lines and one line, one failed,
				// give accuracy 2/3*100 = 66.7 and accuracyLines 2/(4+1)*100 = 40. With no records
				// both stay 0.
				if (total > 0){
					accuracy = total == 0 ? -1 : (successful / total)*100;
					accuracyLines = total == 0 ? -1 : (successful / (successfulLines + failed))*100;					
				}
			}
		} catch (Exception e){			
			e.printStackTrace();
			return null;
		}
		
		String zalmerioPattern = patternWrapper.getPattern();
		
		LogAdminResult result = new LogAdminResult();
		result.setZalmerioPattern(zalmerioPattern);						
		result.setAccuracyLevel(accuracy);
		result.setAccuracyLinesLevel(accuracyLines);

		result.setSourceName(getSourceName());
		result.setSourceType(getSourceType());
		
		// Timestamp placeholders count as dates too, so useDate is true whenever useTimestamp is.
		result.setUseDate(isDateIncludeInPattern(zalmerioPattern));
		result.setUseTimestamp(isTimestampIncludeInPattern(zalmerioPattern));
		
		PatternNode patternNode = patternWrapper.getNode();
		
		if (patternNode != null){
			result.setDateWeight(patternNode.getMaxDateWeight());
			result.setDatePosition(patternNode.getDatePosition());
		}
		
		return result;
	}	
	
	protected boolean isDateIncludeInPattern(String pattern){
		if (pattern == null){
			return false;
		}
		return pattern.indexOf("{date") >= 0 || pattern.indexOf("{timestamp") >= 0;
	}	

	protected boolean isTimestampIncludeInPattern(String pattern){
		if (pattern == null){
			return false;
		}
		return pattern.indexOf("{timestamp") >= 0;
	}	
	
	/**
	 * Records reporting special type 2 are rejected. Otherwise, when mask verification is on and a
	 * mask exists, the i-th mask column checks the i-th field, and the first failing column
	 * rejects the record.
	 */
	public boolean isRecordValid(Record rec){
		if (rec.isSpecialType(2)){
			return false;
		} else if (info != null && info.isMaskVerification() && mask != null){
			MaskColumn[] columns = mask.getMaskColumns();
			for (int i = 0; i < columns.length; i++){
				if (!isDataValid(columns[i], rec.getFieldAt(i))){
					return false;
				}
			}
			return true;
		}
		return true;
	}	
	
	/**
	 * Only number columns are checked; null or blank data and every other column type pass. Text
	 * that fails Double.parseDouble passes only if isEmptyValue accepts it, e.g. "-" with an empty
	 * pattern of "-".
	 */
	public boolean isDataValid(MaskColumn col, Object data){
		if (col == null){
			return false;
		}
		
		String type = col.getType();
		
		if (type.equals("number")){
			if (data != null){
				String text = data.toString();
				if (text != null){
					text = text.trim();
				}
				if (text != null && text.length() > 0){
					try {
						Double.parseDouble(text);
						return true;
					} catch(Exception e){
						return isEmptyValue(text);
					}					
				}
			}
			return true;
		}
		
		return true;
	}	
	
	/**
	 * With no info or no empty pattern, any text is accepted; otherwise the whole text must match
	 * the pattern.
	 */
	protected boolean isEmptyValue(String text){
		if (info != null && info.getEmptyPattern()!= null){
			return info.getEmptyPattern().matcher(text).matches();
		}
		return true;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}	
	
	public RecordMask getMask() {
		return mask;
	}

	public void setMask(RecordMask mask) {
		this.mask = mask;
	}
	

	public ResultVerificationInfo getInfo() {
		return info;
	}

	public void setInfo(ResultVerificationInfo info) {
		this.info = info;
	}
	

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}	
}
