/*
 * Contract for the pluggable store behind ZalmerioEnvironmentManager. It holds named string
 * variables that can be read, added, removed, cleared, saved and substituted into text, plus named
 * variables tables grouped by category. Implementations are configured from an XML element and
 * then started with init. Overloads that take a UserContext give the implementation the caller's
 * context.
 */
package zalmerio.config.env;

import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.env.ZalmerioMemoryEnvironment.EnvironmentVariablesTable;
import zalmerio.eye.site.UserContext;

public interface ZalmerioEnvironment {
	public String getEnvParam(String key);
	public String replaceEnvParamInString(String message, String key);
	public String replaceEnvParamsInString(String message);
	public Properties getAllEnvParams();
	public Properties getAllEnvParams(UserContext uc);
	public void addEnvParam(String key, String value);
	public void addEnvParam(String key, String value, UserContext uc);
	public void removeEnvParam(String key);
	public void removeEnvParam(String key, UserContext uc);
	public void clearEnvParams();
	/**
	 * In the database implementation this replaces every stored row with the current variables.
	 */
	public void saveEnvironmentVars();
	public void setConfiguration(Element elem);
	public Element getConfiguration(Document doc);
	/**
	 * The manager calls this only after setConfiguration has succeeded.
	 */
	public void init();
	
	//Table methods
	public EnvironmentVariablesTable getEnvironmentVariablesTable(String name);
	public EnvironmentVariablesTable getEnvironmentVariablesTableByDisplayName(String displayName);
	public List<EnvironmentVariablesTable> getEnvironmentVariablesTablesByCategory(String category);
	public String[] getAllEnvironmentVariablesTableNames();
	public String[] getAllEnvironmentVariablesTableNames(UserContext uc);
	public String[] getEnvironmentVariablesTableColumnNames(String tableName);
	public long getEnvironmentVariablesTableLastModified(String tableName);
	public String[][] getEnvironmentVariablesTableData(String tableName, String[] columnsNames);
	public List<String> getEnvironmentVariablesTablesCategories();
	public boolean isValidEnvironmentVariablesTableInfo(String tableName, String[] columnsNames);
	public EnvironmentVariablesTable[] getAllEnvironmentVariablesTables(UserContext userContext);
	public boolean addEnvironmentVariablesTable(EnvironmentVariablesTable tableToAdd);
	public boolean addEnvironmentVariablesTable(EnvironmentVariablesTable tableToAdd, UserContext userContext);
	public boolean removeEnvironmentVariablesTable(String tableName);
	public boolean removeEnvironmentVariablesTable(String tableName, UserContext userContext);
	
}
