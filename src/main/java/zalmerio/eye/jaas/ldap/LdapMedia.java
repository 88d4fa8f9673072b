/*
 * Authenticates users against an LDAP directory through JNDI, looks up their group names, and also
 * serves principal searches. connect opens a service context (ctx) from the init environment,
 * which is used to find the user's entry. login then binds a second context (userCtx) with that
 * user's distinguished name and password. The name and entry attributes found along the way are
 * kept in pathName and attr, which getGroupId, getGroupsIds and the group helpers read later, so
 * those only give results after a login on the same instance. close releases both contexts.
 */
package zalmerio.eye.jaas.ldap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jaas.search.PrincipalSearchResult;
import zalmerio.eye.jaas.search.PrincipalSearchResults;
import zalmerio.eye.jaas.search.PrincipalSearcher;
import zalmerio.eye.util.ZalmerioUtil;

public class LdapMedia implements PrincipalSearcher{
	protected Logger log = Logger.getLogger(LdapMedia.class);
	
	/**
	 * Message of the last failed bind, set by connect, login(Hashtable) and addNestedGroups;
	 * nothing clears it on success.
	 */
	protected String errorMessage = null;
	protected LdapConfiguration ldapConf;
	/**
	 * Context bound with the init environment; only connect assigns it and close clears it.
	 */
	protected DirContext ctx = null;
	/**
	 * Context bound with a user's credentials by login(Hashtable), exposed through getUserCtx.
	 */
	protected DirContext userCtx = null;
	/**
	 * Distinguished name of the user, built by login from the search result or the user path
	 * pattern; after binds were tried it holds the last candidate used.
	 */
	protected String pathName = null;
	/**
	 * Attributes of the user's entry taken from a search in login; getGroupsIds and
	 * addSearchGroups read group data from it.
	 */
	protected Attributes attr;
	
	public LdapMedia(){
		
	}
	
	public LdapMedia(LdapConfiguration ldapConf){
		setLdapConf(ldapConf);
	}

	public LdapConfiguration getLdapConf() {
		return ldapConf;
	}

	public void setLdapConf(LdapConfiguration ldapConf) {
		this.ldapConf = ldapConf;
	}
	
	/**
	 * True when either context is open, so a user-only login also counts as connected.
	 */
	public boolean isConnected(){
		return ctx != null ||  userCtx!=null;
	}
	
	/**
	 * Binds the service context from the init environment; returns false when there is no
	 * configuration, no environment, or the bind throws.
	 */
	public boolean connect(){
		if(ldapConf == null){
			return false;
		}
		
		Hashtable env = ldapConf.getInitEnv();
		if(env != null){
			try {
				// The endpoint-identification switch is a JVM-wide system property, so once set it
				// stays in effect for every later LDAP connection in the process.
				if(env.containsKey(Context.SECURITY_PROTOCOL)){
					//check if need to disable EndpointIdentification
					if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.ldap.ssl.disableEndpointIdentification", false)){
						System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
					}
				}
				ctx = new InitialDirContext( env );
				return true;
			}catch(AuthenticationException authExc){
				// Authentication failures keep their message for getErrorMessage; other failures
				// are only logged.
				errorMessage = authExc.getMessage();
				log.warn( "Failed to connect ldap server from the authenticate reason: " + errorMessage);
			}
			catch (Exception e) {
				log.error("Failed to connect to ldap server", e);
			}
		}
		return false;
	}
	
	/**
	 * Resolves the user's distinguished name and binds as that user, returning whether a bind
	 * succeeded, or true with no bind when useSSO is set. The directory search needs connect to
	 * have run first; without ctx the configured user path pattern is used instead.
	 */
	public boolean login(String username, String passwd, boolean overrideUserEnv, boolean useSSO) {
		if(ldapConf == null){
			return false;
		}
		
		pathName = null;
		String searchPath = null;
		if(ctx != null){
			String rootPath = ldapConf.getRootPath();
			// The all-domains marker becomes a single space as search base; a missing root path,
			// or an empty one while a service principal is configured, is replaced by the root
			// domain attribute read from the server's root entry.
			if(rootPath !=null && rootPath.trim().equalsIgnoreCase("\\[ALL DOMAINS\\]")){
				rootPath = " ";
			}
			else if(rootPath == null || (rootPath.length() == 0 && ldapConf.getInitEnv()!= null && ldapConf.getInitEnv().containsKey(Context.SECURITY_PRINCIPAL)
					&& ldapConf.getInitEnv().get(Context.SECURITY_PRINCIPAL).toString().length() > 0)){
				String rootDomain = "";
				try {
					Attributes attr = ctx.getAttributes("");
					Attribute att = attr.get(ldapConf.getRootDomainAttribute());
					if(att != null){
						rootDomain = att.get().toString();
					}
				}catch(Exception e){}
				// If the root entry cannot be read, the base stays empty.
				rootPath = rootDomain;
			}
			
			try {
				String filter = ldapConf.getSearchFilter();
				SearchControls control = new SearchControls();
				control.setSearchScope(SearchControls.SUBTREE_SCOPE);
				// The username fills the {0} placeholder of the search filter as a filter
				// argument, which JNDI escapes; only the first match is used.
				NamingEnumeration answer = ctx.search( rootPath, filter, new Object[]{username}, control );
				if(answer.hasMore()){
					SearchResult sr = (SearchResult)answer.next();
					String rootName = ctx.getNameInNamespace();
					
					// The DN is the result's relative name, then the base, then the context's own
					// name, comma-joined; e.g. cn=bob under base ou=people with root dc=ex gives
					// cn=bob,ou=people,dc=ex.
					StringBuffer buffer = new StringBuffer();
					buffer.append( sr.getName());
					
					if(rootPath != null && rootPath.length() > 0){
						buffer.append(",");
						buffer.append(rootPath);
					}
					if(rootName != null && rootName.length() > 0){
						buffer.append(",");
						buffer.append(rootName);
					}
					
					pathName = buffer.toString();
					
					this.attr = sr.getAttributes();
					searchPath = pathName;
					log.info("attr = " + attr);
				}
			}catch(Exception e){
				// A search failure is logged only when a non-empty base was used, and login
				// continues with the user path fallback.
				if(rootPath!= null && rootPath.length() > 0)
					log.error("Failed to search in ldap server", e);
			}
		}
		
		log.info("user path = " + ldapConf.getUserPath());
		log.info("username = " + username);
		log.info("path name after search is " + pathName);
		
		// Without a search hit the user path pattern is formatted with the username, e.g.
		// uid={0},ou=people with bob gives uid=bob,ou=people.
		if(pathName == null){
			pathName = ldapConf.getUserPath();
			pathName = pathName == null? null: MessageFormat.format(pathName, username);
			if(pathName == null){
				return false;
			}
			log.info("path name after format user path is " + pathName);
		}
		
		// The name may list several candidate DNs separated by semicolons; each is tried in turn
		// until one binds.
		String[] pathes = pathName.split(";");
		
		//login with sso
		boolean result = useSSO;
		
		if(!useSSO){
			for(int i=0;i<pathes.length;i++){
				pathName = pathes[i];
				// With overrideUserEnv the configuration's own user environment is changed in
				// place and keeps these credentials; otherwise each attempt works on a clone.
				Hashtable env = overrideUserEnv? ldapConf.getUserEnv(): (Hashtable)ldapConf.getUserEnv().clone();
				env.put( Context.SECURITY_PRINCIPAL, pathName );
				env.put( Context.SECURITY_CREDENTIALS, passwd );
				
				result = login(env);
				log.info("User login " + pathName + " result is " + result );
				if(result){
					break;
				}
			}
		}
		else{
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Found sso user in request " + username + " , " + searchPath);
		}
		
		// After a successful login with no stored attributes, whether from the search above or an
		// earlier call on this instance, the entry is searched again through the user's own
		// context to fill attr and pathName.
		if(result && attr == null){
			String rootDomain = "";
			String rootPath = ldapConf.getRootPath();
			try {
				Attributes attr = userCtx.getAttributes("");
				// Here a blank root path takes the root domain from the root entry, and both
				// spellings of the all-domains marker become a single space.
				if(rootPath == null || (rootPath.trim().length()==0)){
					Attribute att = attr.get(ldapConf.getRootDomainAttribute());
					if(att != null){
						rootDomain = att.get().toString();
					}
					rootPath = rootDomain;
				}
				else if(rootPath.trim().equalsIgnoreCase("\\[ALL DOMAINS\\]") || rootPath.trim().equalsIgnoreCase("[ALL DOMAINS]")){
					rootPath = " ";
				}

				String filter = ldapConf.getSearchFilter();
				SearchControls control = new SearchControls();
				control.setSearchScope(SearchControls.SUBTREE_SCOPE);
				NamingEnumeration answer = userCtx.search( rootPath, filter, new Object[]{username}, control );
				if(answer.hasMore()){
					SearchResult sr = (SearchResult)answer.next();
					String rootName = userCtx.getNameInNamespace();
					
					StringBuffer buffer = new StringBuffer();
					buffer.append( sr.getName());
					
					if(rootPath != null && rootPath.length() > 0){
						buffer.append(",");
						buffer.append(rootPath);
					}
					if(rootName != null && rootName.length() > 0){
						buffer.append(",");
						buffer.append(rootName);
					}
					
					pathName = buffer.toString();
					this.attr = sr.getAttributes();
				}
				
				log.info("Search for user path name after login result = " + pathName + " for user " + username);
			}catch(Exception e){
				log.error("Failed to getAttributes for user " + username + " in root path " + rootPath + " , domain " + rootDomain, e);
			}
		}
		
		return result;
	}
	
	/**
	 * Binds with the configured user environment as it is.
	 */
	public boolean login() {
		if(ldapConf == null){
			return false;
		}
		
		Hashtable env = ldapConf.getUserEnv();
		return login(env);
	}
	
	/**
	 * Opens userCtx with the given environment; on failure the message is kept and false is
	 * returned.
	 */
	public boolean login(Hashtable env) {
		try {
			userCtx = new InitialDirContext( env );
		}catch(Exception e){
			errorMessage = e.getMessage();
			log.warn( "Failed to login ldap server from the authenticate reason: " + errorMessage);
			return false;
		}
		
		return userCtx != null;
	}
	
	/**
	 * Closes both contexts, ignoring close errors, and clears the fields so isConnected turns
	 * false; always returns true.
	 */
	public boolean close(){
		if(ctx != null){
			try {
				ctx.close();
			}catch(Exception e){}
			ctx = null;
		}
		
		if(userCtx != null){
			try {
				userCtx.close();
			}catch(Exception e){}
			userCtx = null;
		}
		return true;
	}
	
	public DirContext getUserCtx() {
		return userCtx;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Finds principals matching searchTerm through the service context, connecting first if
	 * neither context is open. Each hit becomes a principal named by its searchUid attribute, with
	 * the display-name attribute as display name, or the name itself when that is missing or
	 * empty. Hits without the uid attribute are skipped, and with no uid configured the result is
	 * empty.
	 */
	@Override
	public PrincipalSearchResults search(String searchTerm) {
		PrincipalSearchResults result = new PrincipalSearchResults();
		
		// Remembered before connecting so the finally block closes only a connection that this
		// call opened.
		boolean isConnected = isConnected();
		
		if(!isConnected() && !this.connect()){
			return result;
		}
		
		try {
			String rootPath = ldapConf.getRootPath();
			if(rootPath !=null && (rootPath.trim().equalsIgnoreCase("\\[ALL DOMAINS\\]") || rootPath.trim().equalsIgnoreCase("[ALL DOMAINS]"))){
				rootPath = " ";
			}
			String filter = ldapConf.getSearchFilter();
			String searchUid = ldapConf.getSearchUid();
			String searchDisplayName = ldapConf.getSearchDisplayName();
			SearchControls control = new SearchControls();
			control.setSearchScope(SearchControls.SUBTREE_SCOPE);
			ArrayList list = new ArrayList();
			
			NamingEnumeration answer = ctx.search( rootPath, filter, new Object[]{searchTerm}, control );
			
			while(searchUid!=null && searchUid.length() > 0 && answer.hasMore()){
				SearchResult sr = (SearchResult)answer.next();
				Attribute att = sr.getAttributes().get(searchUid);
				Object obj = att == null? null: att.get();
				
				if(obj != null){
					PrincipalSearchResult principal = new PrincipalSearchResult(obj.toString());
					if(searchDisplayName != null && searchDisplayName.length() > 0){
						att = sr.getAttributes().get(searchDisplayName);
						obj = att == null? null: att.get();
						
						if(obj != null && obj.toString().length() > 0){
							principal.setDisplayName(obj.toString());
						}
						else{
							principal.setDisplayName(principal.getName());
						}
					}
					else{
						principal.setDisplayName(principal.getName());
					}
					
					list.add(principal);
				}
			}
			
			result.addResults((PrincipalSearchResult[])list.toArray(new PrincipalSearchResult[list.size()]));
			return result;
		}catch(Exception e){
			log.error("Failed to search in ldap server " + searchTerm, e);
			return result;
		}finally{
			if(!isConnected){
				this.close();
			}
		}
	}
	
	/**
	 * Extracts a group id from pathName with the configured pattern, where {0} becomes a
	 * word-character capture group. A match preceded by non-word characters is preferred; e.g.
	 * pattern ou={0} on cn=bob,ou=sales,dc=ex matches ,ou=sales and returns sales. Otherwise the
	 * bare pattern is tried anywhere, and null is returned when nothing matches.
	 */
	public String getGroupId(){
		if(ldapConf == null || pathName == null || pathName.length() == 0){
			return null;
		}
		
		String groupIdPattern = ldapConf.getGroupIdPattern();
		if(groupIdPattern == null){
			return null;
		}
		
		groupIdPattern = ZalmerioUtil.replaceAll(groupIdPattern, "{0}", "(\\w+)");
		
		Pattern p = Pattern.compile("[\\W]+" + groupIdPattern);
		Matcher m = p.matcher(pathName);
		
		if(m.find()){
			return m.group(1);
		}
		
		p = Pattern.compile(groupIdPattern);
		m = p.matcher(pathName);
		
		if(m.find()){
			return m.group(1);
		}
		
		return null;
	}
	
	/**
	 * Collects the user's group names from up to three sources, in order: the group search filter,
	 * the groups attribute of the stored entry, and nested groups. Needs attr from a prior login;
	 * returns null when nothing was found, except when the groups attribute is present, where a
	 * possibly empty array is returned.
	 */
	public String[] getGroupsIds(){
		if(ldapConf == null || attr== null){
			log.info("ldapConf=" + ldapConf + ", attr=" + attr);
			return null;
		}
		
		ArrayList list = new ArrayList();
		
		// The set records names already added so the helper searches skip them; the list keeps
		// insertion order for the result.
		HashSet<String> set = new HashSet<String>();
		
		if(ldapConf.getSearchGroupsFilter() != null && ldapConf.getSearchGroupsFilter().length() > 0){
			try{
				// A failed group search is logged and does not stop the attribute-based lookup.
				this.addSearchGroups(set, list);
			}catch(Exception e){
				log.error("Failed to search groups " + ldapConf.getSearchGroupsFilter(), e);
			}
		}
		
		String attId = ldapConf.getGroupsAttribute();
		if(attId == null || attId.length() == 0){
			log.info("groupsAttribute=" + attId);
			return list.isEmpty()? null: (String[])list.toArray(new String[list.size()]);
		}
		try {
			Attribute att = attr.get(attId);
			if(att == null){
				return list.isEmpty()? null: (String[])list.toArray(new String[list.size()]);
			}
			else{
				NamingEnumeration e = att.getAll();
				while(e.hasMoreElements()){
					Object obj = e.nextElement();
					String str = obj.toString();
					log.info("group attribute=" + str);
					// Each value is read as a DN and only the value of its first component is
					// kept; e.g. CN=Admins,OU=Groups,DC=ex gives Admins. Values whose first
					// component is empty are skipped.
					String[] ids = str.split(",");
					if(ids.length>0){
						if(ids[0].indexOf("=") >=0){
							ids[0] = ids[0].substring(ids[0].indexOf("=") + 1).trim();
						}
						if(ids[0].length() == 0){
							continue;
						}
						
						log.info("add group " + ids[0]);
						list.add(ids[0]);
						set.add(ids[0]);
					}
				}
				
				
				// Nested groups are looked up only when the groups attribute is present on the
				// entry.
				this.addNestedGroups(set, list);
				return (String[])list.toArray(new String[list.size()]);
			}
		}catch(Exception e){}
		
		return list.isEmpty()? null: (String[])list.toArray(new String[list.size()]);
	}
	
	/**
	 * Adds indirect groups from the user's tokenGroups attribute, whose values become objectSid
	 * terms of a group search. A short-lived context is opened from a clone of the init
	 * environment with tokenGroups marked binary, so its values arrive as byte arrays and the
	 * shared configuration is not changed. Needs an open service context and a pathName, and is
	 * skipped when the checkNestedGroups property is false.
	 */
	protected void addNestedGroups(Set<String> groups, ArrayList list){
		if(this.ctx == null || this.pathName == null){
			return;
		}
		
		boolean checkNestedGroups = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.ldap.checkNestedGroups", true);
		
		if(!checkNestedGroups){
			return;
		}
		
		DirContext ctx = null;
		try {
			Hashtable env = ldapConf.getInitEnv();
			if(env != null){
				env = (Hashtable)env.clone();
				env.put("java.naming.ldap.attributes.binary", "tokenGroups");
				try {
					ctx = new InitialDirContext( env );
				}catch(AuthenticationException authExc){
					errorMessage = authExc.getMessage();
					log.warn( "addNestedGroups Failed to connect ldap server from the authenticate reason: " + errorMessage);
					return;
				}
				catch (Exception e) {
					log.error("addNestedGroups Failed to connect to ldap server", e);
					return;
				}
			}
			
			if(ctx == null){
				return;
			}
			
			boolean useConfigurationRootPath = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.security.ldap.nestedGroupsUseConfigurationRootPath", true);
			
			// The group base is the configured root path unless the property disables it,
			// overridden by nestedGroupsRootPath when set; if still empty it comes from the root
			// entry, and failing to read that ends the method.
			String rootDomain = useConfigurationRootPath? ldapConf.getRootPath(): "";
			String nestedRootPath = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.security.ldap.nestedGroupsRootPath", "");
			
			if(nestedRootPath !=null && nestedRootPath.length() > 0){
				rootDomain = nestedRootPath;
			}
			if(rootDomain == null || (rootDomain.length()==0)){
				try {
					Attributes attr = ctx.getAttributes("");
					Attribute att = attr.get(ldapConf.getRootDomainAttribute());
					if(att != null){
						rootDomain = att.get().toString();
					}
				}catch(Exception e){
					log.error("Failed to get rootDomain", e);
					return;
				}
			}
			else if(rootDomain!=null && rootDomain.trim().equalsIgnoreCase("\\[ALL DOMAINS\\]")){
				rootDomain = " ";
			}
			
			if(log.isInfoEnabled()){
				log.info("add nested groups with root domain " + rootDomain + " , pathName = " + pathName);
			}
			
			SearchResult sr = null;
		    SearchControls userSearchCtls = new SearchControls();
		    // An object-scope search on the user's DN returns just that entry, and only its
		    // tokenGroups attribute is requested.
		    userSearchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
		    
		    String userSearchFilter = "(objectClass=user)";
		    
		    // The group filter is an OR of objectSid terms, shaped like
		    // (|(objectSid=A)(objectSid=B)).
		    StringBuffer groupsSearchFilter = new StringBuffer();
		    groupsSearchFilter.append("(|");
		    
		    String userSearchBase = pathName;
		    
		    String[] userReturnedAtts ={"tokenGroups"};
		    userSearchCtls.setReturningAttributes(userReturnedAtts);

		    NamingEnumeration userAnswer = ctx.search(userSearchBase, userSearchFilter, userSearchCtls);

		    while (userAnswer.hasMoreElements()) {
	    	    sr = (SearchResult)userAnswer.nextElement();
	    	    Attributes attrs = sr.getAttributes();
	    	    if (attrs != null) {
	    	    	boolean haveMembers = false;
	    	    	try {
	    	    		for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();) {
	    	    			Attribute attr = (Attribute)ae.nextElement();
	    	    			for (NamingEnumeration e = attr.getAll();e.hasMoreElements();) {
	    	    			    Object obj = e.next();
	    	    			    // String values are used as they are; byte arrays are turned into
	    	    			    // the S-prefixed text form.
	    	    			    String str = obj instanceof String? (String)obj: binarySidToStringSid((byte[])obj);
	    	    			    groupsSearchFilter.append("(objectSid=" + str + ")");
	    	    			}
	    	    			groupsSearchFilter.append(")");
	    	    			haveMembers = true;
	    	    		}
	    	    	}catch (NamingException e) {
	    	    	    System.err.println("Problem listing membership: " + e);
	    	    	}
	    	    	// If the entry lists no attributes, there are no token groups and nothing is
	    	    	// added.
	    	    	if(!haveMembers){
	    	    		return;
	    	    	}
    	     	}
		    }
		    
		    SearchControls groupsSearchCtls = new SearchControls();
		    groupsSearchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		    
		    String groupsSearchBase = rootDomain;
		    
		    String[] groupsReturnedAtts ={"sAMAccountName"};
		    groupsSearchCtls.setReturningAttributes(groupsReturnedAtts);

		    if(log.isInfoEnabled()){
		    	log.info("nested groups search with groupsSearchBase = " + groupsSearchBase + " , groupsSearchFilter = " + groupsSearchFilter.toString());
		    }
		    
		    // A subtree search under the base finds the groups with those SIDs and returns their
		    // sAMAccountName; names already in the set are skipped.
		    NamingEnumeration groupsAnswer = ctx.search(groupsSearchBase, groupsSearchFilter.toString(), groupsSearchCtls);

		    while (groupsAnswer.hasMoreElements()) {
	    	    sr = (SearchResult)groupsAnswer.next();
	    	    Attributes attrs = sr.getAttributes();
	    	    if (attrs != null) {
	    	    	Object obj = attrs.get("sAMAccountName").get();
	    	    	if(obj != null){
	    	    		String name = obj.toString();
	    	    		if(groups.contains(name)){
	    	    			continue;
	    	    		}
	    	    		
	    	    		log.info("add group " + name);
	    	    		groups.add(name);
	    	    		list.add(name);
	    	    	}
		    	}
		    }
		}catch(Exception e){
			// With no configured root path the failure is logged only at debug level.
			if(ldapConf.getRootPath()!= null && ldapConf.getRootPath().length() > 0){
				log.error("Failed to saerch nested groups ", e);
			}
			else{
				if(log.isDebugEnabled()){
					log.debug("Failed to saerch nested groups ", e);
				}
			}
		}finally{
			// The private context is closed here, also after the early returns inside the try.
			try {
				if(ctx != null){
					ctx.close();
				}
			}catch(Exception e){}
		}
		
	}
	
	/**
	 * Finds groups by running the configured group search filter with the user's identifier as
	 * {0}, through the field ctx. The identifier is the first value of the search user attribute,
	 * uid by default, in attr, so a prior login is needed. The base is the group search root path
	 * when set, else the root path, nestedGroupsRootPath override or root entry attribute.
	 */
	protected void addSearchGroups(Set<String> groups, ArrayList list) throws Exception{
		String rootDomain = ldapConf.getRootPath();
		String nestedRootPath = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.security.ldap.nestedGroupsRootPath", "");
		
		if(nestedRootPath !=null && nestedRootPath.length() > 0){
			rootDomain = nestedRootPath;
		}
		if(rootDomain == null || (rootDomain.length()==0)){
			try {
				Attributes attr = ctx.getAttributes("");
				Attribute att = attr.get(ldapConf.getRootDomainAttribute());
				if(att != null){
					rootDomain = att.get().toString();
				}
			}catch(Exception e){
				log.error("Failed to get rootDomain", e);
				return;
			}
		}
		else if(rootDomain!=null && rootDomain.trim().equalsIgnoreCase("\\[ALL DOMAINS\\]")){
			rootDomain = " ";
		}
		
		String userAttribute = "uid";
		if(ldapConf.getSearchUserAttribute() != null && ldapConf.getSearchUserAttribute().length() > 0){
			userAttribute = ldapConf.getSearchUserAttribute();
		}
		
		Attribute att = attr.get(userAttribute);
		if(att == null){
			if(log.isInfoEnabled()){
				log.info("add search groups no user with attribute " + userAttribute);
			}
			return;
		}
		String user = att.get().toString();
		
		SearchResult sr = null;
	    SearchControls userSearchCtls = new SearchControls();
	    userSearchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	    
	    String userSearchFilter = ldapConf.getSearchGroupsFilter();
	    
	    String userSearchBase = (ldapConf.getSearchGroupsRootPath() == null || ldapConf.getSearchGroupsRootPath().length() == 0)? rootDomain: ldapConf.getSearchGroupsRootPath().trim();
	    
	    // Returned attributes default to cn, or come from the comma-separated search group
	    // attribute or groups attribute setting; every value of every returned attribute is taken
	    // as a group name.
	    String[] userReturnedAtts ={"cn"};
	    if(ldapConf.getSearchGroupAttribute() != null && ldapConf.getSearchGroupAttribute().length() > 0){
	    	userReturnedAtts = ldapConf.getSearchGroupAttribute().split(",");
	    }
	    else if(ldapConf.getGroupsAttribute() != null && ldapConf.getGroupsAttribute().length() > 0){
	    	userReturnedAtts = ldapConf.getGroupsAttribute().split(",");
	    }
	    
	    userSearchCtls.setReturningAttributes(userReturnedAtts);

	    if(log.isInfoEnabled()){
	    	log.info("add search groups with root base " + userSearchBase + " , filter = " + userSearchFilter + " , group attribute = " + ldapConf.getGroupsAttribute() + " , user attribute = " + userAttribute);
	    }
	    NamingEnumeration userAnswer = ctx.search(userSearchBase, userSearchFilter, new Object[]{user}, userSearchCtls);
	    
	    if(!userAnswer.hasMore()){
	    	return;
	    }

	    while (userAnswer.hasMore()) {
    	    sr = (SearchResult)userAnswer.next();
    	    Attributes attrs = sr.getAttributes();
    	    if (attrs != null) {
    	    	boolean haveMembers = false;
    	    	try {
    	    		for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();) {
    	    			Attribute attr = (Attribute)ae.nextElement();
    	    			for (NamingEnumeration e = attr.getAll();e.hasMoreElements();) {
    	    			    Object obj = e.next();
    	    			    String str = obj.toString();
    	    			    if(groups.contains(str)){
    	    			    	continue;
    	    			    }
    	    			    list.add(str);
    	    			    groups.add(str);
    	    			}
    	    			
    	    			haveMembers = true;
    	    		}
    	    	}catch(Exception e){
    	    		log.error("Failed to saerch groups", e);
    	    	}
    	    	// A result with none of the requested attributes ends the scan, skipping any later
    	    	// results.
    	    	if(!haveMembers){
    	    		return;
    	    	}
	     	}
	    }
	}
	
	/**
	 * Converts a binary SID to S-version-authority-subauthorities text. The version is byte 0, and
	 * the sub-authority count is bytes 1 and 2 with byte 2 high. Each sub-authority is four
	 * little-endian bytes from offset 8 + 4j, e.g. E8 03 00 00 gives 1000. The authority starts
	 * from byte 4 and then shifts in bytes 4 to 7. An array shorter than the count implies throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String binarySidToStringSid(byte[] SID) {
		String strSID = "";
		strSID = "S";
		
		// get version
		long version = SID[0];
		strSID = strSID + "-" + Long.toString(version);
		
		// identifier authority
		long authority = SID[4];
		
		for (int i = 0; i < 4; i++) {
		    authority <<= 8;
		    authority += SID[4 + i] & 0xFF;
		}
		
		strSID = strSID + "-" + Long.toString(authority);

		// iterate all the sub-authorities
		// Add subAuthorities to the SID
		long count = SID[2];
		count <<= 8;
		count += SID[1] & 0xFF;
		for (int j = 0; j < count; j++) {
		    long rid = SID[11 + (j * 4)] & 0xFF;
		    for (int k = 1; k < 4; k++) {
			rid <<= 8;
			rid += SID[11 - k + (j * 4)] & 0xFF;
		    }
		    strSID = strSID + "-" + Long.toString(rid);
		}
		return strSID;
	}
}
