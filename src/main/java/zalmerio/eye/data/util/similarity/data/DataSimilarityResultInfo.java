/*
 * Holds per-column statistics of a record similarity result, keyed by column index, and picks the
 * column with the most language tokens as the main column. Entries are set or replaced by
 * setFieldSimilarityInfo, accumulated by the addFieldSimilarityInfo overloads, and merged in from
 * another instance by mergeSimilarityResultInfo.
 */
package zalmerio.eye.data.util.similarity.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;

public class DataSimilarityResultInfo extends SimilarityResultInfo {

	private static final long serialVersionUID = 5962677377120214254L;

	/**
	 * Read once at class initialisation from the similarity.minMainColumnSize property, defaulting
	 * to 3.
	 */
	public static final int MIN_AVG_TOKEN_NUMBER_FOR_MAIN_COLUMN =Configuration.getInstance().getPropertiesManager().getPropertyAsInt("similarity.minMainColumnSize",3);
	
	/**
	 * Maps an Integer column index to its DataFieldSimilarityResultInfo, one entry per column.
	 */
	protected HashMap fieldSimilarityResultInfoMap = new HashMap<>();

	protected void setFieldSimilarityInfo(DataFieldSimilarityResultInfo info) {
		if (info != null) {
			fieldSimilarityResultInfoMap
					.put(new Integer(info.getCol()), info);
		}
	}

	/**
	 * Overwrites any existing entry for the column.
	 */
	protected void setFieldSimilarityInfo(int col, int languageTokens) {
		fieldSimilarityResultInfoMap.put(new Integer(col),
				new DataFieldSimilarityResultInfo(col, languageTokens));
	}

	/**
	 * Adds the count to an existing entry, e.g. 2 stored plus 3 gives 5, or creates the entry if
	 * the column is new.
	 */
	protected void addFieldSimilarityInfo(int col, int languageTokens) {
		Integer column = new Integer(col);
		DataFieldSimilarityResultInfo infoInMap = (DataFieldSimilarityResultInfo) fieldSimilarityResultInfoMap
				.get(column);
		if (infoInMap == null) {
			DataFieldSimilarityResultInfo newInfo = new DataFieldSimilarityResultInfo(
					col, languageTokens);
			setFieldSimilarityInfo(newInfo);
		}else{
			infoInMap.setLanguageTokens(infoInMap.getLanguageTokens() + languageTokens);
		}
	}

	/**
	 * Copies the info into a new entry for an unseen column, otherwise passes 1 and its token
	 * count to the stored entry's update; null is ignored.
	 */
	protected void addFieldSimilarityInfo(DataFieldSimilarityResultInfo info) {
		if (info == null) {
			return;
		}
		Integer col = new Integer(info.getCol());
		double langTokens = info.getLanguageTokens();
		DataFieldSimilarityResultInfo infoInMap = (DataFieldSimilarityResultInfo) fieldSimilarityResultInfoMap
				.get(col);
		if (infoInMap == null) {
			DataFieldSimilarityResultInfo newInfo = new DataFieldSimilarityResultInfo(
					info.getCol(), info.getLanguageTokens());
			setFieldSimilarityInfo(newInfo);
		} else {
			infoInMap.update(1, langTokens);
		}
	}

	/**
	 * Folds every column entry of the other instance into this one; the other instance is not
	 * changed here.
	 */
	protected void mergeSimilarityResultInfo(DataSimilarityResultInfo info) {
		HashMap fieldsMap = info.fieldSimilarityResultInfoMap;
		for (Iterator it = fieldsMap.values().iterator(); it.hasNext();) {
			DataFieldSimilarityResultInfo fieldInfo = (DataFieldSimilarityResultInfo) it
					.next();
			addFieldSimilarityInfo(fieldInfo);
		}
	}

	/**
	 * Returns the column with the largest language-token count strictly above
	 * MIN_AVG_TOKEN_NUMBER_FOR_MAIN_COLUMN - 1, or -1 when none qualifies. With the default 3,
	 * counts of 2 and 4 in columns 0 and 1 give column 1, while a lone count of 2 gives -1. On
	 * ties the first entry in HashMap iteration order wins.
	 */
	public int getMainColumn() {
		int col;
		int result = -1;
		double maxLangTokens = MIN_AVG_TOKEN_NUMBER_FOR_MAIN_COLUMN - 1;
		for (Iterator it = fieldSimilarityResultInfoMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			col = (Integer)entry.getKey();
			DataFieldSimilarityResultInfo fieldInfo = (DataFieldSimilarityResultInfo) entry.getValue();
			if (fieldInfo != null) {
				if (fieldInfo.getLanguageTokens() > maxLangTokens) {
					maxLangTokens = fieldInfo.getLanguageTokens();
					result = col;
				}
			}
		}
		return result;
	}

}
