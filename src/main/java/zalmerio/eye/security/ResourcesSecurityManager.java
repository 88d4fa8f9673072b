/*
 * Decides whether file-system paths may be used, first against a global whitelist from the
 * "zalmerio.eye.security.filesWhitelist" property and then against the user's own whitelist when
 * one exists. A single shared instance compiles the property into lower-case regex patterns.
 * isFSPathAllowed, checkNameExpressions and createFilefilter each call verify first, and verify
 * rebuilds the patterns through init when the property text has changed. Filters are returned as
 * WhitelistFileFilter objects. A second whitelist, for file-content access, is compiled on demand
 * from its own properties.
 */
package zalmerio.eye.security;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Process-wide holder of the file-path whitelist read from "zalmerio.eye.security.filesWhitelist",
 * turned into lower-case regex patterns and re-read at most every ten seconds through verify().
 */
public class ResourcesSecurityManager {
	/**
	 * Created on the first getInstance call; the constructor loads the whitelist at once.
	 */
	private static ResourcesSecurityManager current = null;
	
	/**
	 * Serializes reloads in verify; init itself swaps the fields under the class monitor instead.
	 */
	protected Object lock = new Object();
	/**
	 * Raw property value as last loaded; null when the property is unset or is "*", both meaning
	 * no global whitelist.
	 */
	protected String filesWhitelistStr = null;
	/**
	 * Null when there is no whitelist; each reload installs a new list rather than changing this
	 * one in place.
	 */
	protected List<Pattern> filesPatternsWhitelist;
	
	/**
	 * Stays -1 until init first runs, and only init updates it, so an unchanged property is read
	 * again on every verify call once the interval has passed.
	 */
	protected long lastPropertyCheck = -1l;
	
	protected final static long MIN_PROPERTY_CHECK_INTERVAL = 1000l * 10l;
	
	protected static final Logger log = Logger.getLogger(ResourcesSecurityManager.class);
	
	public static ResourcesSecurityManager getInstance(){
		if(current == null){
			synchronized(ResourcesSecurityManager.class){
				if(current == null){
					current = new ResourcesSecurityManager();
				}
			}
		}
		
		return current;
	}
	
	private ResourcesSecurityManager(){
		init();
	}
	
	private void init(){
		String filesWhitelistStr = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.security.filesWhitelist", null);
		// "*" is stored as null, so hasWhiteList and verify treat it as no whitelist.
		if(filesWhitelistStr != null && filesWhitelistStr.equals("*")) filesWhitelistStr = null;
		// Patterns are compiled before the lock is taken, so the three fields are swapped together
		// in one short block.
		List<Pattern> filesPatternsWl = getPatternsFromWhitelist(filesWhitelistStr);
		synchronized (ResourcesSecurityManager.class) {
			filesPatternsWhitelist = filesPatternsWl;
			this.filesWhitelistStr = filesWhitelistStr;
			this.lastPropertyCheck = System.currentTimeMillis();
		}
	}
	
	/**
	 * Entries are used as given, with no variable substitution.
	 */
	public static List<Pattern> getPatternsFromWhitelist(String filesWhitelistStr) {
		return getPatternsFromWhitelist(filesWhitelistStr, false);
	}
	
	/**
	 * Returns null for null or empty input; otherwise one pattern per distinct path prefix of each
	 * entry. For "c:/logs/app", patterns are made for "c:", "c:/logs" and "c:/logs/app", so the
	 * parent folders of an allowed path also pass.
	 */
	private static List<Pattern> getPatternsFromWhitelist(String filesWhitelistStr, boolean updateFromEnvVars) {
		String linuxSep = "/";
		String winSep = "\\";
		
		List<Pattern> filesPatternsWl = null;

		if(filesWhitelistStr != null && filesWhitelistStr.length() > 0){
			// Entries are separated by the three-character delimiter "*;*".
			String[] filesWhitelistArr = ZalmerioUtil.split(filesWhitelistStr, "*;*");
			filesPatternsWl = new ArrayList<Pattern>();
			// Prefixes already turned into patterns, so a parent shared by several entries is
			// compiled once.
			HashSet<String> filesSet = new HashSet<String>();
			
			for(int i = 0; i < filesWhitelistArr.length; i++){
				String allowedFile = filesWhitelistArr[i];
				if(updateFromEnvVars) allowedFile = ZalmerioUtil.replaceWithEnvVariables(allowedFile, true);
				allowedFile = allowedFile.toLowerCase();
				String[] allowedFilesLinux = allowedFile.split(linuxSep);
				String parentLinux = null;
				for(int j = 0; j < allowedFilesLinux.length; j++){
					allowedFile = allowedFilesLinux[j];
					
					// Joins the segment onto the previous prefix, building "a", "a/b", "a/b/c" in
					// turn.
					if(parentLinux != null) allowedFile = parentLinux + linuxSep + allowedFile;
					parentLinux = allowedFile;
					if(!filesSet.contains(allowedFile)){
						// Each slash prefix is expanded again on backslashes in the same way,
						// which covers Windows-style entries.
						String[] allowedFilesWin = ZalmerioUtil.split(allowedFile, winSep);
						String parentWin = null;
						for(int k = 0; k < allowedFilesWin.length; k++){
							allowedFile = allowedFilesWin[k];	
							
							if(parentWin != null) allowedFile = parentWin + winSep + allowedFile;
							parentWin = allowedFile;
							if(!filesSet.contains(allowedFile)){
								filesSet.add(allowedFile);
								
								// Regex metacharacters are escaped so paths match literally. "*"
								// and "?" are kept and become ".*" and ".?" in the next step. "|"
								// is not in the escaped set.
								allowedFile = allowedFile.replaceAll("([\\\\+\\-!(){}\\[\\]^.$])", "\\\\$0");
								allowedFile = allowedFile.replaceAll("[*?]", ".$0");
								
								try {
		
									// Matching later uses matches(), so a pattern must cover the
									// whole path, not just a part of it.
									Pattern p = Pattern.compile(allowedFile);
									if(p != null){
										filesPatternsWl.add(p);
									}
								} catch (Exception e) {
									// A pattern that fails to compile is logged and dropped, so
									// the list can end up empty.
									log.error("Failed to parse allowed file pattern " + allowedFile, e);
								}
							}
						}
					}
				}
			}
		}
		
		return filesPatternsWl;
	}
	
	/**
	 * Compares the live property with the stored text and reloads on a difference, checking again
	 * under the lock so that threads waiting behind one reload skip it. A stored null always
	 * counts as different, so with no whitelist init runs again each time the interval has passed.
	 */
	protected void verify(){
		long curr = System.currentTimeMillis();
		long lastCheck = lastPropertyCheck;
		if(lastCheck == -1l || (curr - lastCheck) > MIN_PROPERTY_CHECK_INTERVAL){
			String filesWhitelistStr = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.security.filesWhitelist", null);
			if(this.filesWhitelistStr == null || !this.filesWhitelistStr.equals(filesWhitelistStr)){
				synchronized (lock) {
					if(this.filesWhitelistStr == null || !this.filesWhitelistStr.equals(filesWhitelistStr)){
						init();
					}
				}
			}
		}
	}
	
	/**
	 * Throws on the first expression whose directory fails isFSPathAllowed; otherwise returns
	 * true, including for a null or empty list.
	 */
	public boolean checkNameExpressions(List<NameExpression> nameExpressionsList, UserContext userContext) throws ResourcesSecurityException{
		boolean result = true;
		
		if(nameExpressionsList != null && nameExpressionsList.size() > 0){
			for(int i = 0; i < nameExpressionsList.size(); i++){
				NameExpression nameExpression = nameExpressionsList.get(i);
				String dir = nameExpression.getDirectory();
				if(!isFSPathAllowed(dir, userContext)){
					throw new ResourcesSecurityException("Cannot read directory " + dir);
				}
			}
		}
		
		return result;
	}
	
	public boolean isFSPathAllowed(String path, UserContext userContext){
		boolean result = true;
		verify();
		
		// The global check runs only when patterns exist, and path must then be non-null.
		if(	result &&
			filesPatternsWhitelist != null && 
			filesPatternsWhitelist.size() > 0){
			// "${...}" variables are substituted, and the result is made absolute only when
			// substitution changed the text.
			if(path.indexOf("${") >= 0){
				String resolvedPath = ZalmerioUtil.replaceWithEnvVariables(path);
				if(resolvedPath != null && !resolvedPath.equals(path)){
					path = new File(resolvedPath).getAbsolutePath();
				}
			}
			try {
				// normalize removes "." segments and collapses "name/.." pairs before matching;
				// text the platform cannot parse as a path is refused.
				path = Paths.get(path).normalize().toString();
			} catch (InvalidPathException e) {
				return false;
			}
			
			boolean r = false;
			for(int i = 0; i < filesPatternsWhitelist.size(); i++){
				Pattern pattern = filesPatternsWhitelist.get(i);
				// Both sides are lower case, so the match ignores case.
				Matcher m = pattern.matcher(path.toLowerCase());
				if(m.matches()){
					r = true;
					break;
				}
			}
			result = r;
		}
		
		// When the user has a whitelist of their own, it alone decides the result. It is given the
		// path as prepared above, which is normalized only if a global whitelist exists.
		if(result){
			UserSecurity userSecurity = null;

			if (userContext != null) {
				userSecurity = userContext.getUser();
				if (userSecurity != null) {
					boolean hasFilesPatternsWhitelist = userSecurity.hasFilesPatternsWhitelist();
					if (hasFilesPatternsWhitelist) {
						return userSecurity.isHaveFSPathPermission(path);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null when no global whitelist is configured.
	 */
	public FileFilter createFilefilter(){
		return createFilefilter(null, null);
	}
	
	public FileFilter createFilefilter(FileFilter fileFilter, UserContext userContext) {
		verify();
		// With no global whitelist the caller's filter comes back unchanged, and no user whitelist
		// is applied here.
		if(!hasWhiteList()) return fileFilter;
		// The filter keeps the current list, and a later reload installs a new one, so filters
		// made earlier keep the old rules.
		return createWhiteListFileFilter(fileFilter, userContext, filesPatternsWhitelist);
	}

	private static FileFilter createWhiteListFileFilter(FileFilter fileFilter, UserContext userContext,
			List<Pattern> filesPatternsWhitelist)
	{
		return new WhitelistFileFilter(
			fileFilter, 
			filesPatternsWhitelist,
			userContext);
	}

	/**
	 * Builds a filter only when none is given and "support.fileContent.enabled" is true; otherwise
	 * returns the argument. The default list covers task and handler configuration under the root
	 * path and Tomcat's server.xml under catalina.home.
	 */
	public static FileFilter createFileContentFileFilter(FileFilter fileFilter, UserContext userContext) {
		PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
		if(fileFilter == null && propertiesManager.getPropertyAsBoolean("support.fileContent.enabled", false)){

			String filesWhitelistStr = propertiesManager.getProperty(
			"support.fileContent.filesWhitelist", 
			"${zalmerio.root.path}conf/tasks/**;" +
			"*${zalmerio.root.path}conf/listeners/handlers/**;" +
			"*${zalmerio.root.path}conf/general/userJobsConfiguration.xml*;" +
			"*${catalina.home}/conf/server.xml");
			
			fileFilter = createEditableFileContentFileFilter(null, userContext, filesWhitelistStr);
		}
		
		return fileFilter;
	}

	/**
	 * "*" gives a null pattern list, and the resulting filter then checks only the user whitelist.
	 * Otherwise variables are substituted and double backslashes and slashes become the platform
	 * separator. On Windows, "a/b" turns into "a\b" and so matches the normalized paths the filter
	 * sees.
	 */
	private static FileFilter createEditableFileContentFileFilter(FileFilter fileFilter, UserContext userContext,
			String filesWhitelistStr)
	{
		if(	filesWhitelistStr != null && 
			filesWhitelistStr.equals("*")){
			
			filesWhitelistStr = null;
			
		}
		
		if(filesWhitelistStr != null){
			filesWhitelistStr = ZalmerioUtil.replaceWithEnvVariables(filesWhitelistStr, true);
			filesWhitelistStr = filesWhitelistStr.replace("\\\\", "/");
			filesWhitelistStr = filesWhitelistStr.replace("/", File.separator);
		}
		
		List<Pattern> patternsFromWhitelist = getPatternsFromWhitelist(filesWhitelistStr);
		fileFilter = createWhiteListFileFilter(fileFilter, userContext, patternsFromWhitelist);
		return fileFilter;
	}

	/**
	 * True when a global whitelist is loaded.
	 */
	public boolean hasWhiteList() {
		return filesWhitelistStr != null && !filesWhitelistStr.equals("*");
	}
	
	/**
	 * Raised by checkNameExpressions for a refused directory.
	 */
	protected static class ResourcesSecurityException extends Exception {

		private static final long serialVersionUID = 662648962548782400L;

		public ResourcesSecurityException() {
			super();
		}

		public ResourcesSecurityException(String message, Throwable cause) {
			super(message, cause);
		}

		public ResourcesSecurityException(String message) {
			super(message);
		}

		public ResourcesSecurityException(Throwable cause) {
			super(cause);
		}
		
	}

	public String getFilesWhitelistStr() {
		return filesWhitelistStr;
	}
}
