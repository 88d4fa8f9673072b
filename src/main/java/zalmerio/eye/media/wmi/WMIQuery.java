/*
 * Describes one script run: the script path, the query text passed to it, extra command-line
 * arguments, and flags for Unicode output, account arguments, error-to-file and direct output
 * capture. WMIProcessMedia reads these to build and run the command. The two-argument constructor
 * leaves the script null, so with an account set, no command is produced for such a query.
 */
package zalmerio.eye.media.wmi;

public class WMIQuery {
	protected String query = null;
	protected String[] args = null;
	protected String script = null;
	protected boolean isUnicode = false;
	/**
	 * When true, host, domain, user and password are passed to the script before the query.
	 */
	protected boolean addAccountArgs = true;
	protected boolean writeErrorToFile = false;
	/**
	 * When false, the output is routed through a temp file rather than captured from the process.
	 */
	protected boolean retrieveResult = false;
	
	public WMIQuery(){
		
	}
	
	public WMIQuery(String query, String[] args) {
		this.query = query;
		this.args = args;
	}

	public WMIQuery(String script, String query, String[] args) {
		this.query = query;
		this.args = args;
		this.script = script;
	}

	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public String[] getArgs() {
		return args;
	}
	public void setArgs(String[] args) {
		this.args = args;
	}

	public boolean isUnicode() {
		return isUnicode;
	}

	public void setUnicode(boolean isUnicode) {
		this.isUnicode = isUnicode;
	}

	public boolean isAddAccountArgs() {
		return addAccountArgs;
	}

	public void setAddAccountArgs(boolean addAccountArgs) {
		this.addAccountArgs = addAccountArgs;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public boolean isWriteErrorToFile() {
		return writeErrorToFile;
	}

	public void setWriteErrorToFile(boolean writeErrorToFile) {
		this.writeErrorToFile = writeErrorToFile;
	}

	public boolean isRetrieveResult() {
		return retrieveResult;
	}

	public void setRetrieveResult(boolean retrieveResult) {
		this.retrieveResult = retrieveResult;
	}
	
	

}
