package zalmerio.eye.knowledge.log;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * General configuration used to verify result for a log source
 *
 */
public class ResultVerificationInfo {

	protected static final Logger log = Logger.getLogger(ResultVerificationInfo.class);
	
	
	public static final String RESULT_VERIFICATION_ELE        = "ResultVerification";
	public static final String MASK_VERIFICATION_ATT     = "maskVerification";
	public static final String EMPTY_PATTERN_ATT         = "emptyPattern";

	
	protected boolean maskVerification = false; // If true then parsed result record will be verified using log mask: all columns should be valid based on types
	protected Pattern emptyPattern = null; // Values matching this regular expression are considered valid empty values
	
	public ResultVerificationInfo(){		
	}
	
	/**
	 * Reads the attributes from the element. An invalid empty-pattern regex is logged, and the
	 * previous pattern is kept.
	 */
	public void setConfiguration(Element elem){
		
		setMaskVerification(XMLUtil.getAttribute(elem, MASK_VERIFICATION_ATT, false));
		
		String emptyPatternText = XMLUtil.getAttribute(elem, EMPTY_PATTERN_ATT, (String)null);

		if (emptyPatternText != null && emptyPatternText.length()> 0){
			try {
				setEmptyPattern(Pattern.compile(emptyPatternText));
			} catch(Exception e){
				log.error("Failed to set empty pattern");
			}
		}		
	}
	
	/**
	 * Writes attributes that setConfiguration reads back. The empty pattern is omitted when unset.
	 */
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(RESULT_VERIFICATION_ELE);
		
		if (emptyPattern != null){
			elem.setAttribute(EMPTY_PATTERN_ATT, emptyPattern.pattern());
		}
		
		elem.setAttribute(MASK_VERIFICATION_ATT, String.valueOf(isMaskVerification()));
		
		return elem;
	}
	
	public boolean isMaskVerification() {
		return maskVerification;
	}
	
	public void setMaskVerification(boolean maskVerification) {
		this.maskVerification = maskVerification;
	}

	public Pattern getEmptyPattern() {
		return emptyPattern;
	}

	public void setEmptyPattern(Pattern emptyPattern) {
		this.emptyPattern = emptyPattern;
	}		
}
