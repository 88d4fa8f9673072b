/*
 * Stores templates as XML files named by template id, in separate user and system directories.
 * Loading parses a file, instantiates the class named in the root element's "class" attribute and
 * passes it that element. Saving writes the template's getConfiguration output to the path derived
 * from its id. Ids are resolved against a directory and rejected if the path leaves it. Adding and
 * removing also update metadata through the site's metadata manager, and templates can be packed
 * into an archive and extracted back.
 */
package zalmerio.eye.template;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

public class TemplateManager {
	/**
	 * Forward slash is used both for directory paths and for archive entry names.
	 */
	static String sep = "/";

	public static final String TEMPLATE_DIR_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf" + sep + "ext" + sep
			+ "templates" + sep;

	public static final String USER_TEMPLATE_DIR_PATH = TEMPLATE_DIR_PATH + "user" + sep;
	public static final String SYSTEM_TEMPLATE_DIR_PATH = TEMPLATE_DIR_PATH + "system" + sep;
	static {
		// Runs once when the class loads, so all three directories exist before any listing or
		// saving.
		Configuration.verifyAndCreateDirectories(new String[] { TEMPLATE_DIR_PATH, USER_TEMPLATE_DIR_PATH,
				SYSTEM_TEMPLATE_DIR_PATH });
	}

	/**
	 * Orders templates by lower-cased name, with null entries sorted first.
	 */
	public static Comparator templateComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			if (o1 == null) {
				if (o2 == null) {
					return 0;
				} else {
					return -1;
				}
			}
			if (o2 == null) {
				return 1;
			}
			Template t1 = (Template) o1;
			Template t2 = (Template) o2;
			return t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase());
		}
	};

	public Template[] getAllUserTemplates() throws Exception {
		return getAllUserTemplates(null);
	}

	/**
	 * Reads every .xml file in the user directory and drops any file that fails to load. With a
	 * context, only templates whose ids the context reports visible are kept.
	 */
	public Template[] getAllUserTemplates(UserContext userContext) throws Exception {
		String dir = USER_TEMPLATE_DIR_PATH;
		File mdir = new File(dir);

		File[] files = mdir.listFiles(new TemplateFileFilter());
		// listFiles returns null when the directory is missing or unreadable, so an empty array is
		// used in its place.
		if (files == null) {
			files = new File[0];
		}

		List list = new LinkedList();
		for (int i = 0; i < files.length; i++) {
			Template template = getTemplateFromFile(files[i]);
			if (template != null && (userContext == null || userContext.isTemplateVisible(template.getId()))) {
				list.add(template);
			}
		}

		Collections.sort(list, templateComparator);
		return (Template[]) list.toArray(new Template[list.size()]);
	}

	public Template[] getAllSystemTemplates() throws Exception {
		return getAllSystemTemplates(null);
	}

	/**
	 * Works the same way as the user listing, but over the system directory.
	 */
	public Template[] getAllSystemTemplates(UserContext userContext) throws Exception {
		String dir = SYSTEM_TEMPLATE_DIR_PATH;
		File mdir = new File(dir);

		File[] files = mdir.listFiles(new TemplateFileFilter());
		if (files == null) {
			files = new File[0];
		}

		List list = new LinkedList();
		for (int i = 0; i < files.length; i++) {
			Template template = getTemplateFromFile(files[i]);
			if (template != null && (userContext == null || userContext.isTemplateVisible(template.getId()))) {
				list.add(template);
			}
		}

		Collections.sort(list, templateComparator);
		return (Template[]) list.toArray(new Template[list.size()]);
	}

	public Template[] getAllTemplates() throws Exception {
		return getAllTemplates(null);
	}

	/**
	 * User templates come first, then system templates; each part is sorted on its own, so the
	 * combined array is not sorted as a whole.
	 */
	public Template[] getAllTemplates(UserContext userContext) throws Exception {
		Template[] users = getAllUserTemplates(userContext);
		Template[] system = getAllSystemTemplates(userContext);

		Template[] all = new Template[users.length + system.length];
		System.arraycopy(users, 0, all, 0, users.length);
		System.arraycopy(system, 0, all, users.length, system.length);
		return all;
	}

	/**
	 * A user file takes precedence over a system file; if neither exists, the open fails inside
	 * getTemplateFromFile and null is returned.
	 */
	public Template getTemplateById(String id) throws Exception {
		File file = getFileForTemplate(id);
		return getTemplateFromFile(file);
	}

	/**
	 * Case-sensitive exact match; the first hit wins, so user templates shadow system templates
	 * with the same name.
	 */
	public Template getTemplateByName(String name) throws Exception {
		Template[] templates = getAllTemplates();
		if (templates != null) {
			for (int i = 0; i < templates.length; i++) {
				if (templates[i].getName().equals(name)) {
					return templates[i];
				}
			}
		}
		return null;
	}

	/**
	 * An empty or null uid returns null without reading the directories; otherwise the comparison
	 * ignores case.
	 */
	public Template getTemplateByUniqueIdentifier(String uid) throws Exception {
		if (uid == null || uid.length() == 0) {
			return null;
		}
		Template[] templates = getAllTemplates();
		if (templates != null) {
			for (int i = 0; i < templates.length; i++) {
				if (templates[i].getUid() != null && templates[i].getUid().equalsIgnoreCase(uid)) {
					return templates[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns the system path even when that file does not exist either.
	 */
	public File getFileForTemplate(String id) {
		File file = resolveTemplateFile(USER_TEMPLATE_DIR_PATH, id);
		if (!file.exists()) {
			file = resolveTemplateFile(SYSTEM_TEMPLATE_DIR_PATH, id);
		}
		return file;
	}

	/**
	 * Normalizes both paths and requires the file to lie inside dir, so id "../x" under the user
	 * directory resolves to the templates root and is rejected. The file must also not be the
	 * directory itself.
	 */
	private static File resolveTemplateFile(String dir, String id) {
		String path = dir + id + ".xml";
		Path basePath = Paths.get(dir).toAbsolutePath().normalize();
		Path filePath = Paths.get(path).toAbsolutePath().normalize();
		if (!filePath.startsWith(basePath) || filePath.equals(basePath)) {
			throw new IllegalArgumentException("Invalid template id: " + id);
		}
		return new File(path);
	}

	/**
	 * Exact comparison against getType, such as "simple" for a plain Template.
	 */
	public Template[] getAllTemplatesByType(String type) throws Exception {
		Template[] all = getAllTemplates();
		ArrayList list = new ArrayList();
		for (int i = 0; i < all.length; i++) {
			if (all[i].getType().equals(type)) {
				list.add(all[i]);
			}
		}

		Template[] ar = new Template[list.size()];
		ar = (Template[]) list.toArray(ar);
		return ar;
	}

	/**
	 * Every exception inside, including I/O and parse errors, bad classes and configuration
	 * errors, is printed and turns into a null result. The stream is closed in finally whether or
	 * not loading succeeded.
	 */
	public Template getTemplateFromFile(File file) throws IOException {
		Template template = null;
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(file);
			Document doc = XMLUtil.parseXML(fi);
			if (doc != null) {
				// Treats the first child node as the root element, so a leading comment or
				// processing instruction makes this cast fail and the result null.
				Element e = (Element) doc.getFirstChild();
				String cls = e.getAttribute("class");
				template = (Template) Class.forName(cls).newInstance();
				template.setConfiguration(e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fi != null) {
					fi.close();
				}
			} catch (Exception e) {
			}
		}
		return template;
	}

	public void addUserTemplate(Template template) throws Exception {
		addTemplate(template, USER_TEMPLATE_DIR_PATH);
	}

	public void addUserTemplate(Template template, UserContext userContext) throws Exception {
		addTemplate(template, USER_TEMPLATE_DIR_PATH, userContext);
	}

	public void addSystemTemplate(Template template) throws Exception {
		addTemplate(template, SYSTEM_TEMPLATE_DIR_PATH);
	}

	public void addSystemTemplate(Template template, UserContext userContext) throws Exception {
		addTemplate(template, SYSTEM_TEMPLATE_DIR_PATH, userContext);
	}

	public void addTemplate(Template template, String dir) throws Exception {
		addTemplate(template, dir, null);
	}

	public void addTemplate(Template template, String dir, UserContext userContext) throws Exception {
		Document doc = XMLUtil.buildXml();
		// Resolving throws before anything is written if the id escapes the directory.
		File f = resolveTemplateFile(dir, template.getId());
		String path = f.getPath();
		boolean isNew = true;
		// Existence is checked before saving because the save creates the file. Metadata is
		// registered only for new files, and only when a context is given, so an overwrite keeps
		// the existing metadata.
		isNew = !f.exists();
		Element elem = template.getConfiguration(doc);
		doc.appendChild(elem);
		saveXml(doc, path);

		if (isNew && userContext != null) {
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.addXplgObjMetaData("Template", template.getId(), userContext, true, true);
		}

	}

	public void removeUserTemplate(String id) throws Exception {
		removeTemplate(id, USER_TEMPLATE_DIR_PATH);
	}

	public void removeUserTemplate(String id, UserContext userContext) throws Exception {
		removeTemplate(id, USER_TEMPLATE_DIR_PATH, userContext);
	}

	public void removeSystemTemplate(String id) throws Exception {
		removeTemplate(id, SYSTEM_TEMPLATE_DIR_PATH);
	}

	public void removeSystemTemplate(String id, UserContext userContext) throws Exception {
		removeTemplate(id, SYSTEM_TEMPLATE_DIR_PATH, userContext);
	}

	public void removeTemplate(String id, String dir) throws Exception {
		removeTemplate(id, dir, null);
	}

	public void removeTemplate(String id, String dir, UserContext userContext) throws Exception {
		// The id is checked against the directory before deletion, so an escaping id throws and
		// nothing is removed.
		File file = resolveTemplateFile(dir, id);
		// The delete result is ignored; metadata is removed below even if no file existed.
		file.delete();

		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
		mdMgr.removeXplgObjectMetaData("Template", id, userContext, true);
	}

	/**
	 * A null name writes nothing and does not throw.
	 */
	public void saveXml(Document doc, String name) throws Exception {
		if (name == null) {
			return;
		}
		File file = new File(name);
		XMLUtil.saveXml(doc, file);
	}

	/**
	 * Accepts only regular files whose names end in ".xml", with the suffix matched
	 * case-sensitively.
	 */
	public class TemplateFileFilter implements FileFilter {
		public boolean accept(File file) {
			return (!file.isDirectory() && file.getName().endsWith(".xml"));
		}

	}

	/**
	 * Ids are resolved user-first through getFileForTemplate, so each entry is whichever file that
	 * lookup picks.
	 */
	public File exportTemplates(String id[]) throws Exception {
		File[] fs = new File[id.length];
		for (int i = 0; i < id.length; i++) {
			fs[i] = getFileForTemplate(id[i]);
		}
		String dir = ArchiveService.getTempSiteRootDir();
		File d = File.createTempFile("temp", "", new File(dir));
		String name = d.getName(); // only a unique name is needed, the temporary file itself is removed
		d.delete();
		ArchiveService srcs = new ArchiveService(ArchiveService.getTempSiteRootDir(), name);
		srcs.createArchive();
		for (int i = 0; i < id.length; i++) {
			// Every file is stored under "user/" even if it came from the system directory, so
			// importing the archive restores them all as user templates.
			srcs.addFileToArchive(fs[i], "user" + sep + fs[i].getName(), "");
		}
		srcs.closeArchive();
		return srcs.getArchiveFile();

	}

	public void importTemplates(File arc_file) throws Exception {
		ArchiveService srcs = new ArchiveService(arc_file);
		// The archive must contain a "user/" or "system/" entry. Extracting into the templates
		// root then drops entries into the matching subdirectories and overwrites files with the
		// same names.
		if (!srcs.isContainEntry("user" + sep) && !srcs.isContainEntry("system" + sep)) {
			throw new Exception("The given file is not a valid templates archive file.");
		}
		srcs.extractAllToLocation(TEMPLATE_DIR_PATH);
	}

	/**
	 * Without overwrite, a template whose name already exists among user or system templates is
	 * skipped. Otherwise it is saved as a user template under its own id, replacing any user file
	 * with that id.
	 */
	public void importTemplate(File templateFile, boolean overwrite) throws Exception {

		Template template = getTemplateFromFile(templateFile);

		if (template != null && !overwrite) {
			String name = template.getName();
			Template currTemplate = getTemplateByName(name);
			if (currTemplate != null) {// Template already exist
				return;
			}
		}
		addUserTemplate(template);
	}
}
