/*
 * Combines per-field string similarity results for two log records into one record-level result.
 * updateSimilarity concatenates every field's strings, token sizes and string blocks into a single
 * StringsSimilarityResult, scores it with UnmatchedBlocksComputationLogic and the optional
 * dictionary, and adopts that score. The per-field common patterns are also joined into a text
 * key. They are also turned into a synthetic LogRecord whose words, filter strings and per-field
 * dictionary counts feed a LogRecordsSimilarityResultObject. setFieldsResults must be called
 * first, and the query must be a LogRecordsSimilarityQuery so that the record mask and column sets
 * can be read.
 */
package zalmerio.eye.data.util.similarity.records;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.util.similarity.result.SimilarityResult;
import zalmerio.eye.data.util.similarity.result.SimilarityResultObject;
import zalmerio.eye.data.util.similarity.strings.LanguageDictionary;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityComputation;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityComputationLogic;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityResult;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityResultObject;
import zalmerio.eye.data.util.similarity.strings.UnmatchedBlocksComputationLogic;

public class LogRecordsSimilarityResult extends SimilarityResult {
	
	/**
	 * One entry per record column. A null entry is skipped by the loops here, except that
	 * getCommonLogRecord still records a zero dictionary count for it.
	 */
	protected StringsSimilarityResult[] fieldsResults;
	protected StringsSimilarityResult allRecordResult;
	
	protected LanguageDictionary dictionary; 
	
	protected LogRecordSimilarityResultInfo info = new LogRecordSimilarityResultInfo();
	
	
	
	public LogRecordsSimilarityResult() {
	}
	
	/**
	 * If fieldsResults is null, any earlier allRecordResult is left in place and the similarity is
	 * copied from it.
	 */
	public void updateSimilarity() {
		updateAllRecordResult();
		if (allRecordResult != null ) {
			setSimilarity(allRecordResult.getSimilarity());
		}
	}
	
	
	/**
	 * Alternative scoring that averages the non-null field similarities: 0.8, null and 0.4 give
	 * 1.2 / 2 = 0.6. With no fieldsResults the similarity is 0, but if every entry is null the
	 * double division 0.0 / 0 yields NaN.
	 */
	public void _updateSimilarity() {
		if ( fieldsResults == null ) {
			setSimilarity(0);
			return;
		}
		double total = 0;
		int numResults = 0;
		for (int i = 0; i < fieldsResults.length; i++) {
			if ( fieldsResults[i] != null ) {
				total += fieldsResults[i].getSimilarity();
				numResults++;
			}
		}
		setSimilarity( total / numResults );
		
	}
	
	
	
	
	
	
	/**
	 * Each field contributes its pattern, or "<TEXT> " when it has none. A null field adds no
	 * text, but the space separator is still appended once the buffer has text, so spacing can
	 * double.
	 */
	protected String getCommonPattern() {
		if ( fieldsResults == null ) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fieldsResults.length; i++) {
			if ( sb.length() > 0 ) {
				sb.append(" ");
			}
			if ( fieldsResults[i] != null ) { 
				String s = fieldsResults[i].getCommonPattern();
				if (s == null) {
					sb.append("<TEXT> ");
				} else {
					sb.append(s);
				}
			}
		}
		String s = sb.toString(); 
		// collapse runs of consecutive ".*" wildcards into one
		s= s.replaceAll("(\\.\\*)(\\s*\\.\\*)*", "$1");
		return s;
	}
	
	/**
	 * Builds a record whose field i holds the common pattern of field i, so fieldsResults must not
	 * be longer than the mask's column count. Each pattern goes through replaceDigitsInString and
	 * is split on spaces. Tokens other than the placeholders <TEXT> and <NUMBER> go into one words
	 * set shared by all fields. Those the dictionary accepts are counted per field: a pattern
	 * "disk <NUMBER> full" with both words known stores 2 for that field.
	 */
	protected LogRecordWrapper getCommonLogRecord() {
		if ( fieldsResults == null ) {
			return null;
		}
		List filtersList = new LinkedList();
		LogRecord record = new LogRecord();
		String[] fields = new String[this.getRecordMask().getCulomnsNumber()];
		StringsSimilarityResultObject resultObj = null;
		HashSet wordsSet = new HashSet();
		LogRecordSimilarityResultInfo simResultInfo = new LogRecordSimilarityResultInfo();
		for (int i = 0; i < fieldsResults.length; i++) {
			int fieldLanguageTokens = 0;
			if ( fieldsResults[i] == null)  {
				fields[i] = null;
			} else {
				fields[i] = fieldsResults[i].getCommonPattern();
				if ( fields[i] != null ) {
					String[] words = StringsSimilarityComputation.replaceDigitsInString(fields[i]).split(" ");
					for (int j = 0; j < words.length; j++) {
						if ( !words[j].equals("<TEXT>") && !words[j].equals("<NUMBER>") ) {
							if ( dictionary != null && dictionary.checkWord(words[j]) ) {
								fieldLanguageTokens++;
							}
							wordsSet.add(words[j]);
						}
					}
				}
				// Filter strings come from each field's similarity object whether or not that
				// field produced a common pattern.
				resultObj = (StringsSimilarityResultObject) fieldsResults[i].getSimilarityObject();
				if ( resultObj != null ) {
					String filter = resultObj.createFilterString();
					if ( filter != null ) {
						filtersList.add(filter);
					}
				}
			}
			simResultInfo.setFieldSimilarityInfo(i, fieldLanguageTokens);
		}
		String[] filters = (String[]) filtersList.toArray(new String[filtersList.size()]);
		record.setAllFields(fields);
		return new LogRecordWrapper(record, filters, wordsSet, simResultInfo);
	}
	
	@Override
	public FilterCollection createFilterCollection(RecordMask recordMask) {
		return null;
	}

	@Override
	public SimilarityResultObject getSimilarityObject() {
		
		LogRecordWrapper recordWrapper = getCommonLogRecord();
		if (recordWrapper == null ) {
			return null;
		}
		LogRecord record = recordWrapper.record;
		String[] filterStrings = recordWrapper.filterStrings;
		HashSet wordsSet = recordWrapper.wordsSet;
		LogRecordSimilarityResultInfo simResultInfo = recordWrapper.simResultInfo; 
		
		if ( record == null ) { return null; }
		// The column sets come from the query rather than from this result, so the object selects
		// columns the way the query was configured.
		LogRecordsSimilarityQuery q = (LogRecordsSimilarityQuery) this.getQuery();
		return new LogRecordsSimilarityResultObject(record, q.getRecordMask(), q.getIncludeColumns(), 
				q.getExcludeColumns(), filterStrings, wordsSet, simResultInfo);
	}
	
	

	public StringsSimilarityResult[] getFieldsResults() {
		return fieldsResults;
	}

	public void setFieldsResults(StringsSimilarityResult[] fieldsResults) {
		this.fieldsResults = fieldsResults;
	}
	
	
	/**
	 * Rebuilds allRecordResult from scratch on each call. String 1 and string 2 of every non-null
	 * field are joined with single spaces, and token sizes are summed (fields of 3 and 5 tokens
	 * give 8). All string blocks are appended in field order. UnmatchedBlocksComputationLogic then
	 * weights this combined result and is given the dictionary even when it is null.
	 */
	protected void updateAllRecordResult() {
		if (this.fieldsResults != null) {
			allRecordResult= new StringsSimilarityResult();
			int len1 = 0;
			int len2 = 0;
			StringBuffer sb1 = new StringBuffer();
			StringBuffer sb2 = new StringBuffer();
			
			ArrayList stringsBlocksList = new ArrayList();
			StringsSimilarityResultObject o1, o2 = null;
			
			for (int i = 0; i < this.fieldsResults.length; i++) {
				if ( fieldsResults[i] != null ) {
					o1 = (StringsSimilarityResultObject) fieldsResults[i].getObj1();
					o2 =(StringsSimilarityResultObject)  fieldsResults[i].getObj2();
					if ( o1 != null ) {
						if ( sb1.length() > 0 ) {
							sb1.append(" ");
						}
						sb1.append(o1.getString());
					}
					if ( o2 != null ) {
						if ( sb2.length() > 0 ) {
							sb2.append(" ");
						}
						sb2.append(o2.getString());
					}
					len1 += fieldsResults[i].getString1TokenSize();
					len2 += fieldsResults[i].getString2TokenSize();
					
					if (fieldsResults[i].getStringsBlocks() != null) {
						stringsBlocksList.addAll(fieldsResults[i].getStringsBlocks());
					}
				}
			}
			allRecordResult.setObj1(new StringsSimilarityResultObject(sb1.toString()));
			allRecordResult.setObj2(new StringsSimilarityResultObject(sb2.toString()));
			allRecordResult.setString1TokenSize(len1);
			allRecordResult.setString2TokenSize(len2);
			allRecordResult.setStringsBlocks(stringsBlocksList);
			
			
			StringsSimilarityComputationLogic logic =  
				new UnmatchedBlocksComputationLogic(dictionary);
			logic.updateSimilarityWeight(allRecordResult);
		}
	}
	
	/**
	 * Lets getCommonLogRecord return the synthetic record together with the filter strings, word
	 * set and per-field info gathered in the same pass.
	 */
	static class LogRecordWrapper {
		LogRecord record;
		String[] filterStrings;
		HashSet wordsSet;
		LogRecordSimilarityResultInfo simResultInfo;
		
		public LogRecordWrapper(LogRecord record, String[] filterStrings,
				HashSet wordsSet, LogRecordSimilarityResultInfo simResultInfo) {
			super();
			this.record = record;
			this.filterStrings = filterStrings;
			this.wordsSet = wordsSet;
			this.simResultInfo = simResultInfo;
		}
		
	}
	
	/**
	 * Both obj1 and obj2 must be LogRecordsSimilarityResultObject instances because of the casts.
	 */
	public String toString() {
		boolean cutLongStrings = false;
		LogRecordsSimilarityResultObject o1 = (LogRecordsSimilarityResultObject) obj1;
		LogRecordsSimilarityResultObject o2 = (LogRecordsSimilarityResultObject) obj2;
		String s1 = o1.getRecordAsString();
		if ( cutLongStrings && s1.length() > 150 ) {
			s1 = s1.substring(0, 150) + "...";
		}
		String s2 = o2.getRecordAsString(); 
		if ( cutLongStrings && s2.length() > 150 ) {
			s2 = s2.substring(0, 150) + "...";
		}
		return "common pattern: " + getCommonPattern() + 
			"\ns1: " + s1 + "\ns2: " + s2 + "\nsimilarity = " + 
			getSimilarity() + "\n";
	}
	public RecordMask getRecordMask() {
		LogRecordsSimilarityQuery q = (LogRecordsSimilarityQuery) this.getQuery();
		return q.getRecordMask();
	}
	
	/**
	 * Results whose fields produce the same common pattern string get equal keys.
	 */
	@Override
	public String getSimilarityKey() {
		return getCommonPattern();
	}
	public StringsSimilarityResult getAllRecordResult() {
		return allRecordResult;
	}
	public void setAllRecordResult(StringsSimilarityResult allRecordResult) {
		this.allRecordResult = allRecordResult;
	}
	public LanguageDictionary getDictionary() {
		return dictionary;
	}
	public void setDictionary(LanguageDictionary dictionary) {
		this.dictionary = dictionary;
	}
	
	
	
}
