package zalmerio.middleware.bl.manager.settings.mail.pojo;

/**
 * The system mail (SMTP) settings as the settings pages show and save them, and the address a
 * verification mail goes to.
 */
public class MailSettings
{
	protected String smtpHost;
	protected int smtpPort;
	protected String sysEmailAdrs;
	protected String adminEmailAdrs;
	protected boolean useAuth;
	protected String smtpUsername;
	protected String smtpPassword;
	protected boolean useSsl;
	protected String toMail;

	public String getSmtpHost()
	{
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost)
	{
		this.smtpHost = smtpHost;
	}

	public int getSmtpPort()
	{
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort)
	{
		this.smtpPort = smtpPort;
	}

	public String getSysEmailAdrs()
	{
		return sysEmailAdrs;
	}

	public void setSysEmailAdrs(String sysEmailAdrs)
	{
		this.sysEmailAdrs = sysEmailAdrs;
	}

	public String getAdminEmailAdrs()
	{
		return adminEmailAdrs;
	}

	public void setAdminEmailAdrs(String adminEmailAdrs)
	{
		this.adminEmailAdrs = adminEmailAdrs;
	}

	public boolean isUseAuth()
	{
		return useAuth;
	}

	public void setUseAuth(boolean useAuth)
	{
		this.useAuth = useAuth;
	}

	public String getSmtpUsername()
	{
		return smtpUsername;
	}

	public void setSmtpUsername(String smtpUsername)
	{
		this.smtpUsername = smtpUsername;
	}

	public String getSmtpPassword()
	{
		return smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword)
	{
		this.smtpPassword = smtpPassword;
	}

	public boolean isUseSsl()
	{
		return useSsl;
	}

	public void setUseSsl(boolean useSsl)
	{
		this.useSsl = useSsl;
	}

	public String getToMail()
	{
		return toMail;
	}

	public void setToMail(String toMail)
	{
		this.toMail = toMail;
	}
}
