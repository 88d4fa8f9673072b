/*
 * Answers a directory-listing request by resolving the requested path and returning its entries as
 * the response data. The path has environment variables expanded and is then normalized, and the
 * result is wrapped by the configured file system factory. Entries are listed through a per-user
 * filter from the resources security manager, or unfiltered when that manager returns none. Any
 * failure is logged and set as the response error, naming the path.
 */
package zalmerio.eye.messaging.consumers.browse;

import java.io.File;
import java.io.FileFilter;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.messaging.producers.browse.FileListRequest;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileSystemUtils;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;

public class FileListRequestMessageConsumer extends ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		// The cast sits outside the try, so data of another type throws here rather than being
		// reported through setError.
		FileListRequest req = (FileListRequest)message.getData();
		String path = req.directory();
		
		try {
			UserContext userContext = getUserContext(message);
			
			boolean isLocal = false;
			path = ZalmerioUtil.replaceWithEnvVariables(path);
			path = FileSystemUtils.normalizePath(path, true);
			File file = new File(path);
			
			FileFilter internalFileFilter = ResourcesSecurityManager.getInstance().createFilefilter(null, userContext);
			File zalmeRioFile = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(file);
			// A null filter means the manager imposes no restriction, so an accept-all lambda
			// lists every entry.
			File[] files = internalFileFilter == null ? zalmeRioFile.listFiles(pathname-> true) : zalmeRioFile.listFiles(internalFileFilter);
    	
		    responseMessage.setData(files);
			
		}catch (Exception e) {
			// By this point path holds the value from the last step that finished, so the message
			// shows the expanded or normalized form if the failure came later.
			String msg = String.format("Failed to generate File List for directory %s", path);			
			log.error(msg, e);
			responseMessage.setError(msg, e);
		}
	}
}
