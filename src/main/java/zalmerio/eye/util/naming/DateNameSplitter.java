/*
 * Produces a name token from the current time, formatted with a pattern chosen by dateType. The
 * token is computed on the first getNameToken call and reused for every later call on the same
 * instance, so all names from it share one timestamp. setDateType maps a Calendar field constant
 * to a format, and clone rebuilds the formatter and calendar for the copy.
 */
package zalmerio.eye.util.naming;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Date naming pattern generate log name based on the current date and time,
 * taken the first time a name is requested
 */
public class DateNameSplitter extends LogNamePattern {
    public static final String LOG_NAME_PATTERN_TYPE = "dateNameSplitter";
    public static final String DATE_TYPE_ATT = "dateType";

    private int dateType;
    private Calendar dynamicDate;
    private DateFormat dateFormat;

    /**
     * Keys are Calendar field constants; HOUR uses the 12-hour hh and HOUR_OF_DAY the 24-hour HH.
     * A key not in this map leaves the current dateFormat unchanged.
     */
    private static final HashMap<Integer, String> DATE_TYPE_TO_DATE_FORAMT = 
        new HashMap<Integer, String>();
    static{
    	DATE_TYPE_TO_DATE_FORAMT.put(Calendar.YEAR, "yyyy");
        DATE_TYPE_TO_DATE_FORAMT.put(Calendar.MONTH, "yyyy.MM");
        DATE_TYPE_TO_DATE_FORAMT.put(Calendar.DAY_OF_MONTH, "yyyy.MM.dd");
        DATE_TYPE_TO_DATE_FORAMT.put(Calendar.HOUR_OF_DAY, "yyyy.MM.dd.HH");
        DATE_TYPE_TO_DATE_FORAMT.put(Calendar.HOUR, "yyyy.MM.dd.hh");
        DATE_TYPE_TO_DATE_FORAMT.put(Calendar.MINUTE, "yyyy.MM.dd.HH.mm");
    }

    private String datePostfix = null;


    @Override
    protected String getNameToken(LogNamingQuery query) {
        // The query is ignored; if no mapped dateType was ever set, a SimpleDateFormat with the
        // default pattern is created here.
        if (datePostfix == null) {
	    	long recoredTimeMili = System.currentTimeMillis();
	        if (dynamicDate == null) dynamicDate = Calendar.getInstance();
	        if (dateFormat == null) dateFormat = new SimpleDateFormat();
	        dynamicDate.setTimeInMillis(recoredTimeMili);
	        datePostfix = dateFormat.format(dynamicDate
	                .getTime());
        }
        return datePostfix;
    }

    @Override
    public String getType() {
        return "logName";
    }


    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        // A missing dateType attribute defaults to Calendar.YEAR, which gives a four-digit year
        // token.
        setDateType(
                XMLUtil.getAttribute(elem, DATE_TYPE_ATT, Calendar.YEAR));
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(DATE_TYPE_ATT, String.valueOf(dateType));
        return elem;
    }

    public int getDateType() {
        return dateType;
    }

    public void setDateType(int dateType) {
        this.dateType = dateType;
        String dateFormatStr = DATE_TYPE_TO_DATE_FORAMT.get(dateType);
        if (dateFormatStr != null) {
            dateFormat = new SimpleDateFormat(dateFormatStr);
        }
    }

    @Override
    public Object clone(){
    	DateNameSplitter result = null;
    	result = (DateNameSplitter) super.clone();
    	if (result != null){
    		// Nulling these and calling setDateType gives the copy its own SimpleDateFormat, since
    		// that class is not safe to share across threads; an unmapped type leaves the copy to
    		// create a default one lazily.
    		result.dateFormat = null;
    		result.dynamicDate = null;
    		result.setDateType(getDateType());
    	}
    	return result;
    }
}
