/*
 * Builds the list of data transformers that supply missing date parts for the date converters
 * found under a converter tree. The short form creates the list and delegates to the long form
 * with no header pattern; the long form visits each converter of type "date" in order and appends
 * at most one transformer per converter. Converters without a day of year get a
 * NoDateDataTransformer; the others get a NoYearDataTransformer only when they read no year digits
 * or verify the year. The "dateSource" property picks where the missing value comes from, and a
 * converter that gets a transformer throws when its source differs from the last non-null source
 * seen before it.
 */
package zalmerio.eye.admin.util;

import java.util.ArrayList;
import java.util.Properties;

import zalmerio.eye.admin.converters.ConvertersHelper;
import zalmerio.eye.admin.converters.DateZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.data.util.transformers.NoDateDataTransformer;
import zalmerio.eye.data.util.transformers.NoYearDataTransformer;

public class TransformersUtil {

	/**
	 * Returns a new list; headerPattern is null here, so the file-header fallback is never
	 * applied.
	 */
	public static ArrayList getDataTransformerOfDate(ZalmerioConverter head, int index) throws Exception {
		ArrayList result = new ArrayList();
		getDataTransformerOfDate(head, result, index, null);
		return result;
	}
	public static void getDataTransformerOfDate(ZalmerioConverter head, ArrayList transList, int index, String headerPattern) throws Exception {
		ArrayList converterList = ConvertersHelper.findConvertersByType(head, "date");
		if(converterList.size()>0) {
			String lastDateSource=null;
			for(int i=0;i<converterList.size();i++) {
				String dateSource = null;
				DateZalmerioConverter dateConverter = (DateZalmerioConverter)converterList.get(i);
				Properties prop = dateConverter.getProp();
				if(prop!=null && !prop.isEmpty()) 
					dateSource = prop.getProperty("dateSource");
				if(dateConverter.isHaveDayOfYear()==false){
					NoDateDataTransformer transformer = new NoDateDataTransformer();
					transformer.setDateIndex(dateConverter.getColumnIndex());
					boolean useHeaderPattern = true;
					// The flag stays on when no dateSource is given; an unrecognised dateSource
					// value turns it back on below.
					useHeaderPattern = (dateSource==null);
					if(dateSource!=null) {
						// lastDateSource keeps the last non-null source, so a converter without a
						// source in between does not reset it: "fileName", then none, then
						// "lastModified" still throws.
						if(lastDateSource!=null && !dateSource.equals(lastDateSource))
							throw new Exception("Pattern cannot contain different date sources ("+lastDateSource+", "+dateSource+")");						
						if(dateSource.equals("fileName")) {
							transformer.setUseDateFromFileName();
						} else if(dateSource.equals("lastModified")) {
							transformer.setUseDateFromFileLastModified();
						} else if(dateSource.equals("fileHeader")) {	        			
							transformer.setUseDateFromFileHeader();
						} else if(dateSource.equals("currentDate")) {	        			
							transformer.setUseDateFromCurrentTime();
						} else {
							useHeaderPattern = true;
						}
					}
					// A header pattern is used when dateSource is absent or matched none of
					// the known names.
					if(headerPattern!=null && useHeaderPattern)
						transformer.setUseDateFromFileHeader();
					transList.add(transformer);
				} else {
					// A converter with a day of year and a year that has digits and is not
					// verified adds nothing. Here an unknown source name sets no source and gets
					// no header fallback.
					if(dateConverter.getNumYearDigits()==0 || dateConverter.isVerifyYear()==true) {
						NoYearDataTransformer transformer = new NoYearDataTransformer(index, dateConverter.getDateFormat());
						transformer.setVerifyYear(dateConverter.isVerifyYear());
						if(dateSource!=null) {
							if(lastDateSource!=null && !dateSource.equals(lastDateSource))
								throw new Exception("Pattern cannot contain different date sources ("+lastDateSource+", "+dateSource+")");						
							if(dateSource.equals("fileName")) {
								transformer.setUseDateFromFileName();
							} else if(dateSource.equals("lastModified")) {
								transformer.setUseDateFromFileLastModified();
							} else if(dateSource.equals("fileHeader")) {	        			
								transformer.setUseDateFromFileHeader();
							} else if(dateSource.equals("currentDate")) {	        			
								transformer.setUseDateFromCurrentTime();
							}
						}
						transList.add(transformer);
					}
				}
	        	if(dateSource!=null)  {
	    			lastDateSource = dateSource;            		
	        	}

			}
		}		
	}
	
}
