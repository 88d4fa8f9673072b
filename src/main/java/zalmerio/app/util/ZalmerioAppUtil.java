package zalmerio.app.util;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

import zalmerio.eye.util.ZalmerioUtil;

/**
 * ZalmerioAppUtil.java
 */
public class ZalmerioAppUtil {
	
	/**
	 * Return correct string suitable for labels
	 * 
	 * @param str
	 * @return returns string that can be set to label
	 */
	public static String getLabelCheckedString(String str) {
		String result = str;
		// Tabs are replaced by six spaces because labels do not render tab characters.
		result = ZalmerioUtil.replaceAll(result, "\t", "      ");
		return result;
	}
	
	/**
	 * Finds the user's default directory
	 */
	public static File getUserDirectory() {
		// Depends on the platform look: typically the user's documents or home directory.
		return FileSystemView.getFileSystemView().getDefaultDirectory();
	}
	
	
}
