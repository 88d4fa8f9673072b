package zalmerio.middleware.bl.manager.administration.settings.pojo;

import java.io.Serializable;

/**
 * LDAP authentication settings: the JNDI factory and server address, the master login used to
 * search, where users and groups are found and which attributes hold the user id, display name
 * and groups, and the request header key that carries the user for SSO.
 */
public class Ldap implements Serializable {
	private static final long serialVersionUID = -4402961537251088263L;
	private String factoryInit;
	private String url;
	private String masterUser;
	private String masterPasswd;
	private String rootPath;
	private String searchFilter;
	private String userPath;
	private String searchUidAtt;
	private String searchDisplayNameAtt;
	private String groupIdPattern;
	private String groupsAttribute;
	private String ssoUserHeaderKeyAttribute;

	public String getFactoryInit() {
		return factoryInit;
	}

	public void setFactoryInit(String factoryInit) {
		this.factoryInit = factoryInit;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMasterUser() {
		return masterUser;
	}

	public void setMasterUser(String masterUser) {
		this.masterUser = masterUser;
	}

	public String getMasterPasswd() {
		return masterPasswd;
	}

	public void setMasterPasswd(String masterPasswd) {
		this.masterPasswd = masterPasswd;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public String getSearchFilter() {
		return searchFilter;
	}

	public void setSearchFilter(String searchFilter) {
		this.searchFilter = searchFilter;
	}

	public String getUserPath() {
		return userPath;
	}

	public void setUserPath(String userPath) {
		this.userPath = userPath;
	}

	public String getSearchUidAtt() {
		return searchUidAtt;
	}

	public void setSearchUidAtt(String searchUidAtt) {
		this.searchUidAtt = searchUidAtt;
	}

	public String getSearchDisplayNameAtt() {
		return searchDisplayNameAtt;
	}

	public void setSearchDisplayNameAtt(String searchDisplayNameAtt) {
		this.searchDisplayNameAtt = searchDisplayNameAtt;
	}

	public String getGroupIdPattern() {
		return groupIdPattern;
	}

	public void setGroupIdPattern(String groupIdPattern) {
		this.groupIdPattern = groupIdPattern;
	}

	public String getGroupsAttribute() {
		return groupsAttribute;
	}

	public void setGroupsAttribute(String groupsAttribute) {
		this.groupsAttribute = groupsAttribute;
	}

	public String getSsoUserHeaderKeyAttribute() {
		return ssoUserHeaderKeyAttribute;
	}

	public void setSsoUserHeaderKeyAttribute(String ssoUserHeaderKeyAttribute) {
		this.ssoUserHeaderKeyAttribute = ssoUserHeaderKeyAttribute;
	}
}
