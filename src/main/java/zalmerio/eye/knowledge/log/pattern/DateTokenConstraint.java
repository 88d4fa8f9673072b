/*
 * Base for checks that a date token must pass. Subclasses are registered by type name in a static
 * map, which lets configuration code turn a type attribute into a class name and create the
 * constraint by reflection.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public abstract class DateTokenConstraint implements Cloneable {

	public static final String DATE_TOKEN_CONSTRAINT_ELE =  "DateTokenConstraint";
	public static final String TYPE_ATT      =  "type";

	protected static final Logger log = Logger.getLogger(DateTokenConstraint.class);
	
	public abstract boolean tokenAccepted(DateTokenWrapper dateTokenWrapper);
	
	public abstract String getType();

	public static final HashMap<String, String> dateTokenContraintsClasses = new HashMap<String, String>();
	
	static{
		dateTokenContraintsClasses.put(NumberTokenConstraint.NUMBER_TYPE, NumberTokenConstraint.class.getName());
		dateTokenContraintsClasses.put(DateFormatTokenConstraint.DATE_FORMAT_TYPE, DateFormatTokenConstraint.class.getName());
	}

	/**
	 * Returns null for a null or unregistered type.
	 */
	public static String getClassName(String type){
		if (type == null){
			return null;
		}
		return dateTokenContraintsClasses.get(type);
	}
	
	public void setConfiguration(Element elem){
	}

	/**
	 * Returns null if cloning fails; subclasses copy their own mutable state after this shallow
	 * copy.
	 */
	public Object clone(){
		DateTokenConstraint constraint = null;
		try {
			constraint = (DateTokenConstraint)super.clone();
		} catch(CloneNotSupportedException e){
			log.error("Failed to clone DateTokenConstraint " + this, e);
		}
		return constraint;
	}	

}
