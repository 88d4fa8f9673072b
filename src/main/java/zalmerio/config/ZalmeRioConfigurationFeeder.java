/*
 * Supplies the SMTP host name and port number for sending mail.
 */
package zalmerio.config;

public interface ZalmeRioConfigurationFeeder {
	
	public String getSmtpHost();
	
	public int getSmtpPort();

}
