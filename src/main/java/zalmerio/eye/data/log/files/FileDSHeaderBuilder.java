/*
 * Builds the header of a log data source with one of three strategies, tried in order by
 * createHeader. It can read the first usable record through a configured record builder, take the
 * file's last-modified time, or scan the first rows for text that matches a date regex and parse
 * that text with a date format. Settings are written to and read from XML attributes, plus a
 * nested RecordBuilder element. The regex strategy only applies after updateDateFormat, or the
 * setters, have filled in datePattern and dateFormat. Both reading strategies save the data source
 * position, rewind, and move back to the saved position afterwards.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.log.AbstractLogDSHeaderBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class FileDSHeaderBuilder extends AbstractLogDSHeaderBuilder {

    public static final String RECORDS_TO_CHECK_ATT = "recordsToCheck";
    public static final String DATE_INDEX_ATT       = "dateIndex";
    public static final String USE_FILE_TIME_ATT    = "useFileTime";
    
    /**
     * Read from the "maxNumberOfRowsToCheckForHeaderDate" property, falling back to 10; it seeds
     * numberOfRecordsToCheck and is used again by updateDateFormat when no positive row count is
     * given.
     */
    protected int defaultMaxRowsToCheck = Configuration.getInstance().getPropertiesManager()
                                    .getPropertyAsInt("maxNumberOfRowsToCheckForHeaderDate", 10);
    
    // builder used to read the header record
    protected LogRecordBuilder builder;
    
    // date format pattern
    protected String dateFormat;
    /**
     * Set together with groupNumber by updateDateFormat, and used only by the regex strategy of
     * createHeader.
     */
    protected Pattern datePattern;
    /**
     * Created from dateFormat on the first regex scan and reused after that.
     */
    protected SimpleDateFormat sdf;
    // capturing group number in the date pattern
    protected int groupNumber = 0;
    // number of records to check 
    int numberOfRecordsToCheck = defaultMaxRowsToCheck;
    
    // if set, date index in the header data
    protected int dateIndex = -1;
    
    // if true, use file timestamp get date
    protected boolean useFileTime = false;
    
    @Override
	public Element getConfiguration(Document doc)
	{
		// The nested builder element is added only when a builder is set, so setConfiguration
		// leaves the builder alone for an element without one.
		Element e = super.getConfiguration(doc);	
		if(builder != null)
			e.appendChild(builder.getConfiguration(doc));
		
		e.setAttribute(RECORDS_TO_CHECK_ATT, String.valueOf(numberOfRecordsToCheck));
		e.setAttribute(DATE_INDEX_ATT, String.valueOf(dateIndex));
		e.setAttribute(USE_FILE_TIME_ATT, String.valueOf(isUseFileTime()));
		return e;
	}
	
    @Override
    public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		// An absent recordsToCheck attribute gives 1000 here, not the property-based default. A
		// dateIndex of -1 means the header fields are scanned for the first Date.
		setNumberOfRecordsToCheck( XMLUtil.getAttribute(elem, RECORDS_TO_CHECK_ATT, 1000) );
		setDateIndex( XMLUtil.getAttribute(elem, DATE_INDEX_ATT, -1) );
		setUseFileTime( XMLUtil.getAttribute(elem, USE_FILE_TIME_ATT, false) );
		
		Element builderElem = XMLUtil.getFirstElementByTagName(elem, "RecordBuilder");
		if(builderElem != null)
		{
			// The builder class is looked up by the element's classKey attribute under
			// DATA_BUILDER; if nothing is created, the current builder is kept.
			builder = (LogRecordBuilder) Configuration.getInstance().getClassResourceManager()
													.createObjectByKey("DATA_BUILDER", 
													builderElem.getAttribute("classKey"));
			if(builder != null)
			{
				builder.setConfiguration(builderElem);
				setBuilder(builder);
			}
		}
	}
	
    @Override
    public LogDataSourceHeader createHeader(LogDataSource ds)
    {
        // A null data source gives null, not an empty header.
        if(ds == null)
            return null;
        
        LogDataSourceHeader result = new LogDataSourceHeader();
        result.setDataSourceId(ds.getID());
        
        // The builder strategy takes precedence, so useFileTime and the date regex are ignored
        // whenever a builder is set.
        if(builder != null)
        {
            DataReference ref = null;
            try {
                // The current position is saved before rewinding so the caller's place can be
                // restored below.
                ref = ds.getRef();
                ds.goStart();

                // Reset comes before attaching the source so that state from an earlier call does
                // not carry over.
                builder.reset();
                builder.setDataSource(ds);

                zalmerio.eye.data.Record rec = null;
                // Up to numberOfRecordsToCheck records are read, and null records or records of
                // special type 2 are skipped. With a limit of 10, if records one to three are type
                // 2 and record four is not, record four becomes the header. If none qualifies, rec
                // stays null and only the id is set.
                for(int i=0; i < numberOfRecordsToCheck; i++)
                {
                    rec = builder.buildNextRecord();
                    if(rec == null || rec.isSpecialType(2))
                            rec = null;
                    else
                        break;
                }		

                if(rec != null)
                {
                    Object[] data = rec.getAllFields();
                    if(data != null)
                    {
                        // With a fixed dateIndex, the field is cast directly. An index out of
                        // range or a non-Date value throws, which lands in the catch and leaves
                        // only the id.
                        result.setHeaderData(data);
                        // set the date if any
                        if(dateIndex == -1)
                        {
                            // scan the header to find the first Date
                            for(int i=0; i < data.length; i++)
                            {
                                if(data[i] instanceof Date)
                                {
                                    result.setDataSourceDate((Date) data[i]);
                                    break;
                                }
                            }
                        } else
                            result.setDataSourceDate((Date) data[dateIndex]);
                    }
                }

                // return to the original position
                if(ref != null)
                    ds.goToByRef(ref);
                
                return result;
                
            } catch (Exception e) {
                // After an exception the position is restored, and a result holding only the id is
                // returned by the final return.
                log.error("Failed to create meta data with builder", e);
                try {
                    if(ref != null)
                        ds.goToByRef(ref);
                } catch (Exception e2) {
                    log.error("Failed to restore data source position", e2);
                }
                result = new LogDataSourceHeader();
                result.setDataSourceId(ds.getID());
            }
        } else if(isUseFileTime())
        {
        	// use file timestamp
        	if(ds instanceof FileDataSource)
        	{
        		// Applies only to FileDataSource. File.lastModified returns 0 when the time cannot
        		// be read, and the check below then leaves the date unset.
        		File f = ((FileDataSource) ds).getFile();
        		if(f != null)
        		{
        			long time = f.lastModified();
        			if(time > 0)
        			{
        				result.setDataSourceDate(new Date(time));
        				// The date is flagged as not forward; no header data is set in this
        				// branch.
        				result.setDateForward(false);
        			}
        		}
        	}
        }
        else if(datePattern != null && groupNumber >= 0 && dateFormat != null)
        {
            // Runs only when datePattern and dateFormat are set and groupNumber is not negative;
            // otherwise the header holds just the id.
            DataReference ref = null;
            try {
                if(sdf == null)
                    sdf = new SimpleDateFormat(dateFormat);

                ref = ds.getRef();
                ds.goStart();

                // go over numberOfRecordsToCheck rows
                for(int i=0; i < numberOfRecordsToCheck; i++)
                {
                    // Raw rows are read directly from the source; a null result means the data has
                    // ended, so the scan stops early.
                    LogDataSourceResult dsResult = ds.nextLogResult();
                    if(dsResult == null)
                        break;
                    
                    Object value = dsResult.getValue();
                    if(value instanceof String)
                    {
                        Matcher m = datePattern.matcher((String) value);
                        if(m.find())
                        {
                            // A groupNumber of 0 takes the whole match.
                            String dateStr = m.group(groupNumber);
                            if(dateStr != null)
                            {
                                try {
                                    // A parse failure is logged and the scan moves to the next
                                    // row, so the first row that parses wins.
                                    Date d = sdf.parse(dateStr);
                                    if(d != null)
                                    {
                                        result.setDataSourceDate(d);
                                        break;
                                    }
                                } catch (Throwable t)
                                {
                                    log.error("Failed to parse date " + dateStr, t);
                                }
                            }
                        }
                    }
                }
                
                // return to the original position
                if(ref != null)
                    ds.goToByRef(ref);

            } catch (Exception e) {
                log.error("Failed to create meta data with builder", e);
                try {
                    if(ref != null)
                        ds.goToByRef(ref);
                } catch (Exception e2) {
                    log.error("Failed to restore data source position", e2);
                }
            }
        }
        // The file-time branch, the regex branch and the case with no strategy all return here;
        // the builder branch returns early unless it failed.
        return result;
    }

    public LogRecordBuilder getBuilder() {
        return builder;
    }

    public void setBuilder(LogRecordBuilder builder) {
        this.builder = builder;
    }

    public void updateDateFormat(MultiPatternsParser multiPatternsParser)
    {
        String headerDatePattern = null;
        // This local pattern hides the field of the same name. It picks up a "headerDatePattern =
        // value" entry ended by ';' or ','. For "headerDatePattern=yyyy-MM-dd;headerDateRows=5" it
        // yields "yyyy-MM-dd", and the second pattern then yields 5 rows.
        Pattern datePattern = Pattern.compile("headerDatePattern\\s*=\\s*([^;,]+)");
        
        if(multiPatternsParser != null)
        {
            int count = multiPatternsParser.getPatternsParsersCount();
            
            if(count > 0)
            {
                // Parsers are checked in index order, and the first one with a non-empty
                // headerDatePattern decides; later parsers are not looked at.
                for(int i=0; i < count; i++)
                {
                    PatternsParser parser = multiPatternsParser.getPatternsParserAt(i);
                    String pattern = parser.getZalmerioPattern();
                    Matcher m = datePattern.matcher(pattern);
                    
                    if(m.find())
                    {
                        headerDatePattern = m.group(1);
                        if(headerDatePattern != null && headerDatePattern.length() > 0)
                        {
                            // check rows to search
                            Pattern dateRowsPattern = Pattern.compile("headerDateRows\\s*=\\s*([^;,]+)");
                            Matcher dateRowsMatcher = dateRowsPattern.matcher(pattern);
                            
                            int numRowsToCheck = -1;
                            if(dateRowsMatcher.find())
                            {
                                // A non-numeric value makes Integer.parseInt throw
                                // NumberFormatException out of this method.
                                String rowsToCheckStr = dateRowsMatcher.group(1);
                                if(rowsToCheckStr != null && rowsToCheckStr.length() > 0)
                                    numRowsToCheck = Integer.parseInt(rowsToCheckStr);
                            }
                            
                            // -1 is passed when there is no headerDateRows entry, which makes the
                            // overload fall back to the default row count.
                            updateDateFormat(headerDatePattern, numRowsToCheck);
                            break;
                        }
                    }
                }
            }
        }
        
    }
    
    public void updateDateFormat(String dateFormat, int maxRowsToCheck)
    {
        this.dateFormat = dateFormat;
        
        // A zero or negative count restores defaultMaxRowsToCheck, so it does not keep a previous
        // custom value.
        if(maxRowsToCheck > 0)
            numberOfRecordsToCheck = maxRowsToCheck;
        else
            numberOfRecordsToCheck = defaultMaxRowsToCheck;
        
        // The format is turned into a regex by DateUtil, and the wrapper supplies the compiled
        // pattern and capture group. If the wrapper is null, datePattern and groupNumber keep
        // their old values, but dateFormat is already replaced.
        String dateRegExp = DateUtil.convertDatePatternToRegExp(dateFormat, true);
        // build the pattern and capturing group for the date regexp
        ZalmerioUtil.RegexpWrapper wrapper = ZalmerioUtil.getRegexpWrapper(dateRegExp, false);
        if(wrapper != null)
        {
            Pattern p = wrapper.p;
            int group = wrapper.group;
            datePattern = p;
            groupNumber = group;
            
            // capture the group from the date pattern
            if(group > 0)
            {
                // replace groups
                dateRegExp = dateRegExp.replaceAll("\\([^\\)]+\\)", "\\\\((.+)\\\\)");

                // The rewritten regex is matched against the format text itself. The captured
                // text, with its parentheses removed, becomes the dateFormat later handed to
                // SimpleDateFormat.
                p = Pattern.compile(dateRegExp);
                Matcher m = p.matcher(dateFormat);
                if(m.find())
                {
                    // get the values
                    dateFormat = m.group(1);
                    dateFormat = dateFormat.replaceAll("[\\(\\)]", "");
                    
                    this.dateFormat = dateFormat;
                }
            }
        }
    }
    
    public Pattern getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(Pattern datePattern) {
        this.datePattern = datePattern;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public int getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(int groupNumber) {
        this.groupNumber = groupNumber;
    }

	public int getDateIndex() {
		return dateIndex;
	}

	public void setDateIndex(int dateIndex) {
		this.dateIndex = dateIndex;
	}

	public int getNumberOfRecordsToCheck() {
		return numberOfRecordsToCheck;
	}

	public void setNumberOfRecordsToCheck(int numberOfRecordsToCheck) {
		this.numberOfRecordsToCheck = numberOfRecordsToCheck;
	}

	public boolean isUseFileTime() {
		return useFileTime;
	}

	public void setUseFileTime(boolean useFileTime) {
		this.useFileTime = useFileTime;
	}
    
}
