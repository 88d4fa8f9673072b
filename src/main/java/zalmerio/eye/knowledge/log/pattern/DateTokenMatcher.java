/*
 * Describes one date or time token that a pattern may use, read from an XML element. It holds the
 * kind of token, its date pattern value, its group, the patterns it excludes or requires, the
 * characters allowed before it, and child constraints created by type through the
 * DateTokenConstraint registry. DateDetectionHelper reads these fields to order and filter
 * matchers while a pattern path is built.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class DateTokenMatcher implements Cloneable {

	public static final String DATE_TOKEN_MATCHER_ELE =  "DateTokenMatcher";
	public static final String TYPE_ATT              =  "type";
	public static final String VALUE_ATT             =  "value";
	public static final String EXCLUDE_ATT           =  "exclude";
	public static final String GROUP_ATT             =  "group";
	public static final String REQUIRES_ATT          =  "requires";
	public static final String ALLOWED_PRECEDING_DELIMITERS = "allowedPrecedingDelimiters";
	
	public static final String NUMBER_TYPE      = "number";
	public static final String STRING_TYPE      = "string";
	public static final String COMBINED_TYPE      = "combined";

	public static final String DATE_GROUP  = "date";
	public static final String TIME_GROUP  = "time";
	
	
	protected String type = null;
	protected String value = null;
	/**
	 * A raw comma-separated list, split each time DateDetectionHelper checks usability.
	 */
	protected String exclude = null;
	protected String group = null;
	/**
	 * Split on commas at configuration; each entry may hold ';'-separated alternatives, one of
	 * which must be on the path.
	 */
	protected String[] requiresMatchers = null;
	/**
	 * Holds one single-character string per allowed character.
	 */
	protected HashSet<String> allowedPrecedingDelimiters = null;
	
	protected List<DateTokenConstraint> constraints;
	
	protected static final Logger log = Logger.getLogger(DateTokenMatcher.class);

	public DateTokenMatcher(){				
	}
	
	public DateTokenMatcher(String type, String value, String group){		
		this.type = type;
		this.value = value;
		this.group = group;
	}
	
	public void setConfiguration(Element elem) {
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, (String)null));
		setValue(XMLUtil.getAttribute(elem, VALUE_ATT, (String)null));
		setExclude(XMLUtil.getAttribute(elem, EXCLUDE_ATT, (String)null));
		setGroup(XMLUtil.getAttribute(elem, GROUP_ATT, (String)null));
		String requiresStr = XMLUtil.getAttribute(elem, REQUIRES_ATT, (String)null);
		if (requiresStr != null && requiresStr.length() > 0){
			setRequiresMatchers(requiresStr.split(","));
		}
		String allowedPrecedingDelimitersStr = XMLUtil.getAttribute(elem, ALLOWED_PRECEDING_DELIMITERS, (String)null);
		if (allowedPrecedingDelimitersStr != null && allowedPrecedingDelimitersStr.length() > 0){
			allowedPrecedingDelimiters = new HashSet<String>();
			int len = allowedPrecedingDelimitersStr.length();
			// Example: the attribute " [-" gives the set {" ", "[", "-"}.
			for (int i = 0; i < len; i++){
				allowedPrecedingDelimiters.add(String.valueOf(allowedPrecedingDelimitersStr.charAt(i)));
			}
		}
		
		// Children with no type, with an unregistered type, or whose class is not a
		// DateTokenConstraint are skipped. The list is set whenever any child element exists, so
		// it can end up empty; with no child elements it is left unchanged.
		List list = XMLUtil.getChildsElementsByTagName(elem, DateTokenConstraint.DATE_TOKEN_CONSTRAINT_ELE);

		if (list != null && list.size() > 0){
			List<DateTokenConstraint> constraints = new ArrayList<DateTokenConstraint>();
			for (int i = 0; i < list.size(); i++){
				Element constraintElem = (Element) list.get(i);
				String constraintType  = XMLUtil.getAttribute(constraintElem, DateTokenConstraint.TYPE_ATT, (String)null);
				
				if (constraintType != null){
					String clsName = DateTokenConstraint.getClassName(constraintType);
									
					if (clsName != null && clsName.length() > 0){
						Object instance = Configurator.createInstance(clsName);
						
						if (instance instanceof DateTokenConstraint){
							DateTokenConstraint constraint = (DateTokenConstraint)instance;
							
							constraint.setConfiguration(constraintElem);
							
							constraints.add(constraint);				
						}
					}					
				}			
			}
			
			setConstraints(constraints);
		}
	}
	
	/**
	 * The three type checks compare against fixed names, and a null type fails all of them.
	 */
	public boolean isNumber(){
		return type != null && type.equals(NUMBER_TYPE);
	}
	
	public boolean isString(){
		return type != null && type.equals(STRING_TYPE);
	}	
	
	public boolean isCombined(){
		return type != null && type.equals(COMBINED_TYPE);
	}	
	
	/**
	 * Each constraint is cloned so that copies can cache formats independently, and constraints
	 * whose clone returns null are dropped. The requires array and the delimiter set stay shared
	 * with the original.
	 */
	public Object clone(){
		DateTokenMatcher matcher = null;
		try {
			matcher = (DateTokenMatcher)super.clone();
			if (constraints != null){
				List<DateTokenConstraint> list = new ArrayList<DateTokenConstraint>();
				for (int i = 0; i < constraints.size(); i++){
					DateTokenConstraint constraint = (DateTokenConstraint)constraints.get(i).clone();
					if (constraint != null){
						list.add(constraint);
					}
				}
				matcher.setConstraints(list);
			}
		} catch(CloneNotSupportedException e){
			log.error("Failed to clone DateTokenMatcher "+ this,e);
		}
		return matcher;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getExclude() {
		return exclude;
	}

	public void setExclude(String exclude) {
		this.exclude = exclude;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String[] getRequiresMatchers() {
		return requiresMatchers;
	}

	public void setRequiresMatchers(String[] requiresMatchers) {
		this.requiresMatchers = requiresMatchers;
	}

	public List<DateTokenConstraint> getConstraints() {
		return constraints;
	}

	public HashSet<String> getAllowedPrecedingDelimiters() {
		return allowedPrecedingDelimiters;
	}

	public void setAllowedPrecedingDelimiters(
			HashSet<String> allowedPrecedingDelimiters) {
		this.allowedPrecedingDelimiters = allowedPrecedingDelimiters;
	}

	public void setConstraints(List<DateTokenConstraint> constraints) {
		this.constraints = constraints;
	}

}
