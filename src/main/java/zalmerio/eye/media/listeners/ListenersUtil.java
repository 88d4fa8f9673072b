/*
 * Static helpers for listeners. compareListenerDataRefs orders two file data references by a
 * number taken from their data source names, falling back to last-modified time and then pointer.
 * hasListenerPartialPattern scans the parsers of a log browsing manager's record builder for a
 * sub-pattern flagged as partial. getListenerMultLineWaitingTime turns an account's text setting
 * into a long, using a configured default when asked.
 */
package zalmerio.eye.media.listeners;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.SubPatternParser;
import zalmerio.eye.util.StringUtil;

public class ListenersUtil {

	/**
	 * Returns 1 when the source reference sorts after the listener one, -1 when before, and 0 when
	 * they are equal or the names give nothing to compare.
	 */
	public static int compareListenerDataRefs(FileDataReference sourceDataRef, FileDataSourceMetaData sourceMetaData, FileDataReference listenerDataRef, FileDataSourceMetaData listenerMetaData){
		if (sourceDataRef == listenerDataRef){
			return 0;
		}
		
		// A null reference sorts after a non-null one; identical references, including two nulls,
		// have already returned 0.
		if (sourceDataRef == null){ return 1; }
		if (listenerDataRef == null){ return -1; }
		
		// extract data from the arch name, if any
		String sourceName = sourceMetaData.getDsName();
		// The compared part lies between the first and second dots, so a name like a.123.log gives
		// 123; a name without two dots ends in 0 without checking times or pointers.
		int indx1 = sourceName.indexOf(".");
		int indx2 = sourceName.indexOf(".", indx1 + 1);
		if ((indx1 != -1) && (indx2 > indx1)){
			String sourceFileDateStr = sourceName.substring(indx1 + 1, indx2);
			// same for logfetch meta data;
			sourceName = listenerMetaData.getDsName();
			indx1 = sourceName.indexOf(".");
			indx2 = sourceName.indexOf(".", indx1 + 1);
			if ((indx1 != -1) && (indx2 > indx1)){
				String listenerSourceFileDateStr = sourceName.substring(indx1 + 1, indx2);
				
				// make sure we compare them based on the same precision
				int sourceDateLength = sourceFileDateStr.length(); 
				int listenerSourceDateLength = listenerSourceFileDateStr.length();

				// flag to say that they have same big nr, but diff precision
				// in this case, we'll compare by lastModified as well
				boolean checkLastModified = false;
				// Longer date text is cut to the shorter length: 12345 against 123 compares 123
				// with 123, and because the precision differed the last-modified times are also
				// consulted.
				if (sourceDateLength > listenerSourceDateLength){
					sourceFileDateStr = sourceFileDateStr.substring(0, listenerSourceDateLength);
					checkLastModified = true;
				}
				else if (listenerSourceDateLength > sourceDateLength){
					listenerSourceFileDateStr = listenerSourceFileDateStr.substring(0, sourceDateLength);
					checkLastModified = true;
				}
				
				// A non-numeric date part falls back to last-modified and pointer ordering.
				try{
					long sourceDate = Long.parseLong(sourceFileDateStr);
					long listenerSourceDate = Long.parseLong(listenerSourceFileDateStr);
					if (sourceDate > listenerSourceDate){
						return 1;
					}
					if (sourceDate < listenerSourceDate){
						return -1;
					}
				}
				catch (NumberFormatException e){
					checkLastModified = true;
				}
				// Matching numeric dates of equal length skip this block and go straight to the
				// pointer comparison.
				if (checkLastModified){
					// check lastModified				
					long sourceLastModified = sourceMetaData.getLastModified();
					long listenerSourceLastModified = listenerMetaData.getLastModified();
					if (sourceLastModified > listenerSourceLastModified){
						return 1;
					}
					if (listenerSourceLastModified > sourceLastModified){
						return -1;
					}					
				}
				
				// same date, compare by offset
				long diff = sourceDataRef.getPointer() - listenerDataRef.getPointer();
				// The difference is reduced to its sign rather than cast to int, which could
				// overflow and flip the sign for pointers far apart.
				return (diff > 0) ? 1 : (diff < 0) ? -1 : 0;
			}
		}
		return 0;
	}
	

	// if there is a partial-patterned listener
	public static boolean hasListenerPartialPattern(LogBrowsingManager lbm, boolean checkForXplgPrefix){
		// Without a record builder, or without its patterns parser, the answer is false.
		LogRecordBuilder logRecordBuilder = LogAdminHelper.getLogRecordBuilder(lbm);
		if (logRecordBuilder != null){
			MultiPatternsParser parsers = logRecordBuilder.getPatternsParser();
			if (parsers == null){
				return false;
			}			
			int count = parsers.getPatternsParsersCount();
			for (int i = 0; i < count; i++){
				PatternsParser parser = parsers.getPatternsParserAt(i);
				if (parser != null){					
					// if checking only for non-system ones
					if (checkForXplgPrefix){
						String zalmerioPattern = parser.getZalmerioPattern();
						if ((zalmerioPattern != null) && (zalmerioPattern.startsWith("XPLG:"))){
							continue;
						}
					}
					int subPatternsCount = parser.getSubPatternsCount();
					for (int j = 0; j < subPatternsCount; j++){
						SubPatternParser subParser = parser.getSubPatternAt(j);
						if ((subParser != null) && (subParser.isUsedPartialPattern())){
							// The scan stops at the first sub-pattern flagged as partial; null
							// parsers and null sub-parsers are passed over.
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Text rejected by StringUtil.isNotEmpty, or default in any case, gives the
	 * listeners.parser.multiline.waitTime property, falling back to 5000; none gives 0; a number
	 * is parsed as given, so 250 yields 250. Unparsable text such as abc, and a null account, give
	 * -1, which a configured value of -1 cannot be told apart from.
	 */
	public static long getListenerMultLineWaitingTime(ListenerAccount account){
		if (account != null){
			String multiLineWaitingTime = account.getMultiLineWaitingTime();
			if (StringUtil.isNotEmpty(multiLineWaitingTime)){
				if (multiLineWaitingTime.equalsIgnoreCase("default")){
					return Configuration.getInstance().getPropertiesManager().getPropertyAsLong("listeners.parser.multiline.waitTime", 5000L);
				}
				else if (multiLineWaitingTime.equalsIgnoreCase("none")){
					return 0;
				}
				else{
					try{
						return Long.parseLong(multiLineWaitingTime);
					}
					catch (Exception e){
						return -1;
					}
				}
			}
			else{
				return Configuration.getInstance().getPropertiesManager().getPropertyAsLong("listeners.parser.multiline.waitTime", 5000L);
			}
		}
		return -1;
	}
}
