package zalmerio.eye.media;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.messaging.producers.browse.FileListRequest;
import zalmerio.eye.messaging.producers.browse.FileListRequestMessageProducer;
import zalmerio.eye.remote.RemoteApiHelper;

/**
 * A remote media whose only real operations are listing files through the node whose id matches
 * the account id, and verification; the other operations return fixed placeholder values.
 */
public class RemoteXplgMedia extends AbstractRemoteMedia {
	   
    private final static Logger log = Logger.getLogger(RemoteXplgMedia.class);
    
	protected String id = null;
		
	@Override
	public String getType() {
		return null;
	}

	@Override
	public boolean connect(Account acc){
		return false;
	}

	@Override
	public XFileInfo[] getFileList(String sourceUrl) {
		return new XFileInfo[0];
	}

	@Override
	public boolean putFileAtLocation(String sourceUrl, String targetUrl,
			File targetFile, FilterCollection filterCol, long dataToFetch) {
		return false;
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public JobStatus getJobStatus() {
		return null;
	}

	/**
	 * Connect to remote device
	 * @return true/false
	 */
	public boolean connect() {
		return false;
	}

	/**
	 * is connected to remote device.
	 * @return true/false
	 */
	public boolean isConnected() {
		// Always reports a connection, since getList opens and closes its own connection on every
		// call.
		return true;
	}

	/**
	 * get file type 
	 * @param unixStylePath path
	 * @return file type
	 */
	public int getFileType(String unixStylePath) {
		return 0;
	}

	/**
	 * getFileList
     * @param directory 
     * @param mode
     * @param fileFilter
     * @param fileFilterConfiguration the filter configuration
	 * @return List of files
	 */
	public XFileInfo[] getList(String directory, int mode, FileFilter fileFilter, FileFilterConfiguration fileFilterConfiguration) {
		try {
			// setAccount must have been called first; a null account throws here, is caught below,
			// and the method returns an empty list.
			final XplgNode node = SiteManagment.getInstance().getCloudMgr().getNodeById(account.getId());
			// If the node is missing or disabled, or no communication can be created, the result
			// is an empty array, which callers cannot tell apart from an empty directory.
			if(node != null && node.isEnabled()) {
				final ZalmeRioClientCommunication comm = node.createZalmeRioClientCommunication();
				
				if(comm != null) {
					comm.connect();
					ZalmeRioMessage result;
					try {
				      
					final FileListRequestMessageProducer handler = new FileListRequestMessageProducer();
					final ZalmeRioMessage message = handler.getMessageRequest();
					
					FileListRequest req = new FileListRequest(directory, mode, fileFilterConfiguration);
					message.setData(req);
					
					ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
					
					executer.sendMessage(message);	
					
					result = executer.receiveMessage();
					
					} finally {
					// The connection is closed once the exchange ends, whether or not it succeeded.
					comm.close();
					}
					
					// The reply is expected to carry a File array; any other payload throws
					// ClassCastException, which is caught and turned into an empty list.
					Stream<File> files = Arrays.stream(((File[])result.getData()));
				
					// The configuration is applied on the remote side, while the FileFilter is
					// applied locally to the files returned.
					if(fileFilter != null) {
						files = files.filter(fileFilter::accept);
					}
					
					return files.map(file -> {
						XFileInfo fileInfo = new XFileInfo();

						// Every entry records the requested directory, not the returned file's
						// parent path.
						fileInfo.setDirectory(directory);
						fileInfo.setIsDirectory(file.isDirectory());
						fileInfo.setLastupdate(file.lastModified());
						fileInfo.setName(file.getName());
						fileInfo.setSize(file.length());
						
						return fileInfo;
					}).toArray(XFileInfo[]::new);
				}
			}
		} catch(Exception e) {
			log.error("Failed to get File List");
		}
		
		return new XFileInfo[0];
	}

	/**
	 * get file type
	 * @param unixStylePath path
	 * @param fileTypes file types
	 * @return file type
	 */
	public int getFileType(String unixStylePath, HashMap fileTypes) {
		return 0;
	}

	/**
	 * get home directory
	 * @return directory
	 */
	public String getHomeDir() {
		return null;
	}

	/**
	 * create local file object
	 * @param dir directory
	 * @param fileName file name
	 * @return created file
	 */
	public File createFile(String dir, XFileInfo fileName) {
		return null;
	}

	
	@Override
	public boolean verify(Account account, boolean debugMode) {
		try {
			// Any account that is not a RemoteXplgAccount fails the cast, which is caught and
			// reported as not verified. The debugMode argument is not passed on.
			return RemoteApiHelper.verifyRemote((RemoteXplgAccount)account, true);
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public void setId(String id) {
		this.id = id;
	}

}
