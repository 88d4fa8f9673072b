package zalmerio.eye.knowledge.log.pattern;

import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.log.pattern.types.PatternTypes;
import zalmerio.eye.util.XMLUtil;

/**
 * Classe designed to hold a patternRegExp.<BR>
 * Pour cela on indiquera une regExp utilisee telle que "\d\d:\d\d" par exemple.<BR>
 * Le type resultat de cette evaluation peut etre indique par l'intermediaire de resultType, ou un nom par resultName.<BR>
 * Le niveau de confiance (confidenceLevel) peut etre defini; il n'est ecrit dans la configuration que s'il est positif ou nul.<BR>
 * Des groupes (PatternRegExpGroup) peuvent etre associes a la regExp.
 */
public class PatternRegExp {

    public static final String PATTERN_REGEXP_ELE="PatternRegExp";
    public static final String VALUE_ATT="value";
    public static final String ALL_TEXT_ATT="allText";
    public static final String RESULT_TYPE_ATT="resultType";
    public static final String RESULT_NAME_ATT="resultName";
    public static final String CONFIDENCE_LEVEL_ATT="confidenceLevel";
    public static final String IS_COMPLETE_ATT="isComplete";


    protected String value="";
    protected Pattern pattern=null;
    protected String resultType=null;
    protected String resultName=null;
    /**
     * -1 means unset. Any negative value is left out of the written element and reads back as -1.
     */
    protected int confidenceLevel=-1;
    protected boolean isAllText=false;
    protected PatternRegExpGroup[] groups=null;
    protected boolean isComplete=false;

    public PatternRegExp() {
    }

    public PatternRegExp(String chars) {
    	value=chars;
    }

     
    /**
     * reads the regExp and its groups from the given element
     */
    public void setConfiguration(Element elem) {
    	setValue(XMLUtil.getAttribute(elem,VALUE_ATT,""));
    	setConfidenceLevel(XMLUtil.getAttribute(elem,CONFIDENCE_LEVEL_ATT,-1));
    	// A missing result type reads as null, and setResultType then passes that null on to
    	// PatternTypes.getRealType.
    	setResultType(XMLUtil.getAttribute(elem,RESULT_TYPE_ATT,null));
    	setResultName(XMLUtil.getAttribute(elem,RESULT_NAME_ATT,null));
    	setAllText(XMLUtil.getAttribute(elem,ALL_TEXT_ATT,false));
    	setComplete(XMLUtil.getAttribute(elem,IS_COMPLETE_ATT,false));
    	//patternRegExpGroups
    	List list=XMLUtil.getChildsElementsByTagName(elem,"PatternRegExpGroup");
    	// The group array is always replaced, and becomes an empty array when the element has no
    	// PatternRegExpGroup children.
    	groups= new PatternRegExpGroup[list.size()];
    	for(int i=0;i<list.size();i++){
    		Element e=(Element)list.get(i);
    		groups[i]=new PatternRegExpGroup();
    		groups[i].setConfiguration(e);
    	}
    	
    }
    public Element getConfiguration(Document doc) {
 	Element elem=doc.createElement(PATTERN_REGEXP_ELE);
    	elem.setAttribute(VALUE_ATT,value);
    	// isComplete and allText are always written, even when false. resultType and resultName
    	// are written only when not null.
    	elem.setAttribute(IS_COMPLETE_ATT,String.valueOf(isComplete()));
    	if(resultType!=null)
    		elem.setAttribute(RESULT_TYPE_ATT,resultType);
    	if(resultName!=null)
    		elem.setAttribute(RESULT_NAME_ATT,resultName);
    	if(confidenceLevel>=0)
    		elem.setAttribute(CONFIDENCE_LEVEL_ATT,String.valueOf(confidenceLevel));

    	elem.setAttribute(ALL_TEXT_ATT,String.valueOf(isAllText()));
    	if(groups!=null)
    	    	for(int i=0;i<groups.length;i++){
    	    	    	Element e=groups[i].getConfiguration(doc);
    	    	    	// A group that returns a null element is skipped instead of being
    	    	    	// appended.
    	    	    	if(e!=null) 
    	    	    	   elem.appendChild(e);
     	    		}

    	return elem;
    }
	/**
	 * @return le niveau de confiance de ce pattern
	 */
	public int getConfidenceLevel() {
		return confidenceLevel;
	}
	
	/**
	 * @param level le niveau de confiance
	 */
	public void setConfidenceLevel(int level) {
		this.confidenceLevel = level;
	}
	/**
	 * @return la valeur
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * @param value la valeur
	 */
	public void setValue(String value) {
		this.value = value;
		// The regExp is compiled as soon as it is set, so a bad expression fails here with
		// PatternSyntaxException instead of failing when it is later matched. A null value clears
		// the compiled pattern.
		if(value!=null)
		    this.setPattern(Pattern.compile(value,0));
		else
		    this.setPattern(null);
	}
	
	/**
	 * @return le pattern
	 */
	public Pattern getPattern() {
		return pattern;
	}
	
	/**
	 * @param pattern le pattern
	 */
	public void setPattern(Pattern pattern) {
		// Sets the compiled pattern without touching value, so the two can stop matching each
		// other.
		this.pattern = pattern;
	}
	/**
	 * @return le nom de resultat obtenu en appliquant le pattern
	 */
	public String getResultName() {
		return resultName;
	}
	/**
	 * @param name le nom de resultat obtenu en appliquant le pattern
	 */
	public void setResultName(String name) {
		this.resultName = name;
	}
	/**
	 * @return le type de resultat obtenu en appliquant le pattern
	 */
	public String getResultType() {
		return resultType;
	}
	/**
	 * @param name le type de resultat obtenu en appliquant le pattern
	 */
	public void setResultType(String name) {
	    // The stored type is the one returned by PatternTypes.getRealType, which may differ from
	    // the name passed in.
	    this.resultType = PatternTypes.getRealType(name);
	}
	
	/**
	 * @return le pattern doit etre applique sur tout le texte
	 */
	public boolean isAllText() {
		return isAllText;
	}
	/**
	 * @param isAllText le pattern doit etre applique sur tout le texte
	 */
	public void setAllText(boolean isAllText) {
		this.isAllText = isAllText;
	}
	
	
	/**
	 * @return les groups de ce pattern
	 */
	public PatternRegExpGroup[] getGroups() {
		return groups;
	}
	
	/**
	 * @param patternGroups les groups de ce pattern
	 */
	public void setGroups(PatternRegExpGroup[] patternGroups) {
		this.groups = patternGroups;
	}

	public boolean isComplete() {
	    return isComplete;
	}

	public void setComplete(boolean isComplete) {
	    this.isComplete = isComplete;
	}
}
