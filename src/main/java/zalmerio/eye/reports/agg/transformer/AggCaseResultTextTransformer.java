/*
 * Writes an aggregated result to a text file and packs that file into an archive whose file
 * becomes the export file. transformResult does nothing when there is no result or hasData is
 * false; otherwise it resets the position, writes the subclass header, then writes blocks of lines
 * from transformResultBlock until hasMoreData is false. Every field string and the file suffix
 * come from the formatter, so setFormatter must be called before transformResult or the delegating
 * getters throw a NullPointerException. On a write failure the partial file is deleted and no
 * archive is made.
 */
package zalmerio.eye.reports.agg.transformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.util.FileUtil;

abstract public class AggCaseResultTextTransformer extends AggCaseResultTransformer {
	/**
	 * Built once, when the class loads, from the configured root path.
	 */
	public static String REPORTS_EXPORT_DIR = Configuration.ZALMERIO_ROOT_PATH
			+ "temp/reports/export";

	protected static Logger log = Logger.getLogger(AggCaseResultTextTransformer.class);

	/**
	 * Stays null until an archive has been created and closed; it then points at the archive, not
	 * at the text file.
	 */
	protected File exportFile;
	protected AggCaseFormatter formatter;
	public AggCaseResultTextTransformer(AggCaseResult res) {
		super(res);

	}

	public void transformResult() {
		if (getResult() == null)
			return;
		if (!hasData())
			return;
		reset();
		File file = createTransformFile();
		PrintWriter pw = null;
		List list = null;
		String line = null;
		try {
			pw = new PrintWriter(new FileOutputStream(file));
			line = createHeader();
			if (line != null)
				pw.write(line + "\n");

			while (hasMoreData()) {
				list = transformResultBlock();
				for (int i = 0; list != null && i < list.size(); i++) {

					line = (String) list.get(i);
					if (line != null)
						pw.write(line + "\n");
				}
				// Moves to the next block; with 250 rows and a block size of 100 the blocks start
				// at 0, 100 and 200, and the loop stops once the position reaches 300.
				currPosition += getBlockSize();
			}
			// PrintWriter does not throw on I/O failure, so the error flag is checked and turned
			// into an exception to reach the cleanup below.
			if (pw.checkError())
				throw new IOException("Error writing file " + file.getName());
		} catch (Exception e) {
			log.error("Failed to created file " + file.getName(), e);
			if (pw != null)
				pw.close();
			// The partially written file is removed so no truncated export is archived; the
			// finally block still runs after this return.
			file.delete();
			return;
		} finally {
			if (pw != null) {
				pw.flush();
				pw.close();

			}
		}
		// The archive is named after the current time in milliseconds, in a directory under the
		// temporary site root rather than REPORTS_EXPORT_DIR.
		String fileName = String.valueOf(System.currentTimeMillis());
		String archiveDir = ArchiveService.getTempSiteRootDir()
				+ "/reports/export";
		File archDir = new File(archiveDir);
		if (!archDir.exists())
			archDir.mkdirs();
		ArchiveService service = new ArchiveService(archiveDir, fileName);
		try {
			service.createArchive();
			service.addFileToArchive(file, file.getName(), "");
			service.closeArchive();
			// The plain text file is deleted only after the archive is closed; if archiving
			// throws, it is left in place.
			FileUtil.deleteFile(file);
			exportFile = service.getArchiveFile();
		} catch (Exception e) {
			log.error("failed to save report agg case export file "
					+ (exportFile == null ? "N/A" : exportFile.getName()), e);
		}

	}

	protected abstract String createHeader();

	protected abstract boolean hasMoreData();

	/**
	 * Names the file as the current millisecond count followed by the formatter's suffix, for
	 * example <millis>.csv, and creates the export directory if it is missing.
	 */
	protected File createTransformFile() {
		File file = new File(REPORTS_EXPORT_DIR, String.valueOf(System
				.currentTimeMillis()
				+ getFilePostFix()));
		if (!file.getParentFile().exists())
			file.getParentFile().mkdirs();

		return file;
	}

	public String getDelim() {
		return formatter.getDelim();
	}

	public String getEmptyVal() {
		return formatter.getEmptyVal();
	}

	public String getPostVal() {
		return formatter.getPostVal();
	}

	public String getPreVal() {
		return formatter.getPreVal();
	}

	public HashMap getStrReplacments() {
		return formatter.getStrReplacments();
	}

	public String getDefPostFix() {
		return formatter.getDefPostFix();
	}

	public String getFilePostFix() {
		return formatter.getFilePostFix();
	}

	public File getExportFile() {
		return exportFile;
	}

	public AggCaseFormatter getFormatter() {
		return formatter;
	}

	public void setFormatter(AggCaseFormatter formatter) {
		this.formatter = formatter;
	}

}
