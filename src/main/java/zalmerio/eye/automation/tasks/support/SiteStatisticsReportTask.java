/*
 * Builds a site statistics report from three grid models (applications, logs and folders) and
 * mails it through a nested MailTask. setConfiguration and getConfiguration round-trip that mail
 * task as a child "xpoTask" element. execute resolves the accounts and calls getReportAsHtml,
 * which fills an HTML template and collects CSV files into a vector. It then sends either with
 * attachments or as plain HTML. The mail task's summary flag decides whether tables appear in the
 * body, and its data format decides whether files are written.
 */
package zalmerio.eye.automation.tasks.support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.models.support.SupportApplicationsStatisticsGridTableModel;
import zalmerio.eye.site.ui.grid.models.support.SupportFoldersStatisticsGridTableModel;
import zalmerio.eye.site.ui.grid.models.support.SupportLogsStatisticsGridTableModel;
import zalmerio.eye.site.ui.templates.UITemplatesManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * <B>Sending a Site Statistics Report</B>
 * 		Major steps:
 *  	1. Build the applications, logs and folders statistics tables
 *      2. Construct notification mail
 *      3. Sending
 */
public class SiteStatisticsReportTask extends XpoTask
{	
	public static final String		TYPE_SITE_STATISTICS_REPORT_TASK = "SiteStatisticsReportTask";
	public static final String		SITE_STATISTICS_REPORT_TASK_ID = "siteStatisticsReport";
	public static final String		SITE_STATISTICS_REPORT_TASK_NAME = "Site Statistics Report";
	
	/**
	 * Caps only the HTML table; the CSV files written by getModelAsFile include every row.
	 */
	public static final int			MAX_NUMBER_OF_ROWS = 2000;
	public static final String		DEFAULT_ATTACHMENT_DATA_FORMAT = "CSV";
	

	/**
	 * Stays null when the configuration holds no mail task element; execute then does nothing at
	 * all.
	 */
	protected MailTask				mailTask;
	

	/**
	 * Used only as the file extension in createFileForData. Whether attachments are sent depends
	 * on the mail task's data format, not on this field.
	 */
	protected String				attachedDataFormat	= DEFAULT_ATTACHMENT_DATA_FORMAT;
	
	/**
	 * Default Ctor.
	 */
	public SiteStatisticsReportTask()
	{
		setType(TYPE_SITE_STATISTICS_REPORT_TASK);
	}
	
	/**
	 * Assign the new configuration data to this task object.
	 * If the configuration holds a MailTask element, that object will be attached to this task
	 * @param elem - the new configuration data 
	 */
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem); 
		Element mailTaskElem = XMLUtil.getElementByTagName(elem, "xpoTask");
		if (mailTaskElem != null){
			// An element that yields something other than a MailTask is ignored, and mailTask
			// keeps whatever value it had before.
			XpoTask t = (XpoTask) Configurator.createInstance(mailTaskElem);
			if (t instanceof MailTask) {
				t.setConfiguration(mailTaskElem);
				mailTask = (MailTask) t;
			}
		}
	}
	
	/**
	 * Generate a dom element 
	 * @param doc
	 * @return a new element which holds the configuration of this task
	 */
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc); 
		// A fixed literal rather than getClass(), so a subclass would be stored under this class's
		// key.
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.support.SiteStatisticsReportTask");
		if (mailTask != null) {
			Element e = mailTask.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		return elem;
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.automation.tasks.XpoTask#execute()
	 */
	@Override
	public void execute()
	{
		// send mail to destination contact
		if (mailTask != null) {
			AddressBook adBook = AddressBook.getInstance();
			MailAccount from = mailTask.getMailAcountFromId(adBook, mailTask.getFromId());
			MailAccount to = mailTask.getMailAcountFromId(adBook, mailTask.getToId());
			String subject = mailTask.getSubject();
			
			// the 'From' account is the system address -> use the 'To' account
			if ((from == null) && ("systemAddress".equals(mailTask.getFromId()))){
				from = to;
			}
			
			// Returns without calling setFailed, so a missing account is only logged.
			if (from == null || to == null) {
				log.error("Unable to send mail: Mail Account 'To' (id=" + mailTask.getToId() + ") or 'From' (id=" + mailTask.getFromId() + ") are null, subject is " + subject);
				return;
			}

	         boolean appendReportToBody = (mailTask != null) && (mailTask.isSendEventSummary());
	         String dataFormat = (mailTask != null) ? mailTask.getDataFormat() : null;
	         // Only the exact string "CSV" enables attachments; for example, "csv" or null results
	         // in a mail without files.
	         boolean sendAttachments = (dataFormat != null) && (dataFormat.equals("CSV"));

			Vector attach = new Vector();
			// The report is always built and the CSV files written before the body flag is
			// checked, so attach can be filled even when the body is later emptied.
			String body = getReportAsHtml(attach);
			
			if (!appendReportToBody){
				body = "";
			}

			try {
				// Falls back to sendHtml when no file was produced; in that case the body may be
				// an empty string.
				if (sendAttachments && (attach.size() > 0)) {
					PostOffice.sendWithAttachments(from, to, subject, body, attach,true);
				} else {
					PostOffice.sendHtml(from, to, subject, body, null,true);
				}	
			} catch (Exception e) {
				log.error("Unable to send mail",e);
				// Only a send failure marks the task as failed.
				setFailed(true);
			}
		}	
	}

	/**
	 * Deliver report content as HTML
	 * @param attach - receives the data files to attach
	 */
	protected String getReportAsHtml(Vector attach) {
		// The template is expected to hold the three placeholders below, which are replaced one
		// after another.
		String tableUiTemplate = UITemplatesManager.getInstance().getUITemplate("SiteStatisticsReportTable");
		GridTableModel model = null;
		String table = null;
		
		model = new SupportApplicationsStatisticsGridTableModel();
		// Each model is initialised before its columns and data are read by the helpers.
		model.init();
		// Recomputes the same flags as execute, because this method reads them directly from the
		// mail task.
		boolean appendReportToBody = (mailTask != null) && (mailTask.isSendEventSummary());
        String dataFormat = (mailTask != null) ? mailTask.getDataFormat() : null;
        boolean sendAttachments = (dataFormat != null) && (dataFormat.equals("CSV"));

		if (appendReportToBody) {
			table = getModelAsHtmlTable(model, "Applications");
		} else {
			table = "";
		}
		// The placeholder is replaced by an empty string when tables are off, so the marker does
		// not remain in the mail.
		tableUiTemplate = ZalmerioUtil.replaceAll(tableUiTemplate, "[APPLICATIONS_STATISTICS_TABLE]", table);
		if (sendAttachments) {
			File appsFile = getModelAsFile(model, "applications");
			if (appsFile != null) {
				attach.add(appsFile);
			}
		}
		
		model = new SupportLogsStatisticsGridTableModel();
		model.init();
		if (appendReportToBody) {
			table = getModelAsHtmlTable(model, "Logs");
		} else {
			table = "";
		}
		tableUiTemplate = ZalmerioUtil.replaceAll(tableUiTemplate, "[LOGS_STATISTICS_TABLE]", table);
		if (sendAttachments) {
			File logsFile = getModelAsFile(model, "logs");
			if (logsFile != null) {
				attach.add(logsFile);
			}
		}
		
		model = new SupportFoldersStatisticsGridTableModel();
		model.init();
		if (appendReportToBody) {
			table = getModelAsHtmlTable(model, "Folders");
		} else {
			table = "";
		}
		tableUiTemplate = ZalmerioUtil.replaceAll(tableUiTemplate, "[FOLDERS_STATISTICS_TABLE]", table);
		if (sendAttachments) {
			File foldersFile = getModelAsFile(model, "folders");
			if (foldersFile != null) {
				attach.add(foldersFile);
			}
		}
		
		return tableUiTemplate;
	}

	/**
	 * Delivers HTML view (table) of the model
	 * @param model
	 * @param header
	 */
	protected String getModelAsHtmlTable(GridTableModel model, String header) {
		GridColumn[] columns = model.getColumns();
		StringBuilder tableHtml = new StringBuilder();
		
		GridValue[][] data = model.getData();
		// With no rows, the header cells take the "bottom" classes so the header row also closes
		// the table visually. In either case the last column takes the "right" variant.
		boolean hasData = data != null && data.length > 0;
		
		tableHtml.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\">");
		tableHtml.append("<tr>");
		for (int i = 0; i < columns.length; i++) {
			String className = "";
			if (hasData) {
				className = "SITE_STATISTICS_MAIN_TABLE_DATA_GENERAL_HEADER_CELL";
				if (i == columns.length - 1) {
					className = "SITE_STATISTICS_MAIN_TABLE_DATA_GENERAL_HEADER_RIGHT_CELL";
				}
			} else {
				className = "SITE_STATISTICS_MAIN_TABLE_DATA_GENERAL_HEADER_BOTTOM_CELL";
				if (i == columns.length - 1) {
					className = "SITE_STATISTICS_MAIN_TABLE_DATA_GENERAL_HEADER_RIGHT_BOTTOM_CELL";
				}
			}
			tableHtml.append("<td class=\"").append(className).append("\">").append(columns[i].getName()).append("</td>");
		}
		tableHtml.append("</tr>");
		
		GridValue[] row = null;
		String rowClassName = null;
		// Stops at the smaller of the row count and MAX_NUMBER_OF_ROWS. For example, 5000 rows
		// yield 2000 table rows.
		for (int i = 0; data != null && i < data.length && i < MAX_NUMBER_OF_ROWS; i++) {
			row = data[i];
			// Rows alternate starting with the colored style at index 0.
			if (i % 2 == 0) {
				rowClassName = "SITE_STATISTICS_MAIN_TABLE_DATA_COLORED_ROW";
			} else {
				rowClassName = "SITE_STATISTICS_MAIN_TABLE_DATA_REGULAR_ROW";
			}
			tableHtml.append("<tr class=\"").append(rowClassName).append("\">");
			
			// The bottom styling goes on the true last row, or on index 1999 when the data is
			// truncated.
			boolean isLastRow = i == data.length - 1 || i == MAX_NUMBER_OF_ROWS - 1;
			
						
			for (int j = 0; j < row.length; j++) {
				String value = "";
				Object obj = row[j].getValue();
				value = obj.toString();
				// Cell values are HTML-encoded before being placed inside the td element.
				value = WebUtil.doHTMLEncoding(value);
				// The last column is judged against the column count, not the row length.
				boolean isLastColumn = j == columns.length - 1;
				
				String className = "";
				if (isLastColumn) {
					if (isLastRow) {
						className = "SITE_STATISTICS_MAIN_TABLE_DATA_GENERAL_BOTTOM_RIGHT_CELL";
					} else {
						className = "SITE_STATISTICS_MAIN_TABLE_DATA_GENERAL_RIGHT_CELL";
					}
				} else {
					if (isLastRow) {
						className = "SITE_STATISTICS_MAIN_TABLE_DATA_GENERAL_BOTTOM_CELL";
					} else {
						className = "SITE_STATISTICS_MAIN_TABLE_DATA_GENERAL_CELL";
					}
				}
				
				tableHtml.append("<td class=\"").append(className).append("\">").append(value).append("</td>");
			}
			tableHtml.append("</tr>");
		}
		tableHtml.append("</table>");
		
		return tableHtml.toString();
	}

	/**
	 * Writes the model into a CSV file
	 * @param model
	 * @param name
	 */
	protected File getModelAsFile(GridTableModel model, String name) {
		GridColumn[] columns = model.getColumns();
		GridValue[][] data = model.getData();
		File dataFile = createFileForData(name);
		PrintWriter out = null;

		try {
			// The file is overwritten on each run. If createFileForData returned null, this
			// constructor throws, and the catch below returns null, which the callers skip.
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(dataFile)));
			String value = null;
			
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < columns.length; i++) {
				value = columns[i].getName();
				if (value != null) {
					// CSV quoting wraps every field in double quotes and doubles any embedded
					// quote; for example, a"b becomes "a""b".
					value = ZalmerioUtil.replaceAll(value, "\"", "\"\"");
				} else {
					value = "";
				}
				if (i > 0) {
					sb.append(",");
				}
				sb.append("\"" + value + "\"");
			}
			// A failed header write is only logged, and writing of the rows continues.
			try {
				out.println(sb.toString());
				out.flush();
			} catch (Exception e) {
				log.error("Failed to write header to temp file " + dataFile, e);
			}
						
			GridValue[] row = null;
			// Writes every row with no MAX_NUMBER_OF_ROWS limit.
			for (int i = 0; data != null && i < data.length; i++) {
				row = data[i];
				sb = new StringBuilder();
				for (int j = 0; j < row.length; j++) {
					Object obj = row[j].getValue();
					value = obj.toString();
					if (value != null) {
						value = ZalmerioUtil.replaceAll(value, "\"", "\"\"");
					} else {
						value = "";
					}
					if (j > 0) {
						sb.append(",");
					}
					sb.append("\"" + value + "\"");
				}
				out.println(sb.toString());
			}
			
		} catch (Exception e) {
			log.error("Failed to write to temp file " + dataFile, e);
			// The file is returned even after a write failure, so a partly written file can still
			// be attached.
			return dataFile;
		} finally {
			if (out != null) {
				// Closing here also flushes the row lines, which are not flushed one by one.
				out.close();
	        }
		}
		
		return dataFile;
	}

	/**
	 * Returns the file for the data, inside the temp site dir
	 * @param name - the name of the file
	 */
	protected File createFileForData(String name) {
		try {
			// Files live in the temp site root directory under fixed names such as "logs.CSV", so
			// each run replaces the previous files.
			File dir = new File(ArchiveService.getTempSiteRootDir());
			String suffix = "." + attachedDataFormat;
			return new File(dir, name + suffix);
		} catch (Exception e) {
			log.error("Failed to create file data",e);
			return null;
		}
	}

    /**
     * Restricts the report to the master node.
     */
    @Override
    public boolean isMasterOnly() { return true; }
	
	@Override
    public boolean isPublic() { return false; }
	
	public MailTask getMailTask() {
		return mailTask;
	}
	
	public void setMailTask(MailTask mailTask) {
		this.mailTask = mailTask;
	}
	
	public String getAttachedDataFormat() {
		return attachedDataFormat;
	}
	
	public void setAttachedDataFormat(String attachedDataFormat) {
		this.attachedDataFormat = attachedDataFormat;
	}
}
