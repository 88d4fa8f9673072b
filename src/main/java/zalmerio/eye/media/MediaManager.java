/*
 * Factory that turns a type string or an Account into a Media implementation. getMediaByType keys
 * on media type names, getMediaByAccountType on account type names, and getMediaByAccount chooses
 * between an explicit media class, the external media manager, the plugin media and the
 * account-type switch. Every specific getter except getHDFSMedia constructs a new object; the HDFS
 * one goes through AbstractHDFSMedia.getHDFSMedia. The manager holds no state, so any instance
 * behaves like any other.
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
import zalmerio.eye.media.telsh.TelShManager;

public class MediaManager {
    /**
     * Private constructor; instances come from newInstace or newInstance, which both just
     * construct a new manager.
     */
    private MediaManager() {
    }

    public static MediaManager newInstace() {
        return new MediaManager();
    }

    public PostOffice getPostOffice() {
        return new PostOffice();
    }

    public FTPManager getFTPManager() {
        return new FTPManager();
    }

    public FSManager getFSManager() {
        return new FSManager();
    }

    public TelShManager getTelnetSshManager() {
        return new TelShManager();
    }

    public HttpMedia getHttpMedia() {
        return new HttpMedia();
    }

    public DBMedia getDBMedia() {
        return new DBMedia();
    }

    public JMSMedia getJMSMedia() {
        return new JMSMedia();
    }

    public WinAuthenticationMedia getWinAuthenticationMedia() {
        return new WinAuthenticationMedia();
    }

    public AbstractHDFSMedia getHDFSMedia() {
        return AbstractHDFSMedia.getHDFSMedia();
    }

    public GAEMedia getGAEMedia() {
        return new GAEMedia();
    }

    public AWSMedia getAWSMedia() {
        return new AWSMedia();
    }

    private Media getPluginMedia() {
        return new PluginMedia();
    }

    /**
     * A switch on a String throws NullPointerException for a null type before any case is tried,
     * and an unknown name returns null. For example, "FtpMedia" yields a new FTPManager, while
     * "ftp" yields null here because that spelling belongs to getMediaByAccountType; there is no
     * plugin case in this switch.
     */
    public Media getMediaByType(String type) {
        switch (type) {
            case "FSMedia":
                return getFSManager();
            case "FtpMedia":
                return getFTPManager();
            case "HttpMedia":
                return getHttpMedia();
            case "DBMedia":
                return getDBMedia();
            case "MailMedia":
                return getPostOffice();
            case "SshMedia":
                return getTelnetSshManager();
            case "JMS":
                return getJMSMedia();
            case "WinAuthMedia":
                return getWinAuthenticationMedia();
            case "HdfsMedia":
                return getHDFSMedia();
            case "GaeMedia":
                return getGAEMedia();
            case "AwsMedia":
                return getAWSMedia();
            default:
                return null;
        }
    }

    /**
     * Resolution order: a non-empty mediaClass wins and is instantiated reflectively through
     * ClassResourceManager; otherwise the account type decides. A null account or a null type
     * yields null.
     */
    public Media getMediaByAccount(Account account) {
        Media result = null;
        if (account != null) {
            String mediaClass = account.getMediaClass();
            if (mediaClass != null && mediaClass.length() > 0) {
                result = (Media) ClassResourceManager.createObject(mediaClass);
            } else {
                String accountType = account.getType();
                if (accountType != null) {
                    // The "external" type assumes an ExternalAccount, so any other class with that
                    // type throws ClassCastException; the media is then chosen by the external
                    // account's own type string.
                    if (accountType.equals("external")) {
                        ExternalAccount externalAccount = (ExternalAccount) account;
                        result = ExternalMediasManager.getInstance().createExternalMedia(externalAccount.getExternalAccountType());
                    } else if (account instanceof PluginAccount) {
                        result = getPluginMedia();
                    } else {
                        result = getMediaByAccountType(accountType);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lowercase account type names mapping to the same media as getMediaByType, plus "plugin". A
     * null type throws NullPointerException and an unknown one returns null; for example,
     * "winAuthentication" gives a new WinAuthenticationMedia.
     */
    public Media getMediaByAccountType(String type) {
        switch (type) {
            case "fs":
                return getFSManager();
            case "ftp":
                return getFTPManager();
            case "http":
                return getHttpMedia();
            case "db":
                return getDBMedia();
            case "email":
                return getPostOffice();
            case "ssh":
                return getTelnetSshManager();
            case "jms":
                return getJMSMedia();
            case "winAuthentication":
                return getWinAuthenticationMedia();
            case "hdfs":
                return getHDFSMedia();
            case "gae":
                return getGAEMedia();
            case "aws":
                return getAWSMedia();
            case "plugin":
                return getPluginMedia();
            default:
                return null;
        }
    }
	
	public static MediaManager newInstance(){
		return new MediaManager();
	}
}
