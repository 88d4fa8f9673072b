/*
 * Reads Windows event log records as a linear, seekable log data source. Each record comes from an
 * input source chosen in setInputSource: a live-log reader, a WMI reader, or a reader for .evt or
 * .evtx files. Optionally, a network authentication media is connected first by connectAuthMedia.
 * setConfiguration must run, or setUseWMI and setUnicode must be set, before setInputSource,
 * because the choice of reader depends on them. Each record is a field array: nextLogResult and
 * prevLogResult can rewrite it in place through transformData and join it into one "*;*"-separated
 * string before wrapping it in a result with a line-based data reference.
 */
package zalmerio.eye.data.log.winevent;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.auth.AuthenticationMedia;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.logcache.LogManagerInfoCache;
import zalmerio.eye.util.logcache.LogWinDataSourceInfoCache;

public class WinEventDataSource extends LogDataSource {

	private static final long serialVersionUID = -1982859239872007762L;

	/**
	 * Single shared comparator instance that getDataRefComparator hands out for ordering this
	 * source's references.
	 */
	protected static final Comparator EventDataSourceComparator = new EventDataSourceComparator();

	/** Attribute for logs which indicates the machine the log is read from */
	public static final String MACHINE_ATT = "machine";

	/** Attribute for logs which indicates the name of the application log */
	public static final String LOG_NAME_ATT = "logName";
	/** Attribute for logs which indicates the type of the log */
	public static final String LOG_TYPE_ATT = "logType";

	/**
	 * Names of the boolean configuration attributes that getConfiguration always writes and
	 * setConfiguration reads with a default of false.
	 */
	public static final String WMI_ATT = "wmi";
	public final static String UNICODE_ATT = "unicode";
	
	public static final String WIN_EVENT_DATA_SOURCE = "WinEventDs";
	protected static final Logger log = Logger.getLogger(WinEventDataSource.class);
	
	/**
	 * Comma-separated "number=name" pairs read from configuration, used by getType to name event
	 * types before it falls back to its switch.
	 */
	protected static final String typesMapStr = Configuration.getInstance().getPropertiesManager().getProperty("WinEvent.typesToName", "0=Success,1=Error,2=Warning,4=Information,8=Audit Success,16=Audit Failure");
	protected static HashMap typesMap;
	public static final int EVENTLOG_SUCCESS  = 0;
	public static final int EVENTLOG_ERROR_TYPE = 1;
	public static final int EVENTLOG_WARNING_TYPE = 2;	
	public static final int EVENTLOG_INFORMATION_TYPE = 4;
	public static final int EVENTLOG_AUDIT_SUCCESS = 8;
	public static final int EVENTLOG_AUDIT_FAILURE = 16;
	/**
	 * Separator that marks a description made only of insertion parameters; the regular expression
	 * below splits those parameters apart in updateDesc.
	 */
	public static final String DESC_SEP_ATT = "[ZALMERIO_SEP]";
	public static final String DESC_SEP_REGEXP = "\\[XPOLOG_SEP\\]";
	
	static {
		// Starts as an empty map, so a parse failure below leaves getType to use only its switch;
		// the parsed map replaces it only when every number parses. For example,
		// "0=Success,1=Error" gives {0:"Success",1:"Error"}.
		typesMap = new HashMap();
		if (typesMapStr != null && typesMapStr.length() > 0) {
			HashMap map = new HashMap();
			try {
				String[] types = typesMapStr.split(",");
				if (types != null) { 
					for (int i = 0; i < types.length; i++) {
						String typeStr = types[i];
						int index = typeStr.indexOf("=");
						// Entries with no "=" or with "=" first are skipped rather than failing
						// the whole map.
						if (index > 0) {
							Integer type = new Integer(typeStr.substring(0, index));
							String value = typeStr.substring(index + 1);
							map.put(type, value);
						}
					}
				}
				typesMap = map;
			}
			catch (Exception e) {
				WinEventDataSource.log.error("record builder failed to load typesMapStr" + typesMapStr);
			}
		}
	}

	/**
	 * File names read through WMI even when WMI is off; setInputSource matches a file's name
	 * against the last entry or any entry followed by a comma.
	 */
	protected final static String readFilesWithWMI = Configuration.getInstance().getPropertiesManager().getProperty("WinEvent.readFilesWithWMI", "ForwardedEvents.evtx,Setup.evtx");

	@Override
	public String getID() {
		return "WinEventDataSource";
	}

	@Override
	public String getName() {
		return "Windows event log Data Source";
	}

	@Override
	protected String getInstanceKey() {
		return "WinEventDataSource";
	}

	@Override
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem, lbmRequest);
		//set machine
		String machine = elem.getAttribute(MACHINE_ATT);
		setUseWMI(XMLUtil.getAttribute(elem, WMI_ATT, false));
		setUnicode(XMLUtil.getAttribute(elem, UNICODE_ATT, false));
		setInputSource(machine, elem.getAttribute(LOG_NAME_ATT), elem.getAttribute(LOG_TYPE_ATT));

		//set account
		Element accountElem = XMLUtil.getFirstElementByTagName(elem, "Account");
		this.authAcc = null;
		Account acc = null;
		if (accountElem != null) {
			if (accountElem.hasAttribute("id")) {
				acc = AddressBook.getInstance().getAccountById(accountElem.getAttribute("id"));
				if (acc instanceof AuthenticationAccount) {
					this.authAcc = (AuthenticationAccount) acc;
				}
			}
			else {
				// An account given inline without an id makes getConfiguration strip the id again
				// when writing it back.
				useAccountId = false;
			}
			// This also covers an id that is not found or does not resolve to an
			// AuthenticationAccount, so the element's own content is used instead.
			if (this.authAcc == null) {
				acc = (Account) Configurator.createInstance(accountElem);
				if (acc instanceof AuthenticationAccount) {
					this.authAcc = (AuthenticationAccount) acc;
				}
				if (this.authAcc != null) {
					this.authAcc.setConfiguration(accountElem);
				}
			}
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		if (this.input != null) {
			if (this.input.getMachineName() != null) {
				e.setAttribute(MACHINE_ATT, this.input.getMachineName());
			}
			if (this.input.getLogName() != null) {
				e.setAttribute(LOG_NAME_ATT, this.input.getLogName());
			}
			if (this.input.getLogType() != null) {
				e.setAttribute(LOG_TYPE_ATT, this.input.getLogType());
			}
		}
		// Both flags are always written, even when false, unlike the input attributes above that
		// are skipped when null.
		e.setAttribute(WMI_ATT, String.valueOf(this.isUseWMI()));
		e.setAttribute(UNICODE_ATT, String.valueOf(this.isUnicode()));

		if (this.authAcc != null) {
			Element authAccElem = this.authAcc.getConfiguration(doc);
			if (authAccElem != null) {
				if (!useAccountId) {
					authAccElem.removeAttribute("id");
				}
				e.appendChild(authAccElem);
			}
		}
		return e;
	}

	public void setInputSource(String machine, String logName) {
		setInputSource(machine, logName, null);
	}
	
	/**
	 * The default reader is the JNA live reader when WMI is off and JNA is usable, otherwise WMI.
	 * With WMI off, a log type given, and a log name other than the three standard logs, a name
	 * that contains a path separator or names an existing file switches to a file reader.
	 */
	public void setInputSource(String machine, String logName, String logType) {
		if (!isUseWMI() && JNAWinEventInputSource.canBeUsed()) {
			this.input = new JNAWinEventInputSource();
		}
		else {
			this.input = new WMIWinEventInputSource();
		}
		if (!isUseWMI() && logType != null && logType.length() > 0) {
			if (logName != null && logName.length() > 0 && 
					(
						!logName.equals("Application") &&
						!logName.equals("System") &&
						!logName.equals("Security")
					)
				) {
				File f = new File(logName);
				// Anything after "?" is dropped before the existence check, so "C:/logs/a.evtx?x"
				// tests "C:/logs/a.evtx".
				int index = logName.indexOf("?");
				if (index != -1) {
					f = new File(logName.substring(0, index));
				}
				if (logName.indexOf("/") != -1 || 
						logName.indexOf("\\") != -1 || 
						f.exists()) {
					// Names ending in "evt" go to the JNA file reader; other files go to the evtx
					// reader unless their file name is in readFilesWithWMI, for example
					// "Setup.evtx" under the default list.
					if (logName.toLowerCase().endsWith("evt")) {
						this.input =new JNAFileWinEventInputSource();
					}
					else {
						String name = f.getName();
						//see if the file should be handled by the WMI
						if (name != null && name.length() > 0 &&
								(readFilesWithWMI.endsWith(name) || readFilesWithWMI.indexOf(name + ",") >= 0)) {
							this.input = new WMIWinEventInputSource();
						}
						else {
							this.input = new EvtxFileWinEventInputSource();
						}
					}
				}
			}
		}
		// The new reader is configured with the current column indexes, the account and the
		// unicode flag, because replacing the reader discards the settings held by the old one.
		this.input.setInputSource(machine, logName, logType);
		this.input.setColIndexesInUse(getColIndexesInUse());
		this.input.setAuthAccount(this.getAuthAcc());
		this.input.setUnicode(this.isUnicode());
	}

	public String getMachineName() {
		return this.input.getMachineName();
	}

	public String getLogName() {
		return this.input.getLogName();
	}
	public String getLogType() {
		return this.input.getLogType();
	}

	@Override
	public void dispose() {
		this.input.dispose();

		if (authMedia != null) {
			try {
				this.authMedia.close();
			}
			catch (Exception e) {
				log.error("Failed to close authentication media", e);
			}
			this.connected = false;
			isFirstConnect = true;
		}
	}

	/**
	 * Connects at most once per dispose cycle: isFirstConnect is cleared even when the media is
	 * missing or connect fails, so a failure is not retried until dispose. Without a directory
	 * path, the media is pointed at the machine's UNC root, e.g. machine "host1" gives "\\host1".
	 */
	public void connectAuthMedia() {
		if (!connected && this.authAcc != null && this.isFirstConnect) {
			MediaManager mgr = MediaManager.newInstace();
			this.authMedia = (AuthenticationMedia) mgr.getMediaByAccount(this.authAcc);
			if (authMedia != null) {
				String path = this.input != null ? this.input.getDirectoryPath() : null;
				if (authMedia instanceof WinAuthenticationMedia) {
					WinAuthenticationMedia winMedia = (WinAuthenticationMedia) authMedia;
					if (StringUtil.isNotEmpty(path)) {
						winMedia.setPath(path);
					}
					else {
						winMedia.setGoToHome(true);
						winMedia.setPath("\\\\" + getMachineName());
					}
				}
				
				connected = authMedia.connect(this.authAcc);
			}
			this.isFirstConnect = false;
		}
	}

	@Override
	public LogDataSourceResult nextLogResult() throws Exception {
		LogDataSourceResult result = null;
		connectAuthMedia();
		if (!this.input.isConnected()) {
			this.input.connect();
		}

		if (!input.isConnected()) {
			if (this.input.getStatus() != null && this.input.getStatus().isFailed() &&
					this.input.getStatus().getSubStatus() == 2) {
				this.setStatus(this.input.getStatus());
			}
			else {
				this.setStatus(new DataStatus(2, "Failed to connect to log", 2));
			}
			return null;
		}
		int lineNumber = this.input.getLineNumber();
		long position = lineNumber;
		DataReference ref = createDataReference();
		Object[] data = this.input.nextEvent();
		if (data != null) {
			result = new LogDataSourceResult();
			if (transformDataToString) {
				transformData(data);
				String dataStr = getStringFromFieldsValue(data);
				result.setValue(dataStr);
			}
			else {
				result.setValue(data);
			}
			result.setDataReference(ref);
			result.setID(this.input.getLogName());
			result.setLineNumber(lineNumber);
			if (this.size >= 0) {
				long currSize = position > this.size ? position : this.size;
				result.setPosition(position);
				result.setLength(currSize);
				result.setTotalLength(currSize);
				result.setTotalPosition(position);
			}
			else if (!this.input.isConnected()) {
				this.setStatus(new DataStatus(2, "Failed to connect to log", 2));
			}
		}
		return result;
	}

	/**
	 * Joins the fields with "*;*" and writes null as "NULL", e.g. {"a", null, "c"} gives
	 * "a*;*NULL*;*c", matching the separator in getDefaultPattern.
	 */
	protected String getStringFromFieldsValue(Object[] fieldsValue) {
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<fieldsValue.length;i++) {
			if (i>0) {
				sb.append("*;*");
			}
			sb.append(fieldsValue[i]!=null ? fieldsValue[i] : "NULL");
		}
		return sb.toString();
	}

	@Override
	public long getSize() {
		connectAuthMedia();
		return this.input.getEventsCount();
	}

	@Override
	public LogDataSourceResult prevLogResult() throws Exception {
		connectAuthMedia();
		if (!this.input.isConnected()) {
			this.input.connect();
		}
		if (!input.isConnected()) {
			this.setStatus(new DataStatus(2, "Failed to connect to log", 2));
			return null;
		}
		LogDataSourceResult result = null;
		Object[] data = this.input.prevEvent();
		if (data != null) {
			int lineNumber = this.input.getLineNumber();
			long position = lineNumber;
			result = new LogDataSourceResult();
			if (transformDataToString) {
				transformData(data);
				String dataStr = getStringFromFieldsValue(data);
				result.setValue(dataStr);
			}
			else {
				result.setValue(data);
			}
			result.setID(this.input.getLogName());
			result.setLineNumber(lineNumber);
			if (this.size >= 0) {
				long currSize = position > this.size ? position : this.size;
				result.setPosition(position);
				result.setLength(currSize);
				result.setTotalLength(currSize);
				result.setTotalPosition(position);
			}
			result.setDataReference(createDataReference());
		}
		else if (!input.isConnected()) {
			this.setStatus(new DataStatus(2, "Failed to connect to log", 2));
		}
		return result;

	}

	protected DataReference createDataReference() throws Exception {
		connectAuthMedia();
		// The reference pairs the reader's current line number with its current event number.
		return createDataReference(this.input.getLineNumber(), this.input.getEventNumber());
	}

	public int getLineNumber() {
		return this.input.getLineNumber();
	}

	public long getEventNumber() {
		return this.input.getEventNumber();
	}


	protected DataReference createDataReference(int lineNumber,	long eventID) throws Exception {
		WinEventLongDataReference ref = new WinEventLongDataReference();
		ref.setLineNumber(lineNumber);
		ref.setEventID(eventID);
		return ref;
	}

	@Override
	public void goToByRef(DataReference ref) throws Exception {
		connectAuthMedia();
		if (ref == null) {
			return;
		}

		AbstractWinEventDataReference fileRef = (AbstractWinEventDataReference) ref;
		long eventID = fileRef.getEventID();
		int line = fileRef.getLineNumber();
		boolean forceSeekNum = false;
		if (this.input != null && this.input instanceof WMIWinEventInputSource) {
			forceSeekNum = ((WMIWinEventInputSource) this.input).isFile();
		} 
		if (forceSeekNum || eventID >= 0) {
			this.input.seekEventNum(eventID);
		}
		else {
			if (this.input.isConnected()) {
				// convert unsigned 4 byte integers to long, or else they will be signed numbers
				long evtId = eventID & 0xffffffffL;
				long oldest = this.input.oldestRecord & 0xffffffffL;
				if (evtId >= oldest) {
					if ((evtId - oldest) < 1000000000) {
						line = ( int ) ( evtId - oldest );	
					} else {
						line = 0;
					}
				} else {
					line = 0;
				}
			}
			// When the reader is not connected, the reference's own line is used, and a negative
			// one causes no seek.
			if (line >= 0) {
				this.input.seekToLine(line);
			}
		}
	}

	public void goToByEvent(int eventID) {
		this.input.seekEventNum(eventID);
	}

	public void goToByLine(int lineNumber) {
		this.input.seekToLine(lineNumber);
	}

	@Override
	public DataReference getRef() throws Exception {
		connectAuthMedia();
		return this.input.isConnected() ? createDataReference() : null;
	}

	@Override
	public DataReference getMedianRef(DataReference from, DataReference to)	throws Exception {
		WinEventDataReference fileRefFrom = (WinEventDataReference) from;
		WinEventDataReference fileRefTo = (WinEventDataReference) to;
		int lineFrom = (fileRefFrom == null) ? 0 : fileRefFrom.getLineNumber();
		int lineTo = (fileRefTo == null) ? input.getEventsCount() : fileRefTo.getLineNumber();
		if (lineTo >= lineFrom) {
			int lineMiddle = lineFrom + (lineTo - lineFrom) / 2;
			if (lineMiddle == lineFrom) {
				return from;
			}
			return createDataReference(lineMiddle, -1);
		}
		else {
			int lineMiddle = lineTo + (lineFrom - lineTo) / 2;
			if (lineMiddle == lineTo) {
				return to;
			}
			return createDataReference(lineMiddle, -1);
		}
	}

	@Override
	public void goStart() throws Exception {
		connectAuthMedia();
		this.input.seekToLine(0);
		if (!this.input.isConnected() && this.input.getStatus() != null && this.input.getStatus().isFailed()) {
			this.setStatus(this.input.getStatus());
		}
	}

	@Override
	public void goEnd() throws Exception {
		connectAuthMedia();
		this.input.goToEnd();
	}

	@Override
	public Comparator getDataRefComparator() {
		return EventDataSourceComparator;
	}

	@Override
	public File[] getDataAsFiles() {
		return new File[0];
	}

	@Override
	public DataReferenceBuilder getDataReferenceBuilder() {
		return null;
	}

	@Override
	public JobStatus getJobStatus() {
		return null;
	}

	@Override
	public void update() throws Exception {
		connectAuthMedia();
		this.updateSize();
		if (this.input != null) {
			this.setStatus(this.input.getStatus());
		}
	}

	protected void updateSize() {
		try {
			// -1 for a missing reader or any counting error, which turns off the position fields
			// in results.
			this.size = this.input == null ? -1 : this.input.getEventsCount();
		}
		catch (Exception e) {
			this.size = -1;
		}
	}

	@Override
	public void setColIndexesInUse(int[] colIndexesInUse) {
		super.setColIndexesInUse(colIndexesInUse);
		if (this.input != null) {
			this.input.setColIndexesInUse(colIndexesInUse);
		}
	}

	@Override
	public void setCpuLimit(CPULimitation cpuLimit) {
		if (this.input != null) {
			this.input.setCpuLimit(cpuLimit);
		}
	}
	@Override
	public void clearCpuLimit() {
		if (this.input != null) {
			this.input.clearCpuLimit();
		}
	}

	public AuthenticationAccount getAuthAcc() {
		return authAcc;
	}

	public void setAuthAcc(AuthenticationAccount authAcc) {
		this.authAcc = authAcc;
		if (this.input != null) {
			this.input.setAuthAccount(authAcc);
		}
	}

	/**
	 * Transient fields are not serialized and must be rebuilt through setConfiguration or
	 * setInputSource. connected records the last media connect result, and isFirstConnect gates
	 * connectAuthMedia to one attempt per cycle.
	 */
	protected transient AbstractWinEventInputSource input;
	protected long size = -1;
	protected transient AuthenticationAccount authAcc = null;
	protected transient AuthenticationMedia authMedia = null;
	protected boolean useAccountId = true;
	protected boolean connected = false;
	protected boolean isFirstConnect = true;
	protected boolean useWMI = false;

	public boolean isUseWMI() {
		return useWMI;
	}
	
	public void setUseWMI(boolean useWMI) {
		this.useWMI = useWMI;
	}

	protected boolean isUnicode = false;
	
	public boolean isUnicode() {
		return isUnicode;
	}
	
	public void setUnicode(boolean isUnicode) {
		this.isUnicode = isUnicode;
		if (this.input != null) {
			this.input.setUnicode(isUnicode);
		}
	}

	public boolean isConnected() {
		if (this.input != null) {
			return this.input.isConnected();
		}
		return false;
	}
	
	public AbstractWinEventInputSource getInput() {
		return input;
	}
	
	@Override
	public void getLogInfoCache(LogManagerInfoCache logInfo, StringBuffer buffer) {
		if (this.input == null) {
			logInfo.setSupported(false);
			return;
		}
		LogWinDataSourceInfoCache winInfo = new LogWinDataSourceInfoCache();
		buffer.append("ds:").append(getInstanceKey()).append(";");
		AuthenticationAccount acc = getAuthAcc();
		if (acc != null) {
			winInfo.setAccountId(acc.getId());
		}
		winInfo.setUseWMI(this.isUseWMI());
		winInfo.setUnicode(this.isUnicode());
		winInfo.setMachine(this.getMachineName());
		winInfo.setLogName(this.getLogName());
		winInfo.setLogType(this.getLogType());
		winInfo.setDataFilterQuery(this.getDataFilterQuery());
		winInfo.setDataDateFilter(this.getDataDateFilter());
		logInfo.setDataSourceInfo(winInfo);
	}

	@Override
	public LinearDataSource cloneFromInfoCache(LogManagerInfoCache infoCache) {
		WinEventDataSource result = (WinEventDataSource) super.cloneFromInfoCache(infoCache);
		if (infoCache != null && infoCache.getDataSourceInfo() != null) {
			LogWinDataSourceInfoCache winInfo = (LogWinDataSourceInfoCache) infoCache.getDataSourceInfo();
			// The flags are restored before setInputSource because they decide which reader it
			// creates.
			result.setUseWMI(winInfo.isUseWMI());
			result.setUnicode(winInfo.isUnicode());
			result.dataFilterQuery = winInfo.getDataFilterQuery();
			result.setInputSource(winInfo.getMachine(), winInfo.getLogName(), winInfo.getLogType());
		} 
		return result;
	}
	
	@Override
	public boolean forceSingleDsResultMode() {
		return true;
	}
	
	/**
	 * Per-source message properties loaded by getDesc; only successful loads are stored, so a
	 * missing file is checked again on each call.
	 */
	protected HashMap propMap = new HashMap();
	protected boolean transformDataToString = true;
	
	/**
	 * Field positions: 0 type, 1 time in seconds, 2 source, 4 event id, 7 description. Field 4 is
	 * converted to a string before updateDesc, which casts fields 2 and 4 to String.
	 */
	public void transformData(Object[] data) {
		updateType(data, 0);
		updateDate(data, 1);
		updateToString(data, 4);
		updateDesc(data, 7);
	}
	

	public void updateDate(Object[] data, int index) {
		if (data[index] != null) {
			// Seconds to milliseconds, e.g. 60 becomes 60000.
			data[index] = Long.parseLong(data[index].toString()) * 1000;
		}
	}
	
	public void updateType(Object[] data, int index) {
		if (data[index] != null) {
			// The numeric type is replaced by its name, e.g. "2" becomes "Warning" under the
			// default configuration.
			int i = Integer.parseInt(data[index].toString());
			data[index] = getType(i);
		}
	}
	
	public void updateToString(Object[] data, int index) {
		if (data[index] != null) {
			data[index] = data[index].toString();
		}
	}
	
	public void updateDesc(Object[] data, int index) {
		if (data[index] != null) {
			String desc = (String) data[index];
			// A description that starts with the separator holds only insertion parameters, and
			// its text is looked up by source and event id. For example,
			// "[ZALMERIO_SEP]a[ZALMERIO_SEP]b" gives the parameters {"a","b"}.
			if (desc.startsWith(DESC_SEP_ATT)) {
				String[] params;
				// A description that is only the separator yields no parameters instead of
				// splitting an empty remainder.
				if (desc.length() <= DESC_SEP_ATT.length()) {
					params = new String[0];
				}
				else {
					params = desc.substring(DESC_SEP_ATT.length()).split(DESC_SEP_REGEXP);
				}
				desc = this.getDesc((String) data[2], (String) data[4], params);
			}
			// A negative limit disables truncation; with a limit of 5, "abcdefgh" becomes
			// "abcde...".
			if (maxLineLen >= 0 && desc.length() > maxLineLen) {
				desc = desc.substring(0, maxLineLen) + "...";
			}
			data[index] = desc;
		}
	}
	
	/**
	 * Looks for bin/dlls/<source>.properties under the root path, keyed by event id, and fills its
	 * {0}, {1}, … placeholders from params with MessageFormat. Missing text or a format error
	 * gives a fallback that lists the parameters from 1, e.g. "...for event id 7\nParameter 1 =
	 * a".
	 */
	protected String getDesc(String source, String eventId, String[] params) {
		// Without a source or an event id there is nothing to look up, so the description becomes
		// empty.
		if (source == null || source.length() == 0 || eventId == null || eventId.length() == 0) {
			return "";
		}
		Properties prop = (Properties) propMap.get(source);
		if (prop == null) {
			File f = new File(Configuration.ZALMERIO_ROOT_PATH + "bin/dlls/" + source + ".properties");
			if (f.exists()) {
				FileInputStream fis = null;
				try {
					prop = new Properties();
					fis = new FileInputStream(f);
					prop.load(fis);
					propMap.put(source, prop);
				}
				catch (Exception e) {
					log.error("Failed to load properties for file " + f, e);
				}
				finally {
					try {
						if (fis != null) {
							fis.close();
						}	
					}
					catch (Exception e) {}
				}
			}
		}

		String result = null;
		if (prop != null) {
			String msg = prop.getProperty(eventId);
			if (msg != null) {
				try {
					result = MessageFormat.format(msg, (Object[]) params);
				}
				catch (java.lang.Exception e) {
					log.error("Failed to format message for source " + source + " with event id " + eventId, e);
				}
			}
		}
		if (result == null) {
			result = "No message was found  for event id " + eventId;
			if (params != null && params.length > 0) {
				for (int i=0;i<params.length;i++) {
					result += "\nParameter " + (i + 1) + " = " + params[i];
				}
			}
		}
		return result;
	}
	
	public String getDefaultPattern() {
		// Eight fields joined by "*;*", with field 1, the millisecond time, printed as a plain
		// number without grouping.
		return "{0}*;*{1,number,#}*;*{2}*;*{3}*;*{4}*;*{5}*;*{6}*;*{7}";
	}
	
	/**
	 * Configured names win; types missing from configuration fall back to the switch, and a value
	 * such as 3 gives "Unknown".
	 */
	public static String getType(int type) {
		if (typesMap != null && typesMap.size() > 0) {
			String result = (String) typesMap.get(new Integer(type));
			if (result != null) {
				return result;
			}
		}
		switch (type) {
			case EVENTLOG_SUCCESS:
				return "Success";
			case EVENTLOG_ERROR_TYPE:
				return "Error";
			case EVENTLOG_WARNING_TYPE:
				return "Warning";
			case EVENTLOG_INFORMATION_TYPE:
				return "Information";					
			case EVENTLOG_AUDIT_SUCCESS:
				return "Success Audit";
			case EVENTLOG_AUDIT_FAILURE:
				return "Failure Audit";
			default:
				return "Unknown";
		}
	}

    public boolean isTransformDataToString() {
    	return transformDataToString;
    }

    public void setTransformDataToString(boolean transformDataToString) {
    	this.transformDataToString = transformDataToString;
    }
	
    /**
     * Maximum description length in characters, read per instance, with a default of 1048576;
     * updateDesc treats a negative value as no limit.
     */
    protected final int maxLineLen = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("winevent.line.maxChars", 1024 * 1024);
}
