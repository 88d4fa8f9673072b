/*
 * Turns the text after a timeframes operation constant into a timeframe key string. It hands that
 * key, a fixed-timeframe flag and optional properties to a
 * SearchDataTimeframesComputationFunction. updateData splits off any ';'-separated properties,
 * then convertToTimeFrame normalises the rest into a range key, a relative key or a bucket key,
 * setting isUsingFixedTimeFrame on the way. createSearchDataComputationFunction reads the fields
 * those two calls leave behind, so updateData has to run first; until then timeFrameStr and props
 * are null and the flag is false.
 */
package zalmerio.eye.search.query.operation.timeframes;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.timeframes.SearchDataTimeframesComputationFunction;
import zalmerio.eye.search.query.operation.anomaly.AnomalyStatisticsSearchComputationOperation;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class TimeframesSearchComputationOperation extends  AnomalyStatisticsSearchComputationOperation{


	private static final long serialVersionUID = 8731997705745083365L;

	/**
	 * Splits a compact key into word, number, word: "last2day" gives "last", "2", "day". Spaces
	 * count as non-digits, so "last 2 day" matches too.
	 */
	public static final Pattern TIME_FRAME_PATTERN = Pattern.compile("(\\D+)(\\d+)(\\D+)");
	
	/**
	 * Substrings whose presence in the lowercased data marks a calendar-aligned timeframe; the set
	 * can be replaced through configuration, with year down to minute as the default.
	 */
	public Set<String> allowedFixedTimeFrames =  Configuration.getInstance().getPropertiesManager().getPropertyAsStringSet("complexQuery.computation.timeframes.allowedFixedTimeFrames",new   HashSet<String>(Arrays.asList( new String[] {"year","month","week","day","hour","minute"})));

	
	/**
	 * Format that convertToDate uses for range endpoints containing '/' or ':'; as an instance
	 * field, each operation holds its own formatter.
	 */
	public SimpleDateFormat	SIMPLE_DATE_FORMAT = new SimpleDateFormat( Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.timeframes.dateFormat", "dd/MM/yyyy HH:mm:ss"));
	
	protected String timeFrameStr = null;
	
	protected boolean isUsingFixedTimeFrame = false;
	
	private Properties props = null;
	
	

	
	@Override
	public void updateData() throws Exception {
		String opData = operationData;

		// Reset to the configured default on every call, so a key from an earlier updateData does
		// not survive when the new data yields none.
		timeFrameStr = Configuration.getInstance().getPropertiesManager().getProperty( "complexQuery.computation.timeframes.defaultKeys", "last1unit");
		
		if (StringUtil.isNotEmpty(opData)){
			
			int indexOfSemiColon = opData.indexOf(";");
			if (indexOfSemiColon>=0){

				
				// The substring keeps its leading ';' and is parsed with ';' and '=' as
				// separators; only the text before the first ';' goes on to timeframe conversion.
				String propsStr = opData.substring(indexOfSemiColon);
				
				props = ZalmerioUtil.getPropertiesFromString(propsStr, ";", "=", false);
				
				//update opData
				
				
				opData = opData.substring(0,indexOfSemiColon);
				
			}
			
			
			String tmpTimeFrameNames = convertToTimeFrame(opData);
			
			// A null or empty conversion keeps the default key.
			if (StringUtil.isNotEmpty(tmpTimeFrameNames)){
				this.timeFrameStr = tmpTimeFrameNames;
			}
			
		}
	}

	
	protected String convertToTimeFrame(String opData) {
		//last 1 day
	
		opData = opData.toLowerCase();
		
		Matcher matcher = TIME_FRAME_PATTERN.matcher(opData);
		

		// Set before any branch returns, so it also holds for ranges and null results;
		// "last2daybucket" contains "day" and sets it.
		isUsingFixedTimeFrame = isUsingFixedTimeFrame( opData);
		
		boolean isBucket = opData.endsWith("bucket");
		
		boolean isParallel = opData.contains("parallel");
		
		boolean isSimilar = opData.contains("similar");
		
		// A dash means an explicit range: "5-10" becomes "range#5-10". Any other count of
		// dash-separated parts returns null, so a dash inside an endpoint gives no range.
		if (opData.contains("-")){
			
			try{
				String []split = opData.split("-");
				// A ':' or '/' anywhere switches both endpoints to epoch milliseconds via
				// convertToDate; an exception there is caught below and yields null.
				boolean isDates = opData.contains("/") || opData.contains(":");
				if (split.length != 2){
					return null;
				}else{
					
					String startTime = split[0].trim();
					String endTime = split[1].trim();
					
					if (isDates){
						startTime = convertToDate(startTime);
						endTime = convertToDate(endTime);
					}
					
					return String.format("range#%s-%s",startTime,endTime);
					
				}
			}catch(Exception e){
				log.debug("Could not parse time frame info",e);
				
				return null;
			}
			
			
		}else{
		if (matcher.matches()) {

			try {
				// Non-bucket keys pass through unchanged; a bucket key keeps word and number and
				// swaps the unit for "unit", so "last2daybucket" gives "last2unit".
				if (!isBucket){
				   return opData;
				}else{
					String prefix = matcher.group(1);
					String timeAmount = matcher.group(2);
					String suffix = "unit";

					return  String.format("%s%s%s", prefix,timeAmount,suffix);
				}
			} catch (Exception e) {

				log.debug("Could not parse time frame info",e);
				
				return null;
			}
			
		}else if (isBucket){
			if (isParallel){
				return "previous1similiarbiggerunit";
			}else if (isSimilar){
				return "previous1similiarunit";
			}
			
			return null;
		}

	  }
		// Text that has no dash, does not match the pattern and is not a bucket is passed on
		// unchanged.
		return opData;
	}

	/**
	 * Substring test against each configured name, so "days" or "weekday" also count; a null set
	 * means never fixed.
	 */
	protected boolean isUsingFixedTimeFrame(String opData) {
		if (allowedFixedTimeFrames == null){
			return false;
		}
		
		for (String allowedFixedTimeFrame:allowedFixedTimeFrames) {
			if (opData.contains( allowedFixedTimeFrame)){
				return true;
			}
			
		}
		
		return false;
	}
	
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction(){
		SearchDataTimeframesComputationFunction result = new SearchDataTimeframesComputationFunction( timeFrameStr, isUsingFixedTimeFrame, props) ;
		
		// Columns are set up only when a key exists, and the same string serves as both the
		// function key and the statistics period map.
		if (timeFrameStr != null){
		    result.setAutoStatisticsPeriodsKeysMapString(timeFrameStr);
             result.initStatisticsColumns();
		}
		
		return result;
	}
	
	
	
	/**
	 * Parses with SIMPLE_DATE_FORMAT and returns milliseconds since the epoch as text.
	 */
	protected String convertToDate(String timeStamp){
		Date date = DateUtil.transformStringToDate(timeStamp, SIMPLE_DATE_FORMAT);
		
		long time = date.getTime();
		
		return String.valueOf( time);
	}

	/**
	 * Reports this operation as not an anomaly query, although it extends the anomaly statistics
	 * operation.
	 */
	@Override
	public boolean isAnomalyQuery() {
		 
		return false;
	}

	
	
}
