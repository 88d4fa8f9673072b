package zalmerio.eye.util;

import java.util.ArrayList;

/**
 * What SiteAdministrator.getLogNameByNamePattern builds a log name from: the name pattern, its
 * replacement actions (as SiteAdministrator.getActionsForNamePatternReplacement gives them), and
 * the values the actions take: the folders from the root to the log, the log's host, application
 * and current name.
 */
public class NamePatternReplacementRequest {

	protected String namePattern = null;

	protected ArrayList<String[]> actions = null;

	protected String[] pathToRoot = null;

	protected String host = null;

	protected String app = null;

	protected String logName = null;

	public NamePatternReplacementRequest(String namePattern, ArrayList<String[]> actions) {
		this.namePattern = namePattern;
		this.actions = actions;
	}

	public String getNamePattern() {
		return namePattern;
	}

	public void setNamePattern(String namePattern) {
		this.namePattern = namePattern;
	}

	public ArrayList<String[]> getActions() {
		return actions;
	}

	public void setActions(ArrayList<String[]> actions) {
		this.actions = actions;
	}

	public String[] getPathToRoot() {
		return pathToRoot;
	}

	public void setPathToRoot(String[] pathToRoot) {
		this.pathToRoot = pathToRoot;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}
}
