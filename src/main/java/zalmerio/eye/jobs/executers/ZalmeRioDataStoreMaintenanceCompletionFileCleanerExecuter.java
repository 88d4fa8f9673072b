/*
 * Manages a single marker file under the maintenance folder of the temp path. The static helpers
 * create it, along with missing parent directories, or test whether it exists. execute deletes it
 * and returns 1 on success or 2 when delete reports false. When the file is absent it logs an
 * error but still returns 1 with a message. Any throwable becomes response 2.
 */
package zalmerio.eye.jobs.executers;

import java.io.File;
import java.io.IOException;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.util.FileUtil;

public class ZalmeRioDataStoreMaintenanceCompletionFileCleanerExecuter extends ZalmeRioQueueJobExecuter {
	
	/**
	 * No separator is inserted, so the relative part is joined directly onto ZALMERIO_TEMP_PATH.
	 */
	private static final String PATH_TO_FILE = Configuration.ZALMERIO_TEMP_PATH + "maintenance/maintenanceDidNotComplete";
	
	
	@Override
    public ZalmeRioJobTaskResponse execute() throws Exception {
		try
		{
			File file = new File(PATH_TO_FILE);
			if (file.exists()){
				boolean deleted = file.delete();
				if (deleted){
					return new ZalmeRioJobTaskResponse(1);
				}else{
					log.error("ZalmeRioDataStoreMaintenanceCompletionFileCleanerExecuter failed to remove the file");
					return new ZalmeRioJobTaskResponse(2, "Failed to execute data store completion file removal job maintenance job");
				}
			}else{
				// A missing file is logged at error level yet reported with code 1, the same code
				// as a successful delete.
				log.error("ZalmeRioDataStoreMaintenanceCompletionFileCleanerExecuter there was no file to remove");
				return new ZalmeRioJobTaskResponse(1, "there was no file to remove");
			}
		} catch (Throwable e)
		{
			log.error("failed to remove the maintenance  file ", e);
			return new ZalmeRioJobTaskResponse(2, "Failed to execute data store maintenance job");
		}
	}
	
	
	public static void createFileAndPathIfDoesntExist() throws IOException{
		File file = new File(PATH_TO_FILE);
		FileUtil.createFileAndPathIfDoesntExist(file, true);
	}
	
	public static boolean checkIfFileExists(){
		File file = new File(PATH_TO_FILE);
		return file.exists();
	}

	@Override
	public void stop() throws Exception {
	}

	@Override
	public void dispose() throws Exception {
	}

}
