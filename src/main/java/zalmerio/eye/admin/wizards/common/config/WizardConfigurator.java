/*
 * Base class for wizard configurators that hold a target file path, a root directory, result lists
 * and the wizard's account, and that read files or list directories either locally or through the
 * account's remote media. The account type in wizardInfo drives every branch: getRootDirForAccount
 * and getInputStream test usingSshAccount and its siblings, and each listing helper casts the
 * media returned by MediaManager to the SSH, HDFS or external type. Subclasses implement
 * parseConfiguration to fill list and modsList, while setConfiguration reads repLogId from XML.
 * The remote helpers connect, do one operation and close the media in finally, returning null
 * after logging when the media is missing, cannot connect or throws.
 */
package zalmerio.eye.admin.wizards.common.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.data.inputs.io.LinearFileSshMediaReader;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.dfs.hdfs.AbstractHDFSMedia;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.media.ext.AbstractExternalMedia;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.telsh.SshFileHandler;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelShSession;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.repository.RepositoryInfo;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Abstract class of configurator. Its is used to
 * configure some parameters in the wizard.
 * 
 *
 */
public abstract class WizardConfigurator {

	/**
	 * Path of the file to configure; set by setFile and reset to null by clear.
	 */
	protected String file;
	/**
	 * When non-null, getRootDirForAccount prefixes every directory it is given with this path;
	 * clear resets it to null.
	 */
	protected File rootDir;
	/**
	 * Returned as is by getInfoList, so callers hold the live list; clear swaps in a new instance,
	 * so a reference taken earlier keeps the old contents.
	 */
	protected ArrayList list;
	/**
	 * Handed out live by getModsList and replaced, not emptied, by clear, like list.
	 */
	protected ArrayList modsList;
	/**
	 * The constructor creates an empty WizardInfo so the account checks can run before
	 * setConfiguration or setWizardInfo supplies the real one; its account decides local versus
	 * remote access.
	 */
	protected WizardInfo wizardInfo;
	
	protected String actualFilePath;
	
	/**
	 * Read from the repLogId attribute by setConfiguration(Element) with null as the default, so
	 * it is null whenever the attribute is absent.
	 */
	protected String repLogId = null;
	public static final String LOG_REP_ID_ATT = "repLogId";
	protected WizardConfigurationModuleInfo parentModuleInfo = null;
	/**
	 * Each key is a literal substring that replaceWithEnvVariable swaps for the key's value; null
	 * or empty means no substitution.
	 */
	protected Properties envVariables;
	
	protected Logger log;
	
	/**
	 * Constructor
	 */
	public WizardConfigurator() {
		// The logger is named after the runtime subclass, so messages are attributed to the
		// concrete configurator.
		log = Logger.getLogger(getClass());
		wizardInfo = new WizardInfo();
		list = new ArrayList();
		modsList = new ArrayList();
	}
	
	/**
	 * Set file path to configure.
	 * @param file
	 */
	public void setFile(String file) {
		this.file = file;
	}
	
	/**
	 * Get file path.
	 * @return file path
	 */
	public String getFile() {
		return file;
	}
	
	/**
	 * Set root directory of allowed files to configure.
	 * @param file
	 */
	public void setRootDirectory(File file) {
		this.rootDir = file;
	}
	
	/**
	 * Get root directory of allowed path.
	 * @return file path
	 */
	public File getRootDirectory() {
		return rootDir;
	}
	
	/**
	 * Get root directory for account.
	 * @param dir
	 * @return file path
	 */
	protected String getRootDirForAccount(String dir) {
		// Both values must be non-null to join; otherwise dir is returned unchanged, including a
		// null dir.
		if (rootDir != null && dir != null) {
			File rootDirForAccount = null;
			String result = null;
			
			// SSH, HDFS and external accounts build the joined path with MediaFile instead of
			// java.io.File; locally, rootDir /data and dir logs give /data/logs on a Unix-style
			// system.
			if (usingSshAccount() || usingHdfsAccount() || usingExternalAccount()) {
				rootDirForAccount = new MediaFile(rootDir.getPath(), dir);
			} else {
				rootDirForAccount = new File(rootDir.getPath(), dir);
			}
			
			result = rootDirForAccount.getPath();
			
			return result;
		} else {
			return dir;
		}		
	}

	/**
	 * Run parser.
	 */
	public abstract void parseConfiguration();
	
	/**
	 * Get the list.
	 * @return The list
	 */
	public List getInfoList() {
		return list;
	}
	
	/**
	 * Get the list of modules information.
	 * @return The list of modules information
	 */
	public List getModsList() {
		return modsList;
	}
	
	/**
	 * Clear all parameters.
	 *
	 */
	public void clear() {
		// New lists instead of clearing the old ones, so lists already handed out keep their
		// entries; wizardInfo, repLogId, envVariables, actualFilePath and parentModuleInfo are
		// kept.
		list = new ArrayList();
		modsList = new ArrayList();
		file = null;
		rootDir = null;
	}
	
	/**
	 * Set configuration from xml definition.
	 * @param elem
	 * @param wizardInfo
	 */
	public void setConfiguration(Element elem, WizardInfo wizardInfo) {
		// wizardInfo is stored before delegating, so a subclass overriding
		// setConfiguration(Element) can already see the account.
		this.wizardInfo = wizardInfo;
		setConfiguration(elem);
	}

	/**
	 * Get xml of wizard configurator.
	 * @param doc
	 * @return xml
	 */
	public Element getConfiguration(Document doc) {
		// Only the class name is written; repLogId is not added here, so subclasses that need it
		// in the XML must add it themselves.
		Element elem = doc.createElement("Configurator");
		elem.setAttribute("class", getClass().getName());

		return elem;
	}
	
	/**
	 * Set configuration from xml definition.
	 * @param elem
	 */
	public void setConfiguration(Element elem) {
		// Overwrites any repLogId set earlier, including with null when the attribute is missing.
		repLogId = XMLUtil.getAttribute(elem, LOG_REP_ID_ATT, null);
	}
	
	public String getActualFilePath() {
		return actualFilePath;
	}

	public void setActualFilePath(String actualFilePath) {
		this.actualFilePath = actualFilePath;
	}

	public boolean usingSshAccount() {
		// False when wizardInfo or its account is null; the type must equal "ssh" exactly, case
		// included.
		Account acc = (wizardInfo != null ? wizardInfo.getAccount() : null);
		return (acc != null && acc.getType().equals("ssh"));
	}
	
	public boolean usingHdfsAccount() {
		// Same test as usingSshAccount, against the type "hdfs".
		Account acc = (wizardInfo != null ? wizardInfo.getAccount() : null);
		return (acc != null && acc.getType().equals("hdfs"));
	}

	public boolean usingExternalAccount() {
		// Same test as usingSshAccount, against the type "external".
		Account acc = (wizardInfo != null ? wizardInfo.getAccount() : null);
		return (acc != null && acc.getType().equals("external"));
	}
	
	public WizardInfo getWizardInfo() {
		return wizardInfo;
	}
	
	public void setWizardInfo(WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
	}
	
	public String getRepLogId() {
		return repLogId;
	}

	public void setRepLogId(String repLogId) {
		this.repLogId = repLogId;
	}

	/**
	 * Update of given repository information.
	 * @param confInfo
	 */
	protected void updateRepositoryInfo(WizardConfigurationDataInfo confInfo, String repInfoId) {
		if (confInfo != null) {
			RepositoryInfo repInfo = new RepositoryInfo();
			// Without an explicit id the data info's name becomes the repository id; a new
			// RepositoryInfo is created on each call.
			if (repInfoId == null) {
				repInfoId = confInfo.getName();
			}
			repInfo.setId(repInfoId);
			confInfo.setRepInfo(repInfo);
		}
	}

	public WizardConfigurationModuleInfo getParentModuleInfo() {
		return parentModuleInfo;
	}

	public void setParentModuleInfo(WizardConfigurationModuleInfo parentModuleInfo) {
		this.parentModuleInfo = parentModuleInfo;
	}

	public Properties getEnvVariables() {
		return envVariables;
	}

	public void setEnvVariables(Properties envVariables) {
		this.envVariables = envVariables;
	}
	
	protected String replaceWithEnvVariable(String value) {
		// A null or empty map returns value untouched, even when value is null.
		if (envVariables != null && !envVariables.isEmpty()) {
			String result = value;
			
			Iterator it = envVariables.keySet().iterator();
			while (it.hasNext()) {
				String key = (String)it.next();
				// Keys are visited in the Properties key-set order, which is not fixed, and each
				// later key is searched in the already substituted text, so overlapping keys or
				// values can yield different results.
				if (result.indexOf(key) != -1) {
					String v = envVariables.getProperty(key);
					result = ZalmerioUtil.replaceAll(result, key, v); 
				}
			}
			
			return result;
		} else {
			return value;
		}
	}
	
	protected String getLogDir(String line) {
		// For /var/log/app.log the parent is /var/log, which is then rebased under rootDir when
		// one is set; a bare file name has a null parent and null comes back.
		File file = new File(line);
		String parent = file.getParent();
		
		return getRootDirForAccount(parent);
	}

	protected String[] getFileListOverSsh(String path) {
		String[] fileList = null;
		XFileInfo[] files = null;
		
		// The cast holds only for an SSH account, so call this only when usingSshAccount is true;
		// any other media makes the cast throw before the try block.
		TelShManager media = (TelShManager)MediaManager.newInstace().getMediaByAccount(wizardInfo.getAccount());
		
		if (media != null) {
			// The media gets the wizard's account before connect, so it connects with that
			// account.
			media.setAccount((TelnetAccount)wizardInfo.getAccount());
		} else {
			// A new Throwable is passed only so the log records the caller's stack.
			log.error("Cannot get files list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " when media is null", new Throwable());
			return fileList;
		}
		
		try {
			if (media.connect()) {
				files = media.getFileList(path);
				// A null or empty listing leaves fileList null rather than an empty array, so
				// callers must check for null.
				if (files != null && files.length > 0) {
					fileList = new String[files.length];
					for (int i = 0; i < files.length; i++) {
						// Only the bare names are kept; directory and size data from XFileInfo are
						// dropped.
						fileList[i] = files[i].getName();
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("File list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " is empaty", new Throwable());
					}
				}
			} else {
				log.error("Cannot get files list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " when media is not connected", new Throwable());
			}
		} catch (Exception e) {
			log.error("An error occurred while getting files list of path " + path + " on account " + wizardInfo.getAccount().getAccountName(), e);
		} finally {
			// In finally so the connection is released after exceptions as well, but only when
			// connect actually succeeded.
			if (media.isConnected()) {
				media.close();
			}
		}
		
		return fileList;
	}

	protected String[] getDirListOverSsh(String path) {
		String[] fileList = null;
		XFileInfo[] files = null;
		
		// Same connect, list, close flow as getFileListOverSsh, but getDirList returns directories
		// and the messages speak of directories.
		TelShManager media = (TelShManager)MediaManager.newInstace().getMediaByAccount(wizardInfo.getAccount());
		
		if (media != null) {
			media.setAccount((TelnetAccount)wizardInfo.getAccount());
		} else {
			log.error("Cannot get directories list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " when media is null", new Throwable());
			return fileList;
		}
		
		try {
			if (media.connect()) {
				files = media.getDirList(path);
				if (files != null && files.length > 0) {
					fileList = new String[files.length];
					for (int i = 0; i < files.length; i++) {
						fileList[i] = files[i].getName();
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Directories list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " is empaty", new Throwable());
					}
				}
			} else {
				log.error("Cannot get directories list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " when media is not connected", new Throwable());
			}
		} catch (Exception e) {
			log.error("An error occurred while getting directories list of path " + path + " on account " + wizardInfo.getAccount().getAccountName(), e);
		} finally {
			if (media.isConnected()) {
				media.close();
			}
		}
		
		return fileList;
	}

	protected String[] getFileListOverHdfs(String path) {
		String[] fileList = null;
		XFileInfo[] files = null;
		
		// The HDFS variant of getFileListOverSsh: the media must be an AbstractHDFSMedia and the
		// account an HDFSAccount, or the casts throw.
		AbstractHDFSMedia media = (AbstractHDFSMedia)MediaManager.newInstace().getMediaByAccount(wizardInfo.getAccount());
		
		if (media != null) {
			media.setAccount((HDFSAccount)wizardInfo.getAccount());
		} else {
			log.error("Cannot get files list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " when media is null", new Throwable());
			return fileList;
		}
		
		try {
			if (media.connect()) {
				files = media.getFileList(path);
				if (files != null && files.length > 0) {
					fileList = new String[files.length];
					for (int i = 0; i < files.length; i++) {
						fileList[i] = files[i].getName();
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("File list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " is empaty", new Throwable());
					}
				}
			} else {
				log.error("Cannot get files list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " when media is not connected", new Throwable());
			}
		} catch (Exception e) {
			log.error("An error occurred while getting files list of path " + path + " on account " + wizardInfo.getAccount().getAccountName(), e);
		} finally {
			if (media.isConnected()) {
				media.close();
			}
		}
		
		return fileList;
	}

	protected String[] getDirListOverHdfs(String path) {
		String[] fileList = null;
		XFileInfo[] files = null;
		
		// HDFS directory listing, with the same null-on-empty and close-in-finally rules as the
		// other helpers.
		AbstractHDFSMedia media = (AbstractHDFSMedia)MediaManager.newInstace().getMediaByAccount(wizardInfo.getAccount());
		
		if (media != null) {
			media.setAccount((HDFSAccount)wizardInfo.getAccount());
		} else {
			log.error("Cannot get directories list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " when media is null", new Throwable());
			return fileList;
		}
		
		try {
			if (media.connect()) {
				files = media.getDirList(path);
				if (files != null && files.length > 0) {
					fileList = new String[files.length];
					for (int i = 0; i < files.length; i++) {
						fileList[i] = files[i].getName();
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Directories list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " is empaty", new Throwable());
					}
				}
			} else {
				log.error("Cannot get directories list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " when media is not connected", new Throwable());
			}
		} catch (Exception e) {
			log.error("An error occurred while getting directories list of path " + path + " on account " + wizardInfo.getAccount().getAccountName(), e);
		} finally {
			if (media.isConnected()) {
				media.close();
			}
		}
		
		return fileList;
	}

	protected String[] getExternalFileList(String path) {
		String[] fileList = null;
		XFileInfo[] files = null;
		
		// The external-account variant: requires an AbstractExternalMedia and an ExternalAccount,
		// and returns null for an empty or failed listing.
		AbstractExternalMedia media = (AbstractExternalMedia)MediaManager.newInstace().getMediaByAccount(wizardInfo.getAccount());
		
		if (media != null) {
			media.setAccount((ExternalAccount)wizardInfo.getAccount());
		} else {
			log.error("Cannot get files list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " when media is null", new Throwable());
			return fileList;
		}
		
		try {
			if (media.connect()) {
				files = media.getFileList(path);
				if (files != null && files.length > 0) {
					fileList = new String[files.length];
					for (int i = 0; i < files.length; i++) {
						fileList[i] = files[i].getName();
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("File list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " is empaty", new Throwable());
					}
				}
			} else {
				log.error("Cannot get files list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " when media is not connected", new Throwable());
			}
		} catch (Exception e) {
			log.error("An error occurred while getting files list of path " + path + " on account " + wizardInfo.getAccount().getAccountName(), e);
		} finally {
			if (media.isConnected()) {
				media.close();
			}
		}
		
		return fileList;
	}

	protected String[] getDirExternalList(String path) {
		String[] fileList = null;
		XFileInfo[] files = null;
		
		// Directory listing on external media, following the same flow as getExternalFileList.
		AbstractExternalMedia media = (AbstractExternalMedia)MediaManager.newInstace().getMediaByAccount(wizardInfo.getAccount());
		
		if (media != null) {
			media.setAccount((ExternalAccount)wizardInfo.getAccount());
		} else {
			log.error("Cannot get directories list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " when media is null", new Throwable());
			return fileList;
		}
		
		try {
			if (media.connect()) {
				files = media.getDirList(path);
				if (files != null && files.length > 0) {
					fileList = new String[files.length];
					for (int i = 0; i < files.length; i++) {
						fileList[i] = files[i].getName();
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Directories list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " is empaty", new Throwable());
					}
				}
			} else {
				log.error("Cannot get directories list of path " + path + " on account " + wizardInfo.getAccount().getAccountName() + " when media is not connected", new Throwable());
			}
		} catch (Exception e) {
			log.error("An error occurred while getting directories list of path " + path + " on account " + wizardInfo.getAccount().getAccountName(), e);
		} finally {
			if (media.isConnected()) {
				media.close();
			}
		}
		
		return fileList;
	}

	/**
	 * Only SSH accounts are read remotely; every other account, including HDFS and external, opens
	 * file as a local path. Returns null on failure, and the caller must close the returned
	 * stream.
	 */
	protected InputStream getInputStream(String file) {
		InputStream input = null;
		try {
			if (usingSshAccount()) {
				// The SSH path loads the whole file into memory and wraps the bytes, so the
				// returned stream needs no connection left open.
				MediaFile fileToRead = new MediaFile(file);
				byte[] bytes = readFileOverSsh(fileToRead);
				if (bytes != null) {
					input = new ByteArrayInputStream(bytes);
				} else {
					log.error("Failed to read file " + file, new Throwable());
				}
			} else {
				input = new FileInputStream(file);
			}
		} catch (Exception e) {
			log.error("Failed to get input stream for file " + file, e);
		}

		return input;
	}
	
	protected byte[] readFileOverSsh(MediaFile file) {
		byte[] bytes = null;
		LinearFileSshMediaReader reader = new LinearFileSshMediaReader();
		// Reads a whole remote file in one pass: connect, open a session and handler, find the
		// file in its parent's listing, read it, then close the session and the connection.
		TelShManager media = (TelShManager)MediaManager.newInstace().getMediaByAccount(wizardInfo.getAccount());

		if (media != null) {
			media.setAccount((TelnetAccount)wizardInfo.getAccount());
			if (media.connect()) {
				TelShSession session = media.getSession();
				// Without a session nothing can be read, so null is returned at once.
				if (session == null) {
					log.error("Cannot init session on file " + file.getPath(), new Throwable());
					return null;
				}
				// The reader below needs this handler as its offline handler for the transfer.
				SshFileHandler handler = media.createSshhandler(session,
						false, 5000, 100, 100000);
				try {
					if (handler.initSession(media)) {
						// The parent directory is listed to learn the file's size and
						// last-modified time; names must match exactly and the first match wins.
						XFileInfo[] info = media.getFileList(file.getParent());
						XFileInfo currFile = null;
						MediaFile tmp = null;
						if (info != null) {
							for (int i = 0; i < info.length; i++) {
								currFile = info[i];
								if (currFile.getName().equals(file.getName())) {
									tmp = new MediaFile(
											currFile.getDirectory(),
											currFile.getName());
									// The entry is built as a plain file carrying the listed size,
									// which sets how many bytes are read.
									tmp.setIsDirectory(false);
									tmp.setLength(currFile.getSize());
									tmp.setLastModified(currFile.getLastupdate());
									break;
								}
							}
						}
						if (tmp != null) {
							reader.setFile(tmp);
							reader.setOfflineHandler(handler);
							reader.setMedia(media);
							// Reads from offset 0 using the listed length narrowed to int, so the
							// result covers the file as it was at listing time.
							bytes = reader.read(0L, (int)tmp.length());
						} else {
							// A file missing from its parent's listing is logged only at debug
							// level and yields null.
							if (log.isDebugEnabled()) {
								log.debug("File not found " + file.getPath() + " on account " + wizardInfo.getAccount().getAccountName(), new Throwable());
							}
						}
					} else {
						log.error("Cannot init handler session on file " + file.getPath(), new Throwable());
					}
				} catch (Exception e) {
					log.error("An error occurred while reading file " + file.getPath() + " on account " + wizardInfo.getAccount().getAccountName(), e);
				} finally {
					// The session is closed before the media, and an IOException from closing it
					// is ignored so the connection close below still runs.
					try {
						if (session != null) {
							media.closeSession(session);
						}
					} catch (IOException e) {}
					if (media.isConnected()) {
						media.close();
					}
				}
			} else {
				log.error("Cannot read file " + file.getPath() + " when not connected to account " + wizardInfo.getAccount().getAccountName(), new Throwable());
			}
		} else {
			log.error("Cannot read file " + file.getPath() + " when media is null on account " + wizardInfo.getAccount().getAccountName(), new Throwable());
		}

		return bytes;
	}

}
