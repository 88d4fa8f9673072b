package zalmerio.config;

import java.io.File;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * ConfigurationHelper manages higher level configuration changes
 * 
 *
 */
public class ConfigurationHelper {
	
	
	
	/**
	 * Changes external configuration
	 * @param externalConfPath
	 */
	public static boolean setExternalConfiguration(String externalConfPath){
		// Throwaway status and error models are used, so the error texts are lost and only the
		// boolean reaches the caller.
		JobStatus jobStatus = new JobStatus();
		ErrorModel errmodel = new ErrorModel();
		return setExternalConfiguration(externalConfPath, jobStatus, errmodel);
	}
	
	/**
	 * Changes external configuration
	 * @param externalConfPath
	 * @param jobStatus
	 * @param errmodel
	 * @return true on success
	 */
	public static boolean setExternalConfiguration(String externalConfPath,
			JobStatus jobStatus, ErrorModel errmodel){		
		
		// check if path changed
		boolean externalConfPathChanged = Configuration.ZALMERIO_ROOT_PATH != null && 
				!Configuration.ZALMERIO_ROOT_PATH.equals(externalConfPath);
		ZalmerioManagment mgmt = new ZalmerioManagment();
		
		
		try {
			long start = System.currentTimeMillis();	
			
			// get the current location of configuration files
			String currentLocation = Configuration.ZALMERIO_ROOT_PATH;
						
			// Nothing is copied when the path is unchanged or the current root is null. The call
			// then only waits and returns true.
			if (externalConfPathChanged){		
				
				// copy all files and directories to the new path
				String[] dirsToInclude = new String[] { "conf", "bin", "log", "hsqldb/hsqldbLoader.xml", "hsqldb/server.properties",
						"temp", "lib", "ant", "logexample", "reports", "license", "knowledge", "collection", "platform", "data"};
							
				File externalConfDirectory = new File(externalConfPath);
				// mkdirs also creates missing parent directories. An existing directory is reused
				// as it is.
				if (!externalConfDirectory.exists() && !externalConfDirectory.mkdirs()){
					errmodel.addError("Failed to created external configuration directory "+externalConfDirectory);
					return false;
				}
				
				// copy data from current location to the new location
				boolean copied = mgmt.setZalmeRioRootPathToDirectory(
						currentLocation, externalConfPath, dirsToInclude, true, null);
				// A failed copy is tolerated when the target already holds a configuration, and
				// the run continues without copying wizards.
				if (!copied && !Configuration.isConfExists(externalConfDirectory.getAbsolutePath())){
					errmodel.addError("Failed to copy configuration to external configuration directory "+externalConfDirectory);
					return false;
				}
				
				if (copied){
					
					// now copy the wizards dir separately, preferring the SITE directory as its source
					if (new File(Configuration.ZALMERIO_SITE_ROOT, "wizards").exists()){
						currentLocation = Configuration.ZALMERIO_SITE_ROOT;
					} else if (new File(Configuration.ZALMERIO_ROOT_PATH, "wizards").exists()){
						currentLocation = Configuration.ZALMERIO_ROOT_PATH;
					} else {
						// When neither location has a wizards directory, the site root is still
						// passed as the source.
						currentLocation = Configuration.ZALMERIO_SITE_ROOT;
					}
						
							
					String[] wizardsDir = new String[] { "wizards"};								
					mgmt.setZalmeRioRootPathToDirectory(
						currentLocation, externalConfPath, wizardsDir, false, jobStatus, null, false);
				}
			} 									
			
			// make the operation take at least one second
			
			long end = System.currentTimeMillis();
			
			// A full second is slept whenever the work took under one second, so a fast call takes
			// between one and two seconds.
			if (end - start < 1000){
				try {
					Thread.sleep(1000);
				} catch (Exception ex){
					
				}
			}
				
			return true;
							
		} catch (Exception e){
			// Any unexpected exception becomes an error entry and a false result. Nothing is
			// rethrown.
			errmodel.addError("Failed to save general settings" + e);
			return false;
		}
	}
	
	
	/**
	 * MailSettingsRequest describes a mail settings request
	 *
	 */
	public static class MailSettingsRequest {
		
			
		protected String smtpHost;
		
		protected int smtpPort;
		
		protected boolean smtpUseAuthentication;
		
		protected String smtpUsername;
		
		protected String smtpPassword;
		
		protected boolean smtpUseTLS;
		
		protected String systemAddress;
		
		protected String adminMail;
		
		public MailSettingsRequest(){
			
		}
		
		/**
		 * This form leaves authentication and TLS off and the credentials null. updateMailSettings
		 * treats null credentials as empty strings.
		 */
		public MailSettingsRequest(String smtpHost, int smtpPort, String systemAddress, String adminMail){
			this.smtpHost = smtpHost;
			this.smtpPort = smtpPort;
			this.systemAddress = systemAddress;
			this.adminMail = adminMail;
		}

		/**
		 * @return the smtpHost
		 */
		public String getSmtpHost() {
			return smtpHost;
		}

		/**
		 * @param smtpHost the smtpHost to set
		 */
		public void setSmtpHost(String smtpHost) {
			this.smtpHost = smtpHost;
		}

		/**
		 * @return the smtpPort
		 */
		public int getSmtpPort() {
			return smtpPort;
		}

		/**
		 * @param smtpPort the smtpPort to set
		 */
		public void setSmtpPort(int smtpPort) {
			this.smtpPort = smtpPort;
		}

		/**
		 * @return the smtpUseAuthentication
		 */
		public boolean isSmtpUseAuthentication() {
			return smtpUseAuthentication;
		}

		/**
		 * @param smtpUseAuthentication the smtpUseAuthentication to set
		 */
		public void setSmtpUseAuthentication(boolean smtpUseAuthentication) {
			this.smtpUseAuthentication = smtpUseAuthentication;
		}

		/**
		 * @return the smtpUsername
		 */
		public String getSmtpUsername() {
			return smtpUsername;
		}

		/**
		 * @param smtpUsername the smtpUsername to set
		 */
		public void setSmtpUsername(String smtpUsername) {
			this.smtpUsername = smtpUsername;
		}

		/**
		 * @return the smtpPassword
		 */
		public String getSmtpPassword() {
			return smtpPassword;
		}

		/**
		 * @param smtpPassword the smtpPassword to set
		 */
		public void setSmtpPassword(String smtpPassword) {
			this.smtpPassword = smtpPassword;
		}

		/**
		 * @return the smtpUseTLS
		 */
		public boolean isSmtpUseTLS() {
			return smtpUseTLS;
		}

		/**
		 * @param smtpUseTLS the smtpUseTLS to set
		 */
		public void setSmtpUseTLS(boolean smtpUseTLS) {
			this.smtpUseTLS = smtpUseTLS;
		}

		/**
		 * @return the systemAddress
		 */
		public String getSystemAddress() {
			return systemAddress;
		}

		/**
		 * @param systemAddress the systemAddress to set
		 */
		public void setSystemAddress(String systemAddress) {
			this.systemAddress = systemAddress;
		}

		/**
		 * @return the adminMail
		 */
		public String getAdminMail() {
			return adminMail;
		}

		/**
		 * @param adminMail the adminMail to set
		 */
		public void setAdminMail(String adminMail) {
			this.adminMail = adminMail;
		}		
		
		
	}
	
	/**
	 * Updates the mail settings
	 * @param request
	 * @return true if the settings were saved
	 */
	public static boolean updateMailSettings(MailSettingsRequest request){
		return updateMailSettings(request, new ErrorModel());
	}
	
	/**
	 * Updates the mail settings
	 * @param request
	 * @param err
	 * @return true if the settings were saved
	 */
	public static boolean updateMailSettings(MailSettingsRequest request, ErrorModel err){
		
		// A null model is replaced so callers may omit it, but they then cannot read the messages.
		if (err == null){
			err = new ErrorModel();
		}
		
		if (request == null){
			err.addError("No mail settings request was supplied");
			return false;
		}
		
		MailConfig mail = Configuration.getInstance().getMailConfigurationManager();
		
		String smtpHost = request.getSmtpHost();
	    int smtpPort = request.getSmtpPort();
	    
	    boolean smtpUseAuthentication = request.isSmtpUseAuthentication();

	    String smtpUsername = request.getSmtpUsername();
	    
	    String smtpPassword = request.getSmtpPassword();
	    
	    boolean smtpIsTLS = request.isSmtpUseTLS();

		
	    // Every check runs before the decision, so all problems are reported in one pass.
	    if (smtpHost == null || smtpHost.trim().equals(""))
			err.addError("No host was supplied.");
		
		if (smtpPort <= 0)
			err.addError("No valid port was supplied.");
		
		// Null credentials become empty strings, so the length check and the stored values never
		// see null.
		if (smtpUsername == null)
			smtpUsername = "";

		if (smtpUseAuthentication && smtpUsername.length() == 0)
			err.addError("SMTP username was not specified");
		
		if (smtpPassword == null)
			smtpPassword = "";
		
	    String systemAddress = request.getSystemAddress();			
	    
		String adminMail = request.getAdminMail();
		// A null admin address skips validation. The system address is never validated.
		if (adminMail != null && !ZalmerioUtil.isEmailAddressValid(adminMail))
			err.addError("Administrator Email Address is not valid");
		
		// Errors already in a passed-in model also count, so a model that carries earlier errors
		// makes this return false without saving.
		if (err.getErrorCount() > 0){			
			return false;
		} else {		
			// The settings are written only after validation passes. Encryption is always switched
			// on, whatever the request says.
			mail.setSmtpHost(smtpHost);
			mail.setSmtpPort(smtpPort);
			mail.setSystemMailAddress(systemAddress);
			mail.setAdminMail(adminMail);
			mail.setAtuhenticate(smtpUseAuthentication);
			mail.setUser(smtpUsername);
			mail.setPassword(smtpPassword);
			mail.setTLS(smtpIsTLS);
			mail.setUseEncrypt(true);
			mail.saveMailSettings();
			return true;
		}
	}

}
