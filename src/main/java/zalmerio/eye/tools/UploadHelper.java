/*
 * Stores client uploads in per-type server folders and checks their content. The static
 * uploadInfos table maps an upload type to a target folder and allowed extensions; uploadFile with
 * an upload type looks the type up, writes the request's first multipart part through
 * putUploadFileOnServer into a per-user subfolder (skipped for the patch type), then checks the
 * written file by extension and content and deletes it if the check fails. uploadFileAlreadyExists
 * computes the same path to report a name clash beforehand. The content checks (image decode, ZIP
 * header, XML parse, binary byte count) can also be called on their own.
 */
package zalmerio.eye.tools;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.data.util.functions.ZalmeRioFunctionManager;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Implements file upload functionality
 * 
 */
@SuppressWarnings("nls")
public class UploadHelper {
	public static final String FILE_TYPE_LICENSE = "lic";
	/**
	 * A single comma-joined entry; verifyFileType matches extensions by substring, so any of these
	 * extensions finds this entry.
	 */
	public static final String FILE_TYPE_IMAGE = "jpg,jpeg,gif,tif,tiff,png,bmp";
	public static final String FILE_TYPE_ZIP = "zip";
	public static final String FILE_TYPE_JAR = "jar";
	public static final String FILE_TYPE_PROPERTIES = "properties";
	public static final String FILE_TYPE_CSV = "csv";
	public static final String FILE_TYPE_SCSV = "scsv";
	public static final String FILE_TYPE_VALUES = "values";
	public static final String FILE_TYPE_XML = "xml";

	public static final String UPLOAD_TYPE_LICENSE = "license";
	public static final String UPLOAD_TYPE_USER_FUNCTION = "userFunction";
	public static final String UPLOAD_TYPE_DB_DRIVER = "dbDriver";
	public static final String UPLOAD_TYPE_TEMPLATE = "template";
	public static final String UPLOAD_TYPE_LOG = "log";
	public static final String UPLOAD_TYPE_MODULE = "module";
	public static final String UPLOAD_TYPE_PATCH_WAR = "patchWar";
	public static final String UPLOAD_TYPE_PATCH = "patch";
	public static final String UPLOAD_TYPE_CERT_KEYS = "certKeys";
	public static final String UPLOAD_TYPE_CONF_IMAGE = "confImage";
	public static final String UPLOAD_TYPE_APP = "app";
	public static final String UPLOAD_TYPE_DASHBOARD = "dashboard";
	public static final String UPLOAD_TYPE_APP_IMAGE = "appImage";
	public static final String UPLOAD_TYPE_VERIFIER = "verifiers";
	public static final String UPLOAD_TYPE_GADGET_TITLE_IMAGE = "gadgetTitleImage";
	public static final String UPLOAD_TYPE_DASHBOARD_INPUT_PREDEFINED_LIST = "dashboardInputPredefinedList";
	public static final String UPLOAD_TYPE_SCAN_TASK_CONFIGURATION_FILE = "scanTaskConfigurationFile";

	/**
	 * Keyed by the same strings as the UPLOAD_TYPE constants and filled once in the static block;
	 * a key missing from it makes the upload methods return null or false.
	 */
	public static final HashMap<String, FileUploadInfo> uploadInfos = new HashMap<String, FileUploadInfo>();

	static {
		uploadInfos.put("license", new FileUploadInfo(UPLOAD_TYPE_LICENSE,
				Configuration.ZALMERIO_TEMP_PATH, new String[] { FILE_TYPE_LICENSE }));
		uploadInfos.put("userFunction", new FileUploadInfo(UPLOAD_TYPE_USER_FUNCTION, ZalmeRioFunctionManager.FUNCTIONS_LIB_USER_PATH,
				new String[] { FILE_TYPE_JAR }));
		uploadInfos.put("template", new FileUploadInfo(UPLOAD_TYPE_TEMPLATE, Configuration.ZALMERIO_TEMP_PATH,
				new String[] { FILE_TYPE_ZIP }));
		uploadInfos.put("dbDriver", new FileUploadInfo(UPLOAD_TYPE_DB_DRIVER, DBMedia.DRIVERS_DIRECTORY,
				new String[] { FILE_TYPE_JAR }));
		uploadInfos.put("log", new FileUploadInfo(UPLOAD_TYPE_LOG, Configuration.ZALMERIO_TEMP_PATH, new String[] { FILE_TYPE_ZIP }));
		uploadInfos.put("module", new FileUploadInfo(UPLOAD_TYPE_MODULE, Configuration.ZALMERIO_TEMP_PATH,
				new String[] { FILE_TYPE_ZIP }));
		uploadInfos.put("patchWar", new FileUploadInfo(UPLOAD_TYPE_PATCH_WAR, Configuration.ZALMERIO_TEMP_PATH, new String[] {
				FILE_TYPE_ZIP }));
		// Patch files go under the local root's temp folder and, as the methods below show,
		// without a per-user subfolder.
		uploadInfos.put("patch", new FileUploadInfo(UPLOAD_TYPE_PATCH, Configuration.ZALMERIO_LOCAL_ROOT + "/temp/", new String[] { FILE_TYPE_ZIP }));
		uploadInfos.put("app", new FileUploadInfo(UPLOAD_TYPE_APP, Configuration.ZALMERIO_TEMP_PATH, new String[] {FILE_TYPE_ZIP }));
		uploadInfos.put("verifiers", new FileUploadInfo(UPLOAD_TYPE_VERIFIER, Configuration.ZALMERIO_TEMP_PATH, new String[] {FILE_TYPE_ZIP }));
		uploadInfos.put("dashboard", new FileUploadInfo(UPLOAD_TYPE_DASHBOARD, Configuration.ZALMERIO_TEMP_PATH, new String[] {FILE_TYPE_ZIP }));
		// Image uploads land under the site root rather than the temp path.
		uploadInfos.put("appImage", new FileUploadInfo(UPLOAD_TYPE_APP_IMAGE, Configuration.ZALMERIO_SITE_ROOT + "temp/images/",
				new String[] { FILE_TYPE_IMAGE }));
		uploadInfos.put("gadgetTitleImage", new FileUploadInfo(UPLOAD_TYPE_GADGET_TITLE_IMAGE, Configuration.ZALMERIO_SITE_ROOT + "temp/images/",
				new String[] { FILE_TYPE_IMAGE }));
		uploadInfos.put("dashboardInputPredefinedList", new FileUploadInfo(UPLOAD_TYPE_DASHBOARD_INPUT_PREDEFINED_LIST, Configuration.ZALMERIO_TEMP_PATH,
				new String[] { FILE_TYPE_PROPERTIES, FILE_TYPE_CSV, FILE_TYPE_SCSV, FILE_TYPE_VALUES }));
		uploadInfos.put("scanTaskConfigurationFile", new FileUploadInfo(UPLOAD_TYPE_SCAN_TASK_CONFIGURATION_FILE, XpoTaskManager.SCAN_TASKS_CONFIGURATION_FILES_FOLDER, new String[] {
			FILE_TYPE_XML }));
	}
	static protected Logger log = Logger.getLogger(UploadHelper.class);

	/**
	 * Upload rule for one type: the folder files are written to and the allowed extension entries;
	 * a null fileTypes array accepts any file.
	 */
	public static class FileUploadInfo {
		protected String type;
		protected String targetDirectory;
		protected String[] fileTypes;

		public FileUploadInfo(String type, String targetDirectory, String[] fileTypes) {
			this.type = type;
			this.targetDirectory = targetDirectory;
			this.fileTypes = fileTypes;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getTargetDirectory() {
			return targetDirectory;
		}

		public void setTargetDirectory(String targetDirectory) {
			this.targetDirectory = targetDirectory;
		}

		public String[] getFileTypes() {
			return fileTypes;
		}

		public void setFileTypes(String[] fileTypes) {
			this.fileTypes = fileTypes;
		}
	}

	/**
	 * Tests if the requested file exists
	 * 
	 * @param request
	 * @param uploadType
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static boolean uploadFileAlreadyExists(HttpServletRequest request, String uploadType, File file) throws Exception {
		// A null file and an unknown upload type both report no clash.
		if (file == null) {
			return false;
		}

		FileUploadInfo fileUploadInfo = uploadInfos.get(uploadType);
		if (fileUploadInfo == null) {
			return false;
		}

		String uploadLocation = fileUploadInfo.getTargetDirectory();
		if (!UPLOAD_TYPE_PATCH.equals(uploadType)) {
			String userName = "noSecurity";
			UserSecurity user = UserEnvironment.getUserContext(request).getUser();
			if (user != null && user.getUser() != null && StringUtil.isNotEmpty(user.getUser().getName())) {
				userName = user.getUser().getName();
			}
			uploadLocation = Paths.get(uploadLocation, userName).toString();
		}
		File tmp = new File(uploadLocation, file.getName());
		return tmp.exists();
	}

	/**
	 * Uploads requested file to proper directory
	 * 
	 * @param request
	 * @param uploadType
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static File uploadFile(HttpServletRequest request, String uploadType, File file) throws Exception {
		if (file == null) {
			return null;
		}

		FileUploadInfo fileUploadInfo = uploadInfos.get(uploadType);
		if (fileUploadInfo == null) {
			return null;
		}

		String uploadLocation = fileUploadInfo.getTargetDirectory();
		// The patch flag makes putUploadFileOnServer skip the per-user subfolder.
		File uploadedFile = putUploadFileOnServer(request, file, uploadLocation, file.getName(), UPLOAD_TYPE_PATCH.equals(uploadType));

		// The type is checked on the file already written, after any same-named file in that
		// folder was replaced; a failed check deletes it and returns null.
		if (verifyFileType(uploadType, uploadedFile)) {
			return uploadedFile;
		} else {
			// delete file it not in proper format
			FileUtil.deleteFile(uploadedFile);
			return null;
		}
	}

	/**
	 * Verify file type
	 * 
	 * @param uploadType
	 * @param file
	 * @return
	 */
	protected static boolean verifyFileType(String uploadType, File file) {

		FileUploadInfo fileUploadInfo = uploadInfos.get(uploadType);
		// A null file or unknown type fails; a type with no extension list accepts any file.
		if (fileUploadInfo != null && file != null) {
			String[] fileTypes = fileUploadInfo.getFileTypes();
			if (fileTypes != null) {
				return verifyFileType(fileTypes, file);
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check by extension of the file if it's ok
	 * 
	 * @param fileTypes
	 * @param file
	 * @return
	 */
	protected static boolean verifyFileType(String fileTypes[], File file) {
		String fileName = file.getName();
		int index = fileName.lastIndexOf(".");
		// Requires a dot that is not the last character, so names like 'a.' or 'readme' fail.
		if (index != -1 && index < fileName.length() - 1) {
			String fileType = fileName.substring(index + 1);

			for (int i = 0; i < fileTypes.length; i++) {

				// Substring test of the lowercased extension against each entry, e.g. 'PNG'
				// becomes 'png', found inside the image list, so the image branch decodes the
				// file. The first entry whose branch applies returns the result.
				if (fileTypes[i].indexOf(fileType.toLowerCase()) != -1) {

					// License, properties, csv, scsv and values files pass on extension alone; jar
					// and zip must pass the ZIP header test and xml must parse.
					if (fileType.equals(FILE_TYPE_LICENSE)) {
						return true;
					} else if (fileTypes[i].equals(FILE_TYPE_IMAGE)) {
						return isImageFile(file);
					} else if (fileType.equals(FILE_TYPE_JAR)) {
						return isZipFile(file);
					} else if (fileType.equals(FILE_TYPE_ZIP)) {
						return isZipFile(file);
					} else if (fileType.equals(FILE_TYPE_PROPERTIES)) {
						return true;
					} else if (fileType.equals(FILE_TYPE_CSV)) {
						return true;
					} else if (fileType.equals(FILE_TYPE_SCSV)) {
						return true;
					} else if (fileType.equals(FILE_TYPE_VALUES)) {
						return true;
					} else if (fileType.equals(FILE_TYPE_XML)) {
						return isXmlFile(file);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Test if file contains image
	 * 
	 * @param file
	 * @return
	 */
	public static boolean isImageFile(File file) {
		BufferedImage image = null;
		try {
			// ImageIO returns null when no installed reader recognizes the data, which counts as
			// not an image.
			image = ImageIO.read(file);
			return image != null;
		} catch (IOException e) {
			log.error("Failed to read image from file " + file, e);
			return false;
		}
	}

	/**
	 * Test if file is zip file. This is simplified test it only valids ZIP
	 * header.
	 * 
	 * @param file
	 * @return
	 */
	public static boolean isZipFile(File file) {
		if (file.isDirectory())
			return false;
		if (!file.canRead())
			return false;
		// Fewer than four bytes cannot hold the header, so the read is skipped.
		if (file.length() < 4)
			return false;

		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			// readInt is big-endian, so reversing the bytes compares the first four file bytes in
			// little-endian order against the header constant.
			int test = Integer.reverseBytes(in.readInt());
			return test == 0x04034b50; // zip header (little-endian)
		} catch (Exception e) {
			// Any failure to open or read is logged and the method falls through to false.
			log.error("Failed to verify zip file " + file, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		return false;
	}

	/**
	 * Checks if a file is binary. A file whose first MAX_READ_SIZE bytes
	 * contain more than MAX_BINARY_CHARS bytes with a value below 9 (tab) is
	 * considered binary.
	 * 
	 * @return
	 */
	@SuppressWarnings("static-access")
	public boolean isFileBinary(File file) {
		char c;
		byte bytes[];
		boolean found = false;
		int binaryCntr = 0;
		RandomAccessFile racf = null;
		try {
			racf = new RandomAccessFile(file, "r");
			if (racf != null) {
				// Only the first MAX_READ_SIZE (500) bytes are examined; shorter files use the
				// count read returned.
				bytes = new byte[MAX_READ_SIZE];
				int readBytes = racf.read(bytes, 0, MAX_READ_SIZE);

				for (int i = 0; (found == false) && (bytes != null) && (i < readBytes); i++) {
					// Casting a byte to char sign-extends it, so bytes 0x80 to 0xFF become values
					// at or above 0xFF80 and are not counted; only 0x00 to 0x08 count.
					c = (char) bytes[i];
					int cValue = c;

					if (cValue < 0x09) {
						binaryCntr++;
					}

					// The test is strictly greater than MAX_BINARY_CHARS (10), so e.g. eleven NUL
					// bytes in the first 500 mark the file binary and end the scan.
					if (binaryCntr > MAX_BINARY_CHARS) {
						// max number of binary chars exceded
						break;
					}
				}
				found = binaryCntr > MAX_BINARY_CHARS;
			}
		} catch (IOException e) {
			// A file that cannot be read is reported as binary.
			log.error("Cannot check if " + file + " is binary. ", e);
			return true;
		} finally {
			if (racf != null) {
				try {
					racf.close();
				} catch (IOException e) {
				}
			}
		}

		return found;
	}

	/**
	 * Test if file is xml file.
	 * 
	 * @param file
	 * @return
	 */
	public static boolean isXmlFile(File file) {
		if (file.isDirectory())
			return false;
		if (!file.canRead())
			return false;

		// The suffix check is case-sensitive, so 'DATA.XML' fails before any parsing.
		if (!file.getName().endsWith(".xml")) {
			return false;
		}

		// Counts as XML when XMLUtil returns a parsed result for the file.
		return XMLUtil.parseXML(file.getAbsolutePath()) != null;
	}

	/**
	 * Puts the uploaded file in temp location
	 * 
	 * @param request
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static File uploadFile(HttpServletRequest request, File file) throws Exception {
		// Targets the temp path; putUploadFileOnServer then adds the user subfolder.
		return putUploadFileOnServer(request, file, Configuration.ZALMERIO_TEMP_PATH);
	}

	public static File uploadFile(HttpServletRequest request, File file, String targetPath) throws Exception {
		return putUploadFileOnServer(request, file, targetPath, file.getName());
	}

	/**
	 * Writes the first part of the request to targetPath under the given file name
	 * 
	 * @param request
	 * @param file
	 * @param targetPath
	 * @param fileName
	 * @throws Exception
	 */
	public static File uploadFile(HttpServletRequest request, File file, String targetPath, String fileName) throws Exception {
		// Content comes from the first multipart part of the request; the file argument is not
		// read here.
		File result = null;
		if (targetPath != null) {
			File dir = new File(targetPath);
			if (!dir.exists()) {
				// Creates the target folder and its parents on first use.
				dir.mkdirs();
			}
		}

		Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.tools.upload.maxFileSize", 100000000L);// 100mb
		Collection<Part> list = request.getParts();
		// With no parts the method returns null.
		if (list != null && list.size() > 0) {
			Part item = list.iterator().next();
			String safeFileName = fileName;
			// Keeps only the last path segment, e.g. 'C:\docs\a.zip' sent by a browser becomes
			// 'a.zip'.
			int index = Math.max(safeFileName.lastIndexOf("\\"), safeFileName.lastIndexOf("/"));// IE send file with full
														// path
			if (index > -1) {
				safeFileName = safeFileName.substring(index + 1);
			}
			File newFile = new File(targetPath, safeFileName);
			// Names that still leave the folder are refused, e.g. '..' normalizes to the parent of
			// targetPath, so the parent check fails and an IOException is thrown.
			if (!isDirectChild(targetPath, newFile)) {
				throw new IOException("Invalid upload file name: " + fileName);
			}
			// because we allow override we delete it first
			if (newFile.exists()) {
				// Deleting first lets a new upload replace an existing file of the same name.
				newFile.delete();
			}
			item.write(newFile.getAbsolutePath());
			// Returned as an absolute path so later checks do not depend on the working directory.
			result = new File(newFile.getAbsolutePath());
		}
		
		return result;
	}

	public static File putUploadFileOnServer(HttpServletRequest request, File file, String targetPath) throws Exception {
		return putUploadFileOnServer(request, file, Configuration.ZALMERIO_TEMP_PATH, file.getName());
	}

	private static boolean isDirectChild(String targetPath, File child) {
		// Both paths are made absolute and normalized so '.' and '..' segments are resolved before
		// comparing; a null target compares against the working directory.
		java.nio.file.Path base = Paths.get(targetPath == null ? "" : targetPath).toAbsolutePath().normalize();
		java.nio.file.Path parent = child.toPath().toAbsolutePath().normalize().getParent();
		// True only when the file sits directly inside the folder, not deeper or outside.
		return parent != null && parent.equals(base);
	}

	/**
	 * Copy file to temp store on server. This allows us to keep uploads files
	 * on server.
	 * 
	 * @param request
	 * @param file
	 * @param targetPath
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public static File putUploadFileOnServer(HttpServletRequest request, File file, String targetPath, String fileName) throws Exception {
		return putUploadFileOnServer(request, file, targetPath, fileName, false);
	}
	
	public static File putUploadFileOnServer(HttpServletRequest request, File file, String targetPath, String fileName, boolean isPatch) throws Exception {
		String protocol = file.toURL().getProtocol();
		
		if(!isPatch) {
			String userName = "noSecurity";
			UserContext userContext = UserEnvironment.getUserContext(request);
			UserSecurity user = userContext.getUser();
			if (user != null && user.getUser() != null && StringUtil.isNotEmpty(user.getUser().getName())) {
				userName = user.getUser().getName();
			}
			
			targetPath = Paths.get(targetPath, userName).toString();
		}
		
		File f = null;
		// Local file URLs take the multipart path; other protocols load the resource named
		// fileName through a class loader on the file's URL.
		if (protocol.indexOf("file") > -1) {
			f = uploadFile(request, file, targetPath, fileName);
		} else {
			FileChannel fout = null;
			ReadableByteChannel finch = null;
			try {
				@SuppressWarnings("resource")
				URLClassLoader url = new URLClassLoader(new URL[] { file.toURL() });
				InputStream ins = url.getResourceAsStream(fileName);
				finch = Channels.newChannel(ins);

				// create destination
				f = new File(targetPath);

				// The output stream opens targetPath itself as the destination file, not a file
				// inside that folder.
				@SuppressWarnings("resource")
				FileOutputStream out = new FileOutputStream(f);
				fout = out.getChannel();
				long bulk = 1024;// setting 1k read
				long size = 1;// this is just to start and continue reading

				// Copies in 1 KB steps until transferFrom reports no bytes moved.
				while (size > 0) {
					size = fout.transferFrom(finch, 0, bulk);
				}

			} catch (IOException ie) {
				throw ie;
			} finally {
				// Both channels are closed even when the copy fails; the IOException is rethrown
				// to the caller.
				if (fout != null)
					fout.close();
				if (finch != null)
					finch.close();
			}
		}
		return f;
	}

	/**
	 * Number of bytes to be read for binary analysis
	 */
	public static final int MAX_READ_SIZE = 500;
	/**
	 * Max number of binary chars in text file
	 */
	public static final int MAX_BINARY_CHARS = 10;

	public static final int MAX_READ_LINE = 50;

}
