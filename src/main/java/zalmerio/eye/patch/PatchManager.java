/*
 * Lists the patch history. Each subdirectory of the history folder holding exactly one file ending
 * in "patchDesc.txt" yields a PatchDescriptor with the version, build and description read from
 * that file. Its date is the file's modification time, and the list is sorted oldest first.
 */
package zalmerio.eye.patch;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class PatchManager {
	static Logger log = Logger.getLogger(PatchManager.class);

	static String sep = "/";

	/**
	 * Resolves to the configured root path plus "patchesHistory/".
	 */
	public final static String PATCH_DIR_PATH = Configuration.ZALMERIO_ROOT_PATH + "patchesHistory" + sep;

	public PatchDescriptor[] getPatchDescriptors() {

		File f = new File("patchesHistory/");
		String dir = PATCH_DIR_PATH;
		// outside a WAR deployment, prefer a history folder in the working directory
		if (!Configuration.isWar() && f.getAbsoluteFile().exists()) {
			dir = f.getAbsolutePath() + sep;
		}
		File mdir = new File(dir);
		File[] dirs = mdir.listFiles(new java.io.FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}

		});
		List filesList = new LinkedList();
		// listFiles returns null when the folder is missing or not a directory, giving an empty
		// array.
		if (dirs == null) {
			filesList = new LinkedList();
		} else {
			for (int i = 0; i < dirs.length; i++) {
				File[] files = dirs[i].listFiles(new PatchFileFilter());
				// Directories with no descriptor file, or more than one, are skipped.
				if (files != null && files.length == 1) {
					// A descriptor that fails to load comes back null and is still added; the
					// comparator moves such entries to the end.
					PatchDescriptor pd = getPatchDesciptorFile(files[0]);
					filesList.add(pd);
				}
			}

			if (filesList.size() > 1) {
				// Ascending by date with nulls last, e.g. dates 200, 100 and null sort to 100,
				// 200, null.
				Collections.sort(filesList, new Comparator() {
					public int compare(Object o1, Object o2) {
						if (o1 == o2)
							return 0;
						if (o1 == null)
							return 1;
						if (o2 == null)
							return -1;
						Long p1 = new Long(((PatchDescriptor) o1).getDate());
						Long p2 = new Long(((PatchDescriptor) o2).getDate());
						return p1.compareTo(p2);
					}
				});

			}
		}

		return (PatchDescriptor[]) filesList.toArray(new PatchDescriptor[filesList.size()]);
	}

	/**
	 * Returns null and logs the error when the file cannot be read.
	 */
	public PatchDescriptor getPatchDesciptorFile(File file) {
		PatchDescriptor patchDesc = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			Properties prop = new Properties();
			prop.load(fis);
			patchDesc = new PatchDescriptor();
			patchDesc.setVersion(prop.getProperty("version"));
			patchDesc.setBuild(prop.getProperty("build"));
			patchDesc.setDescription(prop.getProperty("description"));
			// The date comes from the file's modification time, not from a property.
			patchDesc.setDate(file.lastModified());

		} catch (Exception e) {
			log.error("Error creating patch descriptor", e);
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return patchDesc;
	}

	public class PatchFileFilter implements FileFilter {
		public boolean accept(File file) {
			// Matches by suffix only, so "v2patchDesc.txt" is accepted as well as "patchDesc.txt".
			return !file.isDirectory() && file.getName().endsWith("patchDesc.txt");
		}
	}
}
