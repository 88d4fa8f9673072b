package zalmerio.logic.rules;

/**
 * <p>
 * Title: RuleCollections
 * </p>
 * 
 * <p>
 * Description: parent class for rule collections.
 * </p>
 *  
 */
public class RuleCollections implements Cloneable{

	/**
	 * Shallow copy; subclasses replace their rule arrays with cloned rules.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
