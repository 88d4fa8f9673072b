/*
 * Reads and writes the system SMTP settings held by the shared mail configuration. A blank host or
 * the placeholder host "my.domain.com" counts as unconfigured, and in that case getMailConf
 * returns null. Otherwise getMailConf copies the configuration into a MailSettings object.
 * configureMailSettings first checks host and port and records any problems through the inherited
 * error methods. Only when no error was recorded does it write the values into the configuration
 * and ask it to save.
 */
package zalmerio.middleware.bl.manager.settings.mail;

import java.util.HashMap;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.middleware.bl.commons.ModelHandler;
import zalmerio.middleware.bl.manager.settings.mail.pojo.MailSettings;

public class MailSettingsHandler extends ModelHandler
{
	public static boolean isSystemMailConfigured()
	{
		Configuration conf = Configuration.getInstance();

		MailConfig mail = conf.getMailConfigurationManager();
		String host = mail.getSmtpHost();
		// An empty host and the placeholder host both mean that no mail server has been set up
		// yet.
		if (host.length() == 0 || host.equals("my.domain.com"))
		{
			return false;
		}
		return true;
	}

	public MailSettings getMailConf()
	{
		if (!isSystemMailConfigured())
		{
			return null;
		}
		Map<String,Object> map = new HashMap<String,Object>();
		MailConfig mail = Configuration.getInstance().getMailConfigurationManager();
		map.put("smtpHost",mail.getSmtpHost() );
		map.put("smtpPort",mail.getSmtpPort() );
		map.put("sysEmailAdrs",mail.getSystemMailAddress() );
		map.put("adminEmailAdrs",mail.getAdminMail());
		map.put("useAuth",mail.isAtuhenticate());

		if (mail.isAtuhenticate())
		{
			map.put("smtpUsername",mail.getUser());
			map.put("smtpPassword",mail.getPassword() );
			map.put("useSsl", mail.isTLS());
		}

		MailSettings settings = new MailSettings();
		settings.setSmtpHost(mail.getSmtpHost());
		settings.setSmtpPort(mail.getSmtpPort());
		settings.setSysEmailAdrs(mail.getSystemMailAddress());
		settings.setAdminEmailAdrs(mail.getAdminMail());

		settings.setUseAuth(mail.isAtuhenticate());
		// The user name, password and TLS flag are copied whatever the useAuth value is, so
		// callers must check useAuth to know whether they apply.
		settings.setSmtpUsername(mail.getUser());
		settings.setSmtpPassword(mail.getPassword());
		settings.setUseSsl(mail.isTLS());

		return  settings;
	}

	public boolean configureMailSettings(MailSettings alert)
	{
		MailConfig mail = Configuration.getInstance().getMailConfigurationManager();

		String host = alert.getSmtpHost();
		int port = alert.getSmtpPort();

		// Host and port are checked separately so that one call can report both problems. For
		// example, a blank host with port 0 records two errors.
		if (host == null || host.trim().equals(""))
		{
			appendError("No host was supplied.");
		}
		else if (host.equals("my.domain.com"))
		{
			appendError("Please enter a legit domain.");
		}
		if (port < 1)
		{
			appendError(String.format("Please enter a legit port. You entered [%d]", port));
		}

		// Once any error has been recorded, nothing is written to the configuration, so failed
		// validation leaves the stored settings as they were.
		if (hasErrors())
		{
			return false;
		}
		String systemAddress = alert.getSysEmailAdrs();
		String adminMail = alert.getAdminEmailAdrs();
		mail.setSmtpPort(port);
		mail.setSmtpHost(host);
		mail.setSystemMailAddress(systemAddress);
		mail.setAdminMail(adminMail);
		mail.setAtuhenticate(alert.isUseAuth());
		if (alert.isUseAuth()){
			mail.setUser(alert.getSmtpUsername());
			mail.setPassword(alert.getSmtpPassword());
			mail.setTLS(alert.isUseSsl());
		}
		else{
			// With authentication off, the user, password and TLS flag are reset to empty and
			// false, so no earlier credentials stay in the stored configuration.
			mail.setUser("");
			mail.setPassword("");
			mail.setTLS(false);
		}
		// The result is whatever the configuration's save reports, so a failed save also returns
		// false.
		return Configuration.getInstance().getMailConfigurationManager().saveMailSettings();
	}

}
