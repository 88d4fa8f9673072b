/*
 * Holds Bugzilla connection settings as a server base URL plus two path suffixes, read from and
 * written to attributes of one XML element. The suffix getters fall back to default paths when a
 * suffix is null or empty, so getFullServerUrl always joins the base URL with either the
 * configured or the default XML-RPC path.
 */
package zalmerio.eye.issuetracking.bugzilla;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.issuetracking.IssueTrackingConfiguration;

public class BugzillaIssueTrackingConfiguration extends IssueTrackingConfiguration {
	
	/**
	 * Protected and non-final, so subclasses can reassign these defaults; each is used whenever
	 * its matching field is null or empty.
	 */
	protected String DEFAULT_XML_RPC_URL_QUERY = "/xmlrpc.cgi";
	protected String DEFAULT_VIEW_ISSUE_URL_QUERY = "/show_bug.cgi?id=[ISSUE_ID]&GoAheadAndLogIn=1";

	//Constants
	protected static final String SERVER_URL_ATT = "serverUrl";
	protected static final String XML_RPC_URL_QUERY_ATT = "xmlRpcUrlQuery";
	protected static final String VIEW_ISSUE_URL_QUERY_ATT = "viewIssueUrlQuery";
	
	protected String serverUrl; //i.e. http://localhost/bugzilla-3.0
	protected String xmlRpcUrlQuery; //i.e. /xmlrpc.cgi
	protected String viewIssueUrlQuery; //i.e. /show_bug.cgi?id=[ISSUE_ID]&GoAheadAndLogIn=1
	
	public void setConfiguration(Element elem) {
		// A null element leaves every setting unchanged, including the inherited ones, because
		// super is skipped too.
		if (elem == null) {
			return;
		}
		super.setConfiguration(elem);
		// DOM getAttribute returns an empty string for an absent attribute, which the suffix
		// getters then treat as unset.
		setServerUrl(elem.getAttribute(SERVER_URL_ATT));
		setXmlRpcUrlQuery(elem.getAttribute(XML_RPC_URL_QUERY_ATT));
		setViewIssueUrlQuery(elem.getAttribute(VIEW_ISSUE_URL_QUERY_ATT));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (elem != null) {
			// Writes the effective suffixes, so a default path is saved explicitly even when the
			// field was empty.
			elem.setAttribute(SERVER_URL_ATT, getServerUrl());
			elem.setAttribute(XML_RPC_URL_QUERY_ATT, getXmlRpcUrlQuery());
			elem.setAttribute(VIEW_ISSUE_URL_QUERY_ATT, getViewIssueUrlQuery());
		}
		return elem;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	public boolean hasServerUrl() {
		// Empty and null both count as unset.
		return serverUrl != null && serverUrl.length() > 0;
	}
	
	public String getFullServerUrl() {
		return serverUrl + getXmlRpcUrlQuery();
	}
	
	public String getServerUrlForDisplay() {
		// Only null maps to N/A; an empty URL is shown as empty.
		return serverUrl == null ? "N/A" : serverUrl;
	}

	public String getXmlRpcUrlQuery() {
		return xmlRpcUrlQuery == null || xmlRpcUrlQuery.length() == 0 ? DEFAULT_XML_RPC_URL_QUERY : xmlRpcUrlQuery;
	}

	public void setXmlRpcUrlQuery(String xmlRpcUrlQuery) {
		this.xmlRpcUrlQuery = xmlRpcUrlQuery;
	}

	public String getViewIssueUrlQuery() {
		return viewIssueUrlQuery == null || viewIssueUrlQuery.length() == 0 ? DEFAULT_VIEW_ISSUE_URL_QUERY :  viewIssueUrlQuery;
	}

	public void setViewIssueUrlQuery(String viewIssueUrlQuery) {
		this.viewIssueUrlQuery = viewIssueUrlQuery;
	}
}
