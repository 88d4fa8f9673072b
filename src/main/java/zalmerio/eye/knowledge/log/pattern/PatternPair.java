package zalmerio.eye.knowledge.log.pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * cette classe associe deux termes avec un niveau de confiance optionnel
 *
 */
public class PatternPair {

    public static final String PAIR_ELE="Pair";
    public static final String FIRST_ATT="first";
    public static final String SECOND_ATT="second";
    public static final String CONFIDENCE_LEVEL_ATT="confidenceLevel";

    /**
     * Both terms default to "" rather than null, so getConfiguration can write them without a null
     * check.
     */
    String first="";
    String second="";
    /**
     * -1 means unset. Values below 0 are not written by getConfiguration.
     */
    int confidenceLevel=-1;

    public PatternPair() {
    }

    public PatternPair(String first,String second) {
    	this.first=first;
    	this.second=second;
    }
     
    
    /**
     * reads the pair from the given element
     */
    public void setConfiguration(Element elem) {
    	setFirst(XMLUtil.getAttribute(elem,FIRST_ATT,""));
    	setSecond(XMLUtil.getAttribute(elem,SECOND_ATT,""));
    	// A missing attribute reads back as -1, which matches the default that getConfiguration
    	// leaves out, so a write and read return the same values.
    	setConfidenceLevel(XMLUtil.getAttribute(elem,CONFIDENCE_LEVEL_ATT,-1));
    }
    /**
     * returns the pair as an element; the confidence level is written only when set
     */
    public Element getConfiguration(Document doc) {
 	Element pairElem=doc.createElement(PAIR_ELE);
    	pairElem.setAttribute(FIRST_ATT,first);
    	pairElem.setAttribute(SECOND_ATT,second);
    	if(confidenceLevel>=0)
    		pairElem.setAttribute(CONFIDENCE_LEVEL_ATT,String.valueOf(confidenceLevel));
    	
    	return pairElem;
    }

	public int getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(int level) {
		this.confidenceLevel = level;
	}

	
	/**
	 * @return Returns the first.
	 */
	public String getFirst() {
		return first;
	}
	/**
	 * @param first The first to set.
	 */
	public void setFirst(String first) {
		this.first = first;
	}
	/**
	 * @return Returns the second.
	 */
	public String getSecond() {
		return second;
	}
	/**
	 * @param second The second to set.
	 */
	public void setSecond(String second) {
		this.second = second;
	}

}
