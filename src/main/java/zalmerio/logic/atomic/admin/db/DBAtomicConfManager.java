/*
 * Concrete configuration manager used by the database builder; it adds no members.
 */
package zalmerio.logic.atomic.admin.db;

import zalmerio.logic.atomic.data.AtomicConfigurationManager;

public class DBAtomicConfManager extends AtomicConfigurationManager{
	
}
