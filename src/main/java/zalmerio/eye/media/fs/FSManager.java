/*
 * Copies local files into the directory of a file-system account, and saves or restores that setup
 * as XML. setConfiguration reads the overwrite flag, an Account child element and the media name,
 * description and id, and getConfiguration writes them back, leaving out null ones. send(File)
 * uploads through the stored account and overwrite flag, and turns any exception into a failed
 * JobStatus plus an error message. All steps record their progress in one JobStatus, which connect
 * replaces, so earlier entries are not carried over.
 */
package zalmerio.eye.media.fs;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public class FSManager extends AbstractMedia implements Media, Status{

	private static final long serialVersionUID = -2094324140560285882L;
	
	public static final String OVERWRITE_ATT = "overwrite";
    public static final String MEDIA_ID_ATT = "MediaId";
    public static final String MEDIA_NAME_ATT = "MediaName";
    public static final String MEDIA_DESC_ATT = "MediaDescription";
    public static final String FS_MEDIA_TYPE = "FSMedia";
	
	static Logger log = Logger.getLogger(FSManager.class);
	
	/**
	 * Target used by send(File); when it is null that send fails without throwing.
	 */
	protected FSAccount account;
	/**
	 * When false, uploads go to new, uniquely named files rather than to files with the source
	 * name.
	 */
	protected boolean overwrite;
	
	/**
	 * Created in the constructor and replaced by connect; the upload and failure paths write their
	 * status here.
	 */
	protected JobStatus fsStatus;
	
	protected String id = null;
	
	public FSManager() {
		fsStatus = new JobStatus();
	}
	
	public String getType() {
		return FS_MEDIA_TYPE;
	}
	
	public FSAccount getAccount() {
		return account;
	}

	public void setAccount(FSAccount account) {
		this.account = account;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public boolean connect(Account account) {
		// A fresh JobStatus replaces the old one, so status entries from earlier runs are dropped.
		fsStatus = new JobStatus();
		fsStatus.setCurrentStatus("Connecting");
		return true;
	}

	public XFileInfo[] getFileList(String source) {
		return new XFileInfo[0];
	}

	public boolean putFileAtLocation(String source,String fileName, File targetFile, FilterCollection filterCol, long dataToFetch) {
		fsStatus.setCurrentStatus("Downloading Files");
		return true;
	}

	public boolean close() {
		return true;
	}
	
	public void send(FSAccount _fsac, File file, boolean overwrite) throws Exception {
		send(_fsac,new File[]{file},overwrite);
	}
	
	/**
	 * Files are copied into the account's directory in array order; a copy that throws stops the
	 * loop and leaves earlier files copied.
	 */
	public void send(FSAccount _fsac, File[] files, boolean overwrite) throws Exception {
		fsStatus.setCurrentStatus("Uploading Files");
		// A null account or an empty array returns quietly, after only the status text has been
		// set.
		if(_fsac == null || files.length == 0) {
			return;
		}
		File dir = new File(_fsac.getLocation());
		// A location that is not an existing directory fails the whole upload.
		if(!dir.isDirectory()) {
			throw new Exception("Account location is not a directory - " + dir);
		}
		
		if(!dir.exists()) {
			dir.createNewFile();
		}
		
		File temp = null;
		for(int i=0;i<files.length;i++) {
			// Without overwrite every file gets a unique temp name; the target is always replaced,
			// since the temp file already exists.
			if(!overwrite) {
				temp = createTempFile(files[i].getName(), dir);
			}else {
				// With overwrite the copy keeps the source name, so report.txt lands as report.txt
				// in the account directory.
				temp = new File(dir, files[i].getName());
			}
			FileUtil.copy(files[i], temp, true);
		}
	}
	
	/**
	 * Splits at the last dot, so "archive.tar.gz" gives prefix "archive.tar" and suffix ".gz", and
	 * File.createTempFile puts random characters between them and creates the empty file. Java
	 * rejects prefixes under three characters, so a name such as "ab.txt" or ".cfg" makes the
	 * upload throw IllegalArgumentException.
	 */
	private File createTempFile(String name, File dir) throws Exception {
		int i = name.lastIndexOf(".");
		// names without an extension get the default temp suffix
		String prefix = i < 0 ? name : name.substring(0,i);
		String sufix = i < 0 ? null : name.substring(i);
		
		return File.createTempFile(prefix, sufix, dir);
	}
	
	/**
	 * Name, description and id are written only when non-null, which matches setConfiguration
	 * setting them only from non-blank attributes; the account is added as a child element.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(OVERWRITE_ATT, String.valueOf(overwrite));
		if(mediaName != null)
            elem.setAttribute(MEDIA_NAME_ATT, mediaName);
        if(description != null)
            elem.setAttribute(MEDIA_DESC_ATT, description);
        
        if(id != null)
        	elem.setAttribute(MEDIA_ID_ATT,id);
        
        if(account != null) {
			Element accountElem = account.getConfiguration(doc);
			if(accountElem != null) {
				elem.appendChild(accountElem);
			}
		}
		return elem;
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String str = elem.getAttribute(OVERWRITE_ATT); 
		if(str != null && str.trim().length() > 0) {
			// Only the exact text "true" enables overwrite; any other non-blank value, such as
			// "TRUE", disables it, and a missing attribute keeps the current value.
			overwrite = str.equals("true");
		}
		
		Element accountElem = XMLUtil.getFirstElementByTagName(elem,"Account");
		if(accountElem != null){
			// The cast throws ClassCastException if the Account element yields anything other than
			// an FSAccount.
			account = (FSAccount)Configurator.createInstance(accountElem);
			account.setConfiguration(accountElem);
		}
		
		String name = elem.getAttribute(MEDIA_NAME_ATT);
        if(name != null && name.trim().length() > 0) {
                setMediaName(name);
        }
        String desc = elem.getAttribute(MEDIA_DESC_ATT);
        if(desc != null && desc.trim().length() > 0) {
                setDescription(desc);
        }
        
        String id = elem.getAttribute(MEDIA_ID_ATT);
        if(id != null && id.trim().length() > 0) {
                setId(id);
        }
	}

	/**
	 * Returns false instead of throwing: the failure is logged, its message goes into errorMessage
	 * and the status is marked failed.
	 */
	public boolean send(File file) {
		if(account != null) {
			try{
				send(account, file, overwrite);
				return true;
			}catch(Exception e){
				fsStatus.setCurrentStatus("Uploading Failed");
				fsStatus.setFailed(true);
				log.error("Failed to send file - "+file,e);
				errorMessage = e.getMessage();
			}
		}else{
			// Without an account nothing is logged and no status text is added; only the error
			// message and failed flag are set.
			errorMessage = "Missing file system account";
			fsStatus.setFailed(true);
		}
		return false;
	}

	public String getCurrentStatus() {
		if(fsStatus == null) {
			return null;
		}
		return fsStatus.getCurrentStatus();
	}

	public String[] getAllStatus() {
		if(fsStatus == null) {
			return null;
		}
		return fsStatus.getAllStatus();
	}

	public JobStatus getJobStatus() {
		return fsStatus;
	}
	
	public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
	
}
