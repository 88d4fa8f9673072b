/*
 * Accepts a date token when it contains a match for an optional regular expression and one of two
 * message formats built around datePattern can parse it. The formats are built lazily in the
 * token's locale and cached with that locale, so they are rebuilt when the locale changes. clone
 * copies the formats so that copies do not share format objects. setDatePattern must run before
 * the first tokenAccepted call.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import zalmerio.eye.data.util.ZalmerioMessageFormat;
import zalmerio.eye.util.XMLUtil;

public class DateFormatTokenConstraint extends DateTokenConstraint {

	public static final String DATE_PATTERN_ATT = "datePattern";
	public static final String REGEXP_ATT = "regexp";
	
	public static String DATE_FORMAT_TYPE = "dateFormat";	
	
	protected String datePattern;
	protected String regexp;
	protected MessageFormat[] formats;
	protected Pattern pattern;
	protected Locale locale;
	
	public boolean tokenAccepted(DateTokenWrapper dateTokenWrapper) {
		Locale wrapperLocale = dateTokenWrapper.getLocale();
		String token = dateTokenWrapper.getToken();
		
		if (pattern != null){
			Matcher matcher = pattern.matcher(token);
			if (!matcher.find()){
				return false;
			}
		}
		
		// Rebuild when no formats exist yet or the locale differs; with a null locale the formats
		// are rebuilt on every call.
		if (formats == null || wrapperLocale != locale || locale == null || 
				(wrapperLocale != null && !wrapperLocale.equals(locale))){
			locale = wrapperLocale;
			updateZalmerioFormats(wrapperLocale);
		}		
				
		// The first format allows leading text before the date, and the second expects the date at
		// the start. Parse failures are ignored and the next format is tried.
		for (int i = 0; formats != null && i < formats.length; i++){
			try {
				 Object[] result = formats[i].parse(token);
				 if (result != null){
					 return true;
				 }
			} catch(Exception e){}
		}
		
		return false;
	}

	public String getType() {
		return DateFormatTokenConstraint.DATE_FORMAT_TYPE;
	}
	
	protected void updateZalmerioFormats(Locale locale){
		// A blank pattern is quoted so that it is read as literal text.
		if (datePattern.trim().length() == 0){
			datePattern = "'" + datePattern + "'";
		}
		
		ZalmerioMessageFormat[] formats = {			
				new ZalmerioMessageFormat("{1}{0,date,"+datePattern+"}"),
				new ZalmerioMessageFormat("{0,date,"+datePattern+"}")};
		
		// With a locale, argument 0 uses a SimpleDateFormat for that locale, so month and day
		// names follow it.
		if (locale != null){
			SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, locale);
			for (int i = 0; i < formats.length; i++) {
				ZalmerioMessageFormat zalmerioMessageFormat = formats[i];		
				zalmerioMessageFormat.setFormatByArgumentIndex(0, dateFormat);		
				zalmerioMessageFormat.setThrowExceptions(false);
			}
		} else {
			for (int i = 0; i < formats.length; i++) {
				ZalmerioMessageFormat zalmerioMessageFormat = formats[i];							
				zalmerioMessageFormat.setThrowExceptions(false);
			}
		}
		
		this.formats = formats;
	}
	
	
	public void setConfiguration(Element elem){
		setDatePattern(XMLUtil.getAttribute(elem, DATE_PATTERN_ATT, (String) null));
		setRegexp(XMLUtil.getAttribute(elem, REGEXP_ATT, (String) null));
	}
	
	public Object clone(){
		DateFormatTokenConstraint result = null;
		
		result = (DateFormatTokenConstraint)super.clone();
		if (result != null && formats != null && formats.length > 0){
			MessageFormat[] messageFormats = new MessageFormat[formats.length];
			for  (int i = 0; i < formats.length;i++){
				messageFormats[i] = (MessageFormat)formats[i].clone();
			}
			result.formats = messageFormats;
		}
		
		return result;		
	}
	

	public String getDatePattern() {
		return datePattern;
	}

	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}

	public String getRegexp() {
		return regexp;
	}

	public void setRegexp(String regexp) {
		this.regexp = regexp;
		
		// A null or empty value leaves any earlier compiled pattern in place; an invalid
		// expression makes Pattern.compile throw.
		if (regexp != null && regexp.length() > 0){
			pattern = Pattern.compile(regexp);
		}
	}
}
