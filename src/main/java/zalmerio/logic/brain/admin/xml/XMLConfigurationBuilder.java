/*
 * Base for XML builders, giving a logger named after the runtime class and ids such as
 * "rule_<startMillis>_3" built from a prefix, the class-load time and a per-instance counter.
 */
package zalmerio.logic.brain.admin.xml;

import org.apache.log4j.Logger;

public abstract class XMLConfigurationBuilder {
	protected Logger log = Logger.getLogger(getClass());
	protected int counter = 0;
	protected static final String globalPrefix = String.valueOf(System.currentTimeMillis()); 
	
	public synchronized String generateId(String prefix){
		counter++;
		return (prefix + "_" + globalPrefix + "_" + counter);
	}
}
