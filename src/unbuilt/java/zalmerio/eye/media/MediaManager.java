/*
 * Chooses and creates a Media implementation either from a media type name or from an account.
 * Every getter returns a new object except getHDFSMedia, which delegates to
 * AbstractHDFSMedia.getHDFSMedia. newInstance also makes a new manager on each call, and the
 * manager keeps no state. getMediaByAccount applies its rules in this order: an explicit media
 * class name, external accounts, plugin accounts, remote accounts, and finally the account type
 * string mapped by getMediaByAccountType.
 */
package zalmerio.eye.media;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.media.aws.AWSMedia;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.dfs.hdfs.AbstractHDFSMedia;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.ext.ExternalMediasManager;
import zalmerio.eye.media.fs.FSManager;
import zalmerio.eye.media.ftp.FTPManager;
import zalmerio.eye.media.gae.GAEMedia;
import zalmerio.eye.media.http.HttpMedia;
import zalmerio.eye.media.jms.JMSMedia;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.media.plugins.PluginMedia;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.media.telsh.TelShManager;

public class MediaManager {
	
	private MediaManager(){
		//private constructor
	}
	
	public static MediaManager newInstance(){
		return new MediaManager();
	}
	
	public PostOffice getPostOffice(){
		return new PostOffice();
	}
	
	public FTPManager getFTPManager(){
		return new FTPManager();
	}
	
	public FSManager getFSManager(){
		return new FSManager();
	}
	
	public TelShManager getTelnetSshManager(){
		return new TelShManager();
	}
	
	public HttpMedia getHttpMedia(){
		return new HttpMedia();
	}
	
	public DBMedia getDBMedia(){
		return new DBMedia();
	}
	
	public JMSMedia getJMSMedia(){
		return new JMSMedia();
	}
	
	public WinAuthenticationMedia getWinAuthenticationMedia(){
		return new WinAuthenticationMedia();
	}
	
	public AbstractHDFSMedia getHDFSMedia(){
		return AbstractHDFSMedia.getHDFSMedia();
	}
	
	public GAEMedia getGAEMedia(){
		return new GAEMedia();
	}

	public AWSMedia getAWSMedia(){
		return new AWSMedia();
	}

	private Media getPluginMedia(){
		return new PluginMedia();
	}
	
	/**
	 * 
	 * @param type Media type. values: FSMedia, FtpMedia,
	 * HttpMedia, DBMedia, MailMedia, SshMedia, JMS, WinAuthMedia,
	 * HdfsMedia, GaeMedia, AwsMedia
	 * @return Media object
	 */
	public Media getMediaByType(String type){
		// Any name not listed in the switch leaves the result null. A null type makes the switch
		// throw NullPointerException, as switching on a null String always does.
		Media media = null;
		switch (type) {
		case "FSMedia":
			media = getFSManager();
			break;
		case "FtpMedia":
			media = getFTPManager();
			break;
		case "HttpMedia":
			media = getHttpMedia();
			break;
		case "DBMedia":
			media = getDBMedia();
			break;
		case "MailMedia":
			media = getPostOffice();
			break;
		case "SshMedia":
			media = getTelnetSshManager();
			break;
		case "JMS":
			media = getJMSMedia();
			break;
		case "WinAuthMedia":
			media = getWinAuthenticationMedia();
			break;
		case "HdfsMedia":
			media = getHDFSMedia();
			break;
		case "GaeMedia":
			media = getGAEMedia();
			break;
		case "AwsMedia":
			media = getAWSMedia();
			break;
		}
		return media;
	}
	
	/**
	 * 
	 * @param acc Account
	 * @return Media object
	 */
	public Media getMediaByAccount(Account acc){
		Media media = null;
		if(acc != null){
			String mediaClass = acc.getMediaClass();
			if(mediaClass != null && mediaClass.length() > 0) {
				// The class named on the account overrides every type rule below, and the created
				// object is cast to Media.
				media = (Media)ClassResourceManager.createObject(mediaClass);
			}
			else {
				String type = acc.getType();
				if(type != null) {
					// The type string is checked before the instanceof tests, so an account that
					// reports external must be an ExternalAccount or this cast fails.
					if(type.equals("external")) {
						ExternalAccount exAcc = (ExternalAccount)acc;
						media = ExternalMediasManager.getInstance().createExternalMedia(exAcc.getExternalAccountType());
					} else if (acc instanceof PluginAccount) {
						media = getPluginMedia();
					} else if (acc instanceof RemoteXplgAccount) {
						media = new RemoteXplgMedia();// getting media from 'acc' is implemented in the media class
					} else {
						// This line is reached only with a non-null type, so the switch in
						// getMediaByAccountType never gets null from this path.
						media = getMediaByAccountType(type);
					}
				}
			}
		}
		return media;
	}
	
	/**
	 * 
	 * @param type fs, ftp, http, db, email, ssh,
	 * jms, winAuthentication, hdfs, gae, aws, plugin
	 * @return Media object
	 */
	public Media getMediaByAccountType(String type){
		// Expects lowercase account type names, unlike getMediaByType. For example, ftp yields an
		// FTPManager here, while FtpMedia yields null. This mapping also covers plugin, which
		// getMediaByType does not, and any other value returns null.
		Media media = null;
		switch (type) {
		case "fs":
			media = getFSManager();
			break;
		case "ftp":
			media = getFTPManager();
			break;
		case "http":
			media = getHttpMedia();
			break;
		case "db":
			media = getDBMedia();
			break;
		case "email":
			media = getPostOffice();
			break;
		case "ssh":
			media = getTelnetSshManager();
			break;
		case "jms":
			media = getJMSMedia();
			break;
		case "winAuthentication":
			media = getWinAuthenticationMedia();
			break;
		case "hdfs":
			media = getHDFSMedia();
			break;
		case "gae":
			media = getGAEMedia();
			break;	
		case "aws":
			media = getAWSMedia();
			break;
		case "plugin":
			media = getPluginMedia();
			break;
		}
		return media;
	}
}
