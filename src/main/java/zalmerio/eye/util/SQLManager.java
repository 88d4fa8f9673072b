/*
 * Caches SQL statement properties by database type and module name, loading each module lazily
 * through SQLUtil.loadSqls on its first lookup. The DBMedia and DBAccount overloads of getSql
 * reduce to a type string, then getSql(String, ...) reads the shared map keyed "type;module".
 * getSqlScript reads a file of "key;moduleName" lines and collects the statements they resolve to.
 */
package zalmerio.eye.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;

public class SQLManager {

	/**
	 * Singleton
	 */
	private static final SQLManager current = new SQLManager();

	/**
	 * <dbType;moduleName> -> properties
	 */
	protected HashMap sqlModulesMap = new HashMap();

	/**
	 * Singleton
	 */
	public static SQLManager getInstance() {
		return current;
	}

	public String getSql(DBMedia db, String moduleName, String key) {
		if (db == null || db.getAccount() == null) {
			return null;
		}
		return getSql(db.getAccount(), moduleName, key);
	}

	public String getSql(DBAccount acc, String moduleName, String key) {
		if (acc == null) {
			return null;
		}
		// A driver type equal to "datasource" in any case is replaced by the account's database
		// type, which then selects the SQL files.
		String type = acc.getDriverType();
		//extract database type if it is datasource
		if(type.equalsIgnoreCase("datasource")){
			type = acc.getDatabaseType();
		}
		return getSql(type, moduleName, key);
	}

	public String getSql(String dbType, String moduleName, String key) {
		// For type "t" and module "m" the key is "t;m".
		String moduleKey = dbType + ";" + moduleName;
		Properties prop = (Properties) sqlModulesMap.get(moduleKey);
		if (prop == null) {
			// SQLUtil.loadSqls returns a Properties even when no file exists, so an empty module
			// is cached too and is not reloaded.
			registerSqlModule(dbType, moduleName);
			prop = (Properties) sqlModulesMap.get(moduleKey);
		}
		if (prop == null) {
			return null;
		}
		return prop.getProperty(key);
	}
	
	public List getSqlScript(DBMedia db, String FileName){
		if (db == null || db.getAccount() == null) {
			return null;
		}
		LinkedList list = new LinkedList();
		String line = null;
		StringTokenizer lineSt = null;
		String key= "";
		String moduleName="";
		try {
			File file = new File(FileName);
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
				// each line is "key;moduleName"
				while ((line = br.readLine()) != null) {
					// Tokens after the second are ignored; a line with fewer than two tokens
					// throws NoSuchElementException, which the IOException handler does not catch.
					lineSt = new StringTokenizer(line, ";");
					key=lineSt.nextToken();
					moduleName=lineSt.nextToken();
					String sqlStmt = getSql(db, moduleName, key);
					// Keys without SQL are skipped, so the list can be shorter than the file.
					if(sqlStmt!=null){
						list.add(sqlStmt);
					}
				}
			}
		} catch (IOException e) {
			// Statements read before the failure are still returned.
			e.printStackTrace();
		}
		return list;
	}

	public void registerSqlModule(String dbType, String moduleName) {
		Properties prop = SQLUtil.loadSqls(dbType, moduleName);
		if (prop != null) {
			String moduleKey = dbType + ";" + moduleName;
			sqlModulesMap.put(moduleKey, prop);
		}
	}
}
