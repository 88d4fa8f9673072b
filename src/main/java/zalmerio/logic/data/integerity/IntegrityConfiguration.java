/*
 * Gives one shared instance, created when the class loads, of a data service whose SQL lookups use
 * the "integrity" module; getInstance always returns that instance.
 */
package zalmerio.logic.data.integerity;

import zalmerio.logic.data.DataService;

public class IntegrityConfiguration extends DataService {

	protected static final String INTEGRITY_SQL_MODULE = "integrity";

	private static final IntegrityConfiguration current = new IntegrityConfiguration();
	private IntegrityConfiguration(){
		className = IntegrityConfiguration.class.getName();
		setSqlModule(INTEGRITY_SQL_MODULE);
	}

	public static synchronized IntegrityConfiguration getInstance(){
		return current;
	}
}
