package zalmerio.eye.messaging.log4j;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.XMLUtil;

/**
 * Used to create LBM that will read the log file
 */
public class ZalmerioLog4JMessageServer {
	
	/** The log. */
	protected Logger log = Logger.getLogger(getClass());

	/** the directory that will hold all the file relate to the messages */
	protected File messagesDirectory = null;
	
	/**  lbm id..*/
	protected String lbmId = null;
	
	
	/** the relative log file name */
	protected String logFileName = null;
	
	/** the column from which to get the date */
	protected int dateColumn = -1;

	/** the column from which to get the properties */
	protected int propertiesColumn = -1;

	protected LogBrowsingManager lbm = null;
	
	/** this value will be used to set if to update to end */	
	protected boolean goToEnd = false;
	
	/**
	 * check if to update and how often
	 */
	protected long lbmUpdateInterval = -1;
	
	protected long lastIncomgingChanged = -1;
	
	protected long lastLbmUpdate = 0;
	
	/** temporary elements holds all messages for the current log reading */
	protected LinkedList messagesList = new LinkedList();
	
	
	/**
	 * Initialize the server. 
	 */
	public void init() {

		// Both the directory and the lbm id are required, otherwise nothing is initialised.
		if (messagesDirectory != null && lbmId != null ) {
			try {
				initLbm();
			} catch (Exception e) {
				log.error("Failed to initialize lbm " + lbmId + " for directory " + messagesDirectory);
			}
			// Reset even when initLbm failed.
			lastIncomgingChanged = -1;
		}
	}
	
	

	/**
	 * Initialize the lbm.
	 * @throws Exception
	 */
	protected void initLbm() throws Exception
	{
		SiteManagment mgmt = SiteManagment.getInstance();
		Element elem = mgmt.getBrowserElem(lbmId, true);
		
		LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
		lbmRequest.setInternal(true);
		// This first lbm is built from the stored element only to produce a configuration. The lbm
		// actually kept is built from the rewritten copy.
		LogBrowsingManager tmp = (LogBrowsingManager)mgmt.getDataBrowserFromElement(elem , lbmRequest );
		
		Document doc = null;
		DocumentBuilder documentBuilder = XMLUtil.createDocumentBuilder(); 
		// Falls back to a second createDocumentBuilder call when the first one returns null.
		if ( documentBuilder == null ) {
			doc = XMLUtil.createDocumentBuilder().newDocument();
		} else {
			doc = documentBuilder.newDocument();
		}
		// generate the configuration element
		elem = tmp.getConfiguration(doc);
		
		
		// point it at the messages directory
		updateLbmElement(doc, elem, messagesDirectory.getAbsolutePath() );
		
		lbm = (LogBrowsingManager)mgmt.getDataBrowserFromElement(elem , lbmRequest );
		// With goToEnd set, reading starts at the current end, so only records written after
		// initialisation are returned.
		if ( isGoToEnd() ) {
			lbm.getLinearDataBuilder().getLinearDataSource().goEnd();
		}
	
	}
	

	/**
	 * Points every NameExpression of the record builder's data source at the
	 * given directory and turns off verification. Only log and XML record
	 * builders are changed.
	 */
	public static void updateLbmElement(Document doc, Element elem, String logDirectory) {
		Element builderElem = XMLUtil.getElementByTagName(elem, "RecordBuilder");
		if ( builderElem != null ){
			String classKey = XMLUtil.getAttribute(builderElem, "classKey","");
			
			// Record builders of any other class are left untouched.
			if ( !classKey.equals( "zalmerio.eye.data.log.LogRecordBuilder" ) &&
					!classKey.equals( "zalmerio.eye.data.xml.XMLRecordBuilder")) {
				return;
			}
			
			// get the datasource
			Element dsElem = XMLUtil.getElementByTagName(builderElem, "DataSource");
			if ( dsElem == null ) {
				return;
			}
			
			List nodeList = XMLUtil.getElementsByTagName(dsElem, "NameExpression");
			Element nexpElem = null;
			Element patternElem = null;
			Node patternNode = null;
			for ( int i = 0; i < nodeList.size(); i++ ) {
			
				nexpElem = (Element)nodeList.get(i);
				
				// Every NameExpression is pointed at the messages directory with verification
				// turned off, whatever its previous dir was.
				nexpElem.setAttribute("dir", logDirectory);
				nexpElem.setAttribute("doVerify", "false");
				
				patternElem = XMLUtil.getElementByTagName(nexpElem, "Pattern");
				if ( patternElem != null ) {
					String zalmerioPattern = XMLUtil.getAttribute(patternElem, "ZalmerioPattern",null);
					String pattern = XMLUtil.getElementData(patternElem);
					// Only patterns that have both an ZalmerioPattern attribute and element data are
					// rewritten.
					if ( zalmerioPattern != null && pattern != null ) {
						patternElem.setAttribute("ZalmerioPattern", zalmerioPattern);
						NodeList patterns = patternElem.getChildNodes();
						// The pattern text is replaced only when it is the single child node.
						// Elements with several children keep their original content.
						if ( patterns != null && patterns.getLength() == 1  ) {
							patternNode = patterns.item(0);
							patternElem.removeChild( patternNode );
							XMLUtil.setElementValue(patternElem, pattern);
						}
					}
				}
				
			}

		}
	
	}
	
	
	
	public void dispose() {
		
	}

	protected ZalmeRioMessage getFirstMessage() {
		if ( messagesList.isEmpty() ) {
			return null;
		}
		return (ZalmeRioMessage)messagesList.removeFirst();
	}
	
	/**
	 * Returns the next pending message, reading new records from the lbm when none are pending.
	 * @return the next message or null if there is none
	 */
	public synchronized ZalmeRioMessage getNextMessage() throws Exception {
		// Buffered messages are served first, in the order they were read.
		if ( !messagesList.isEmpty() ) {
			return getFirstMessage();
		}
		
		// The data source is refreshed at most once per lbmUpdateInterval milliseconds, and only
		// when the interval is positive. With 60000 and a last update at t, calls before t+60000
		// skip the check.
		if ( lbmUpdateInterval > 0 && ((System.currentTimeMillis() - lastLbmUpdate) > lbmUpdateInterval )) {
			if ( lbm.getLinearDataBuilder().getLinearDataSource().dsChanged() ) {
				lbm.getLinearDataBuilder().getLinearDataSource().update();
			}
			// The timestamp advances even when the data source had not changed, so the next check
			// waits a full interval.
			lastLbmUpdate = System.currentTimeMillis();
		}
		
		// This assumes init succeeded, because lbm is used here without a null check.
		RecordsMaskTableModel model = lbm.getNextEntries(100);
		int rows = 0;
		// Drains every available record in batches of 100 before returning, so one call can buffer
		// all records written since the last read.
		while ((rows = model.getRowCount()) > 0 ) {
		
			LogRecord record = null;
			for (int i = 0; i < rows; i++) {
				record = (LogRecord) model.getRecordAt(i);
				// Both columns must lie inside the record. dateColumn is only range-checked and is
				// never read.
				if ( dateColumn < record.getSize() && propertiesColumn < record.getSize() ) {
					String properties = (String)record.getFieldAt(propertiesColumn);
					if ( properties != null && properties.length() > 0 ) {
						ZalmeRioMessage message = new ZalmeRioMessage();
						message.updateFromPropertiesList(properties);
						messagesList.add(message);
					}
				}
			}
			
			model = lbm.getNextEntries(100);
		}
	
		return getFirstMessage();
		
	}
	
	/**
	 * @return the messagesDirectory
	 */
	public File getMessagesDirectory() {
		return messagesDirectory;
	}

	/**
	 * @param messagesDirectory the messagesDirectory to set
	 */
	public void setMessagesDirectory(File messagesDirectory) {
		this.messagesDirectory = messagesDirectory;
	}

	/**
	 * @return the lbmId
	 */
	public String getLbmId() {
		return lbmId;
	}

	/**
	 * @param lbmId the lbmId to set
	 */
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	/**
	 * @return the logFileName
	 */
	public String getLogFileName() {
		return logFileName;
	}

	/**
	 * @param logFileName the logFileName to set
	 */
	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	/**
	 * @return the dateColumn
	 */
	public int getDateColumn() {
		return dateColumn;
	}

	/**
	 * @param dateColumn the dateColumn to set
	 */
	public void setDateColumn(int dateColumn) {
		this.dateColumn = dateColumn;
	}

	/**
	 * @return the propertiesColumn
	 */
	public int getPropertiesColumn() {
		return propertiesColumn;
	}

	/**
	 * @param propertiesColumn the propertiesColumn to set
	 */
	public void setPropertiesColumn(int propertiesColumn) {
		this.propertiesColumn = propertiesColumn;
	}



	/**
	 * @return the goToEnd
	 */
	public boolean isGoToEnd() {
		return goToEnd;
	}



	/**
	 * @param goToEnd the goToEnd to set
	 */
	public void setGoToEnd(boolean goToEnd) {
		this.goToEnd = goToEnd;
	}



	/**
	 * @return the lbmUpdateInterval
	 */
	public long getLbmUpdateInterval() {
		return lbmUpdateInterval;
	}



	/**
	 * @param lbmUpdateInterval the lbmUpdateInterval to set
	 */
	public void setLbmUpdateInterval(long lbmUpdateInterval) {
		this.lbmUpdateInterval = lbmUpdateInterval;
	}

	

}
