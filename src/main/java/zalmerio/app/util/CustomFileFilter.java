package zalmerio.app.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files whose name ends with one of the given
 * extensions (case-insensitive).
 */
public class CustomFileFilter extends FileFilter {

	protected String[] extensions;
	protected String description;

	/**
	 * @param extensions the extensions without the dot, e.g. "zip"
	 * @param description the text shown in the chooser's file type list
	 */
	public CustomFileFilter(String[] extensions, String description) {
		this.extensions = extensions == null ? new String[0] : extensions;
		this.description = description;
	}

	/**
	 * Zip archives (*.zip).
	 */
	public static CustomFileFilter createZipFilter() {
		return new CustomFileFilter(new String[] {"zip"}, "Zip files (*.zip)");
	}

	public boolean accept(File f) {
		if (f == null) {
			return false;
		}
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName().toLowerCase();
		for (int i = 0; i < extensions.length; i++) {
			if (name.endsWith("." + extensions[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		return description;
	}
}
