/*
 * Handles a license-update message. The license text comes from the "license" property or, failing
 * that, from the first attached file, and is parsed as key=value lines. The license is rejected if
 * it is expired, of an older version, tied to an invalid server key, or has a creation time not
 * later than the stored one. Only after every check passes is the full key/value map saved through
 * the license manager; properties are then reloaded, an audit entry is written, and upgrade
 * actions run if the resulting license is valid. Each failure ends the handler with an error set
 * on responseMessage.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.upgrade.UpgradeActions;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.security.serverkey.ZalmeRioLicenseServerKeyInfo;
import zalmerio.eye.security.serverkey.ZalmeRioServerKeyManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;

public class LicenseConsumerHandler extends ZalmerioMessageConsumerHandler {

	/**
	 * These are the error texts returned on responseMessage. failedMessage covers parse,
	 * validation-exception and save failures, and each of the others belongs to one validation
	 * rule.
	 */
	public static final String failedMessage = "ZalmeRio failed to save the license. "
			+ "Please verify the license details and try again";

	public static final String expiredMessage = "The given license is expired and cannot "
			+ "be used. Please use another license or contact ZalmeRio support";

	public static final String versionMessage = "The given license is of a wrong version and cannot "
			+ "be used. Please use another license or contact ZalmeRio support";
	
	public static final String serverKeyMessage = "The given license is of another server and cannot "
			+ "be used. Please use another license or contact ZalmeRio support";

	
	public static final String createdTimeMessage = "The given license is too old and cannot "
			+ "be used. Please use another license or contact ZalmeRio support";
	
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if (!verify(message, "license"))
			return;
		try {
			SiteManagment mgmt = SiteManagment.getInstance();
			SiteAdministrator admin = SiteManagment.getAdminInstance();
			admin.getServerAdministrator();
			UserSecurity user = getUser(message);
			UserContext userContext = getUserContext(user);
			
			String license = message.getProperty("license");
			if(license == null || license.length() == 0){
				// Only the first attachment is read, and its lines are rejoined with \n so the
				// tokenizer below sees the same layout as inline license text.
				File[] files = message.getAttachedFiles();
				if(files != null && files.length > 0 && files[0].exists()){
					File licenseFile = files[0];
					BufferedReader br = null;
					try{
						br = new BufferedReader(new FileReader(licenseFile));
						String line = null;
						StringBuffer buffer = new StringBuffer();
						while((line = br.readLine()) != null){
							buffer.append(line);
							buffer.append("\n");
						}
						license = buffer.toString();
					}
					catch(Exception e){
						log.error("Failed to read license file " + licenseFile,e);
						responseMessage.setError("Failed to read license file " + licenseFile, e);
						return;
					}
					finally{
						if(br != null)
							br.close();
						// The attachment is deleted whether or not reading succeeded, so the file
						// is not kept after a failed read.
						if (licenseFile != null && licenseFile.exists())
							FileUtil.deleteFile(licenseFile);
					}
				}
			}
			
			ZalmerioManagment xman = mgmt.getZalmerioManagment();
			// This map collects every parsed pair, including keys not checked below, and the whole
			// map is what saveNewLicense stores.
			Map map = new HashMap();
			try {
				license = license.trim();
				StringTokenizer tokenizer = new StringTokenizer(license,"\n");
				String line = null;
				String[] parts = null;
				String key = null;
				String value = null;
				String expirationString = null;
				String permanentString = null;
				String versionString = null;
				String serverKeyString = null;
				String createdTimeString = null;
				
				while (tokenizer.hasMoreTokens()) {
					line = tokenizer.nextToken().trim();
					if(line.length() == 0)
						continue;
					// Each line splits on '=' into key and value. "Version=3.5" gives key Version
					// and value 3.5. "Expiration=" gives one part because split drops trailing
					// empty strings, so the value becomes "". A line whose value itself contains
					// '=' gives three parts and is skipped. A later line with the same key
					// overwrites the earlier one.
					parts = line.split("=");
					if (parts.length < 1){
						continue;
					}
					if(parts.length < 2){
						key = parts[0];
						value = "";
					}
					else if(parts.length == 2){
						key = parts[0];
						value = parts[1];
					}
					else
						continue;

					if (key.equals("Expiration"))
						expirationString = value;
					else if (key.equals("Permanent"))
						permanentString = value;
					else if (key.equals("Version"))
						versionString = value;
					else if (key.equals("ServerKey"))
						serverKeyString = value;
					else if (key.equals("CreatedTime"))
						createdTimeString = value;
					
					map.put(key, value);
				}

				try{
					// Expiration is enforced only when a Permanent key is present and is not
					// "true". The yyyy-MM-dd date parses to midnight in the default time zone, so
					// a license expiring today is already before the current instant and is
					// rejected.
					if(expirationString != null && expirationString.length() > 0 && permanentString != null && 
							!permanentString.equalsIgnoreCase("true")){
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						Date expirationDate = sdf.parse(expirationString);
						if(expirationDate.before(new Date(System.currentTimeMillis()))){
							responseMessage.setError(expiredMessage);
							return;
						}
					}
					// Equal version strings skip parsing; otherwise both are compared as doubles,
					// so license 2.0 against installed 3.0 is rejected while 4.0 is accepted. A
					// non-numeric version throws and lands in the catch below as failedMessage.
					if(versionString != null && versionString.length() > 0 && !versionString.equals(Configuration.getVersion())){
						double licenseVersion = Double.parseDouble(versionString);
						double existingVersion = Double.parseDouble(Configuration.getVersion());
						if(licenseVersion < existingVersion){
							responseMessage.setError(versionMessage);
							return;
						}
					}
					
					if(serverKeyString != null && serverKeyString.length() > 0){
						ZalmeRioLicenseServerKeyInfo serverKeyInfo = ZalmeRioServerKeyManager.getInstance().getServerKeyInfo(serverKeyString);
						// A key the server key manager returns no info for is accepted; only a
						// known key reported invalid is rejected.
						if(serverKeyInfo != null && !serverKeyInfo.isValid()){
							responseMessage.setError(serverKeyMessage);
							return;
						}
					}
					
					{
						// The creation-time check is skipped while the current license is a demo.
						if(!ZalmerioLicenseManager.getInstance().isDemo()){
							if(createdTimeString != null && createdTimeString.length() > 0){
								// CreatedTime is read as GMT yyyy-MM-dd HH:mm:ss and must be
								// strictly later than the stored created time, so an equal
								// timestamp is rejected. An unparsable value is only logged,
								// leaving -1, and the comparison is skipped.
								final SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								simpledateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
								
								long createdTimeAfter = -1;
								try{
									createdTimeAfter = simpledateformat.parse(createdTimeString).getTime();
								}
								catch(Exception e){
									log.error("Failed to parse license created time " + createdTimeString,e);
								}
								if(createdTimeAfter != -1){
									long createdTimeBefore = xman.getCreatedTime();
									if(createdTimeAfter <= createdTimeBefore){
										responseMessage.setError(createdTimeMessage);
										return;
									}
								}
							}
							else{
								xman.getCreatedTime();
							}
						}
					}
					
				}
				catch(Exception e){
					log.error("Failed to validate license",e);
					responseMessage.setError(failedMessage);
					return;
				}
			}
			catch (Exception e) {
				log.error("Failed to update license",e);
				responseMessage.setError(failedMessage);
				return;
			}

			// Saving happens only after all checks have passed; a false return reports
			// failedMessage, and nothing after it runs.
			ZalmerioLicenseManager man = ZalmerioLicenseManager.getInstance();
			boolean suc = man.saveNewLicense(map);
			if(!suc){
				responseMessage.setError(failedMessage);
				return;
			}
			xman.updateProperties(true);
			AuditManager.getInstance().write(10,
					userContext, "CHANGE",
					"save license configuration",
					"CONFIGURATION",
					"save license configuration");
			
			// Upgrade actions run only if the license loaded by updateProperties above is valid,
			// and they run after the audit entry is written.
			if(xman.isLicenseValid()){
				UpgradeActions upgradeActions = new UpgradeActions();
				upgradeActions.doUpgradeActions(false);
			}
		} catch (Exception e) {
			log.error("Failed to edit license for message "
					+ getErrorProperties(message), e);
			responseMessage.setError("Failed to edit license for message "
					+ getErrorProperties(message), e);
		}
	}
}
