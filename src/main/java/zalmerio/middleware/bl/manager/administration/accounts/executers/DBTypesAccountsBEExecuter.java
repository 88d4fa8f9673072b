/*
 * Returns the database types described in a JSON file at a fixed relative path, loaded as a DBType
 * array through the inherited loadFile. No audit entry is written.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.databases.DBType;

public class DBTypesAccountsBEExecuter extends BEExecuter{


	protected static final String RELATIVE_JSON_PATH = "administration/accounts/type/db/types/databasesTypes.json";
	
	@Override
	public AuditMessage getAuditMessage(){
		return NO_AUDIT;
	}
	
	@Override
	protected Object executeProcess() throws Exception {
		
		DBType[] dbTypes = loadFile(RELATIVE_JSON_PATH, DBType[].class, false);
		
		return dbTypes;
	}
}
