/*
 * Keeps one shared instance that hands out unique image file names in the site's temp directory
 * and, on each request for a name, deletes old image files there. The cleanup age is measured from
 * the previous cleanup time held in lastCheck, not from the current call, and lastCheck is
 * refreshed even when listing or deletion fails.
 */
package zalmerio.logic.ui.util;

import java.io.File;
import java.io.FilenameFilter;

import zalmerio.config.Configuration;

public class TempHelper{
	private static TempHelper current = new TempHelper();

	protected File tdir = null;
	protected ImageFilter filter = new ImageFilter();
	protected long lastCheck = System.currentTimeMillis();
	protected long timeout = 600000;//10 min

	private TempHelper(){
		try{
			tdir = new File(Configuration.ZALMERIO_SITE_ROOT+"temp/");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static synchronized TempHelper getInstance(){
		return current;
	}
	public void cleanImagesFromTemp(){
		try{
			File[] files = tdir.listFiles(filter);
			if(files == null || files.length == 0) return;
			for(int i=0; i<files.length; i++){
				// Cut-off is the previous check time minus ten minutes; with lastCheck at
				// 1,000,000 ms, only files last modified at or before 400,000 ms are deleted.
				long filetimeout = lastCheck - timeout;
				if(files[i].lastModified() <= filetimeout){
					files[i].delete();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		lastCheck = System.currentTimeMillis();
	}
	public String getTempImageFileName(String postfix){
		try{
			getInstance().cleanImagesFromTemp();
			if(postfix == null){
				postfix = "";
			}
			// The file is created only to get a unique name from the platform and is deleted at
			// once; the caller receives just the name.
			File f = File.createTempFile("image", postfix, tdir);
			String n = f.getName();
			f.delete();
			return n;
		}catch(Exception e){
			e.printStackTrace();
			return "image_"+System.currentTimeMillis();
		}
	}

	public static void main(String[] args){
	}
	/**
	 * Matches by plain suffix, so any name ending in one of the four strings is treated as an
	 * image.
	 */
	public class ImageFilter implements FilenameFilter{
		public String[] imageNames = {"gif", "png", "jpg", "bmp"};

		public boolean accept(File f, String name){
			for(int i=0; i<imageNames.length; i++){
				if(name.endsWith(imageNames[i])){
					return true;
				}
				
			}
			return false;
		}
		
	}
	
}
