/*
 * Holds the configuration of a SQL script job and resolves it into runnable statements.
 * setConfiguration reads the module attribute and every SqlStatment child: a key attribute is
 * looked up through SQLManager as one statement of that module, and a script attribute is loaded
 * as a list of statements from a file under SQLUtil.DEFAULT_DB_DIR. The resolved SQL is flattened
 * into statements, which SQLScriptExecution runs as a batch. statementKeys keeps each element's
 * attribute type and value so that getConfiguration can write the same elements back. Because
 * statementKeys is assigned only in setConfiguration, getConfiguration needs setConfiguration to
 * have run first.
 */
package zalmerio.logic.data;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.util.SQLUtil;

public class SqlScript extends DataServiceJobInfo implements Serializable {

	private static final long serialVersionUID = -3212743391316939145L;
	
	public static final String SQL_SCRIPT_ELE = "SQLScript";
	public static final String SQL_STATEMENT_ELE = "SqlStatment";
	public static final String KEY_ATT = "key";
	public static final String SCRIPT_ATT = "script";
	public static final String RUNNER_CLASS_ATT = "runnerClass";
	public static final String SQL_MODULE_ATT = "module";

	
	
	/**
	 * Holds resolved SQL in element order. One script entry can add many statements, so the length
	 * need not match statementKeys.
	 */
	private String[] statements;

	// there are two types of statement entries: key & script
	private SqlStatementEntry[] statementKeys;

	private String runnerClass;
	private String module;
	
	/**
	 * getConfiguration writes this value back as the classKey attribute.
	 */
	protected String className = SqlScript.class.getName();

	public SqlScript(){
		
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		module = elem.getAttribute(SQL_MODULE_ATT);
		
		List list = XMLUtil.getChildsElementsByTagName(elem,
				SQL_STATEMENT_ELE);
		LinkedList stmtList = new LinkedList();
		DBMedia db = null;
		try {
			db = DataServicesConfiguration.getInstance().getMedia();
			// With no media, no statement is resolved, but each element's entry is still kept so
			// this script writes its statement elements back.
			statementKeys = new SqlStatementEntry[list.size()];
			
			// Slot i matches element i. An element with neither attribute leaves its slot null. An
			// element with both attributes adds its key statement and its script statements, but
			// only the script entry is kept, because the second assignment overwrites the first.
			for (int i = 0; i < list.size(); i++) {
				Element te = (Element) list.get(i);
				if (te.hasAttribute(KEY_ATT)) {
					String key = te.getAttribute(KEY_ATT);
					if (db != null) {
						String stmt = SQLManager.getInstance().getSql(db,
								module, key);
						stmtList.add(stmt);
					}
					statementKeys[i] = new SqlStatementEntry(KEY_ATT,
							key);
				}
				if (te.hasAttribute(SCRIPT_ATT)) {
					String script = te.getAttribute(SCRIPT_ATT);
					if (db != null) {
						List l = SQLManager.getInstance().getSqlScript(db,
								SQLUtil.DEFAULT_DB_DIR + script);
						stmtList.addAll(l);
					}
					statementKeys[i] = new SqlStatementEntry(SCRIPT_ATT,
							script);
				}
			}
			// List.toArray fills the one-slot array when at most one statement was resolved. If
			// none was resolved (no media or no elements), the result is that array with its
			// single slot set to null, not an empty array.
			statements = (String[])stmtList.toArray(new String[1]);
		} finally {
			// Closes the media obtained above even when a lookup throws.
			if (db != null)
				db.close();
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey",className);
		elem.setAttribute(SQL_MODULE_ATT, getModule());

		for (int i = 0; i < statementKeys.length; i++) {
			Element e = doc.createElement(SQL_STATEMENT_ELE);
			if(statementKeys[i] != null && statementKeys[i].type != null){
				if(statementKeys[i].type.equals(KEY_ATT)){
					e.setAttribute(KEY_ATT, statementKeys[i].value);
				}else{
					if(statementKeys[i].type.equals(SCRIPT_ATT)){
						e.setAttribute(SCRIPT_ATT, statementKeys[i].value);
					}else{
						// A type that is neither key nor script is skipped before appendChild, so
						// its created element is never attached.
						continue;
					}
				}
				elem.appendChild(e);
			}
		}
		return elem;
	}

	public String[] getStatements() {
		return statements;
	}

	public void setStatements(String[] statements) {
		this.statements = statements;
	}

	public String getRunnerClass() {
		return runnerClass;
	}

	public void setRunnerClass(String runnerClass) {
		this.runnerClass = runnerClass;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * Records which attribute, key or script, an element used and its value, so getConfiguration
	 * can rebuild the element.
	 */
	class SqlStatementEntry {
		String type;
		String value;

		SqlStatementEntry() {
		}

		SqlStatementEntry(String type, String value) {
			this.type = type;
			this.value = value;
		}
	}

}
