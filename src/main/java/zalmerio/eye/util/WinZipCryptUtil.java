/*
 * Decrypts an archive by running an external loader that extracts it into a fresh work directory,
 * repacks that directory into a new temporary zip under the unziped folder, then runs a cleanup
 * loader with the same command and returns the new zip's path.
 */
package zalmerio.eye.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import zalmerio.config.Configuration;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.tools.loaders.ProcessLoaderHelper;

public class WinZipCryptUtil {
	
	public static final String TEMP_UNZIP_DIR = "unziped";
	
	static{
		// Creates the unziped folder under the temp path once; failures are ignored.
		try{
			File f = new File(Configuration.ZALMERIO_TEMP_PATH+TEMP_UNZIP_DIR+File.separator); 
			f.mkdirs();
		}
		catch(Throwable t){}
	}

	public static String decryptArchive(String archivePath, String password) throws Exception
	{
		if(archivePath == null || password == null) return null;
		
		File zf = new File(archivePath);
		File f = File.createTempFile(zf.getName(), ".zip", new File(Configuration.ZALMERIO_TEMP_PATH+TEMP_UNZIP_DIR));
		// A temp file is created only for its unique name, then deleted so a directory of that
		// name can be made.
		File fw = File.createTempFile(zf.getName(), "", new File(Configuration.ZALMERIO_TEMP_PATH));
		fw.delete();
		File wd = new File(Configuration.ZALMERIO_TEMP_PATH+fw.getName()+File.separator);
		wd.mkdirs();
		String command = "zip " + password + " " + archivePath;
		command = command + " " + wd.getPath() + "\\ " + f.getAbsolutePath();
		File frun = new File("");
		Process p = ProcessLoaderHelper.runLoader("zipDecryptLoader", frun, command); 
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String str;
		// drain the loader output until the process is done
		str = in.readLine();
		while (str != null) {
			str = in.readLine();
		}
		in.close();
		p.destroy();
		
		// Repacking starts only after the loader's output has been read to the end.
		ArchiveService arch = new ArchiveService(f);
		arch.createArchive();
		arch.addAllFromDirectory(wd, wd, true);
		arch.closeArchive();
		
		p = ProcessLoaderHelper.runLoader("zipDecryptCleanLoader", frun, command); 
		in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		str = in.readLine();
		while (str != null) {
			str = in.readLine();
		}
		in.close();
		p.destroy();
		return f.getAbsolutePath();
	}
	
	/**
	 * Decrypts every file in a fixed directory with one password and prints each resulting path.
	 */
	public static void main(String[] args) throws Exception{
		File f = new File("C:\\xplgshare\\logs_from_center\\BR0100");
		File[] archives = f.listFiles();
		for (int i = 0; i < archives.length; i++) {
			System.out.println(decryptArchive(archives[i].getAbsolutePath(), "1234"));
		}
	}
}
