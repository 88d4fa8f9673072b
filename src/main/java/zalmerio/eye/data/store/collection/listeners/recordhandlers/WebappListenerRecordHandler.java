/*
 * Turns listener records whose message column holds JSON into ListenerLogRecordWrapper objects,
 * and keeps a static cache of per-key JSON parameters. transformRecord first loads that cache once
 * if caching is enabled. It then takes the event name from the nested "message" object and looks
 * that name up in HttpListenersManager for a default log name and pattern. Finally it builds the
 * wrapper from the raw line with its second bracketed part removed. The cache is written to and
 * read from a gzip-compressed serialized Hashtable file named after the machine, and loading drops
 * entries older than two days.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.builders.SimpleLogBuilderCreatorInfo;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.store.collection.listeners.ListenerLogRecordWrapper;
import zalmerio.eye.data.store.collection.listeners.ListenerRecordHandler;
import zalmerio.eye.media.httplistener.HttpListenersManager;
import zalmerio.eye.media.httplistener.LogloudEvent;
import zalmerio.eye.util.naming.LogNameExtractor;

public class WebappListenerRecordHandler extends ListenerRecordHandler {
	protected static final String JSON_MESSAGE_KEY = "message";
	protected static final String JSON_TIMESTAMP_KEY = "timestamp";
	protected static final String JSON_EVENT_NAME_KEY = "evtName";
	protected static final String JSON_HOST_KEY = "host";
	protected static final String JSON_PROCESS_ID_KEY = "procid";
	protected static final String JSON_SOURE_ID_KEY = "path";
	protected static final String JSON_ZALMERIO_PATH_KEY = "zalmerioPath";
	protected static final String JSON_LOGNAME_KEY = "logname";

	protected static final String JSON_TEMPLATE_KEY = "template";
	protected static final String JSON_PATTERN_KEY = "pattern";
	protected static final String JSON_TIMEZONE_KEY = "timezone";
	protected static final String JSON_CHARSET_KEY = "charset";
	protected static final String JSON_LOG_PARAMETERS_KEY = "logparameters";

	public static final String WEBAPP_LISTENER_APP_NAME = "xpologext_webapp_listener_json";

	protected static final Logger log = Logger.getLogger(WebappListenerRecordHandler.class);

	protected JSONParser parser = null;
	protected static Hashtable<String,JSONObject> initParametersMap = new Hashtable<String, JSONObject>();
	protected static Hashtable<String,SimpleLogBuilderCreatorInfo> initCreatorInfoMap = new Hashtable<String, SimpleLogBuilderCreatorInfo>();
	/**
	 * Set to true in loadCache's finally block, so a failed or missing-file load is not retried on
	 * later records.
	 */
	protected static boolean cacheLoaded = false;
	protected boolean useCache;

	public WebappListenerRecordHandler() {
		// Caching defaults to on when the property is absent.
		useCache = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.httplisteners.useCache", true);
		parser = new JSONParser(); 
	}


	/**
	 * Returns null unless the message column exists, holds a String that parses to a JSON object
	 * with a non-null "message" entry, and the raw line has two bracketed parts; invalid JSON
	 * makes parser.parse throw out of this method.
	 */
	public ListenerLogRecordWrapper transformRecord(LogRecord record, LogNameExtractor logNameExtractor) throws Exception {
		if (!cacheLoaded && useCache) {
			loadCache();
		}
		ListenerLogRecordWrapper result = null;
		if (messageColumnIndex != -1) {
			Object obj = record.getFieldAt(messageColumnIndex);
			if (obj instanceof String) {
				String message = (String)obj;
				Object jsonObj = parser.parse(message);
				if (jsonObj instanceof JSONObject) {
					JSONObject json = (JSONObject)jsonObj;

					Object jsonMsgObj = json.get("message");
					if (jsonMsgObj != null) {
						// Defaults to "log" when "message" is not a JSON object or has no evtName.
						String jsonEventName = "log";
						if (jsonMsgObj instanceof JSONObject) {
							JSONObject jsonMsg = (JSONObject)jsonMsgObj;
							jsonEventName = (String)jsonMsg.get(JSON_EVENT_NAME_KEY);
							if (jsonEventName == null) {
								jsonEventName = "log";
							}
						}
						String originalData = (String)record.getOriginalData();
						int index = originalData.indexOf("]");
						if (index != -1) {
							// The search starts after the first ']' and needs "] ". For "[a] [b]
							// hello", index is 2 and index0 is 6, so msg becomes "[a] " + "hello"
							// = "[a] hello".
							int index0 = originalData.indexOf("] ",index + 1); 
							if (index0 != -1) {
								// keep the first bracketed part, drop the second one
								String msg = originalData.substring(0, index + 2) + originalData.substring(index0 + 2);

								LogloudEvent logloudEvent = null;
								String logloudEventLogName = null;
								String pattern = null;
								if (jsonEventName != null) {
									// The registered event, if any, supplies a fallback log name
									// and a pattern for the builder.
									logloudEvent = HttpListenersManager.getInstance().getLogloudEvent(jsonEventName);
									if (logloudEvent != null) {
										logloudEventLogName = logloudEvent.getLogName();
										pattern = logloudEvent.getLogPattern();
									}
								}
								String jsonHost = (String)json.get(JSON_HOST_KEY);
								String jsonSourceId = (String)json.get(JSON_SOURE_ID_KEY);
								String jsonProcId = (String)json.get(JSON_PROCESS_ID_KEY);
								// A missing procid becomes "-" rather than null.
								if (jsonProcId == null) {
									jsonProcId = "-";
								}
								String logName = (String)json.get(JSON_LOGNAME_KEY);
								// A non-empty logname from the JSON wins over the event's log
								// name.
								if (logloudEventLogName != null && (logName == null || logName.length() == 0)) {
									logName = logloudEventLogName;
								}

								result = new ListenerLogRecordWrapper(
										msg,
										jsonEventName,
										jsonHost, 
										jsonSourceId,
										logName,
										jsonProcId);
								if (pattern != null) {
									// The builder creator info is created lazily, only when there
									// is a pattern to store.
									if (result.getBuilderCreatorInfo() == null) {
										result.setBuilderCreatorInfo(new SimpleLogBuilderCreatorInfo());
									}
									result.getBuilderCreatorInfo().setPattern(pattern);
								}
							}
						}
					}
				}
			}
		}
		return result;
	}


	/**
	 * Copies zalmerioPath, template, pattern, timezone and charset from parametersObj onto the
	 * wrapper's builder creator info. Each present key creates that info if needed, and absent
	 * keys leave earlier values alone. A null parametersObj does nothing.
	 */
	protected void updateParameters(ListenerLogRecordWrapper result, JSONObject parametersObj) throws Exception {
		if (parametersObj != null) {
			String zalmerioPath = (String)parametersObj.get(JSON_ZALMERIO_PATH_KEY);
			if (zalmerioPath != null) {
				if (result.getBuilderCreatorInfo() == null) {
					result.setBuilderCreatorInfo(new SimpleLogBuilderCreatorInfo());
				}
				result.getBuilderCreatorInfo().setZalmerioPath(zalmerioPath);
			}

			String template = (String)parametersObj.get(JSON_TEMPLATE_KEY);
			if (template != null) {
				if (result.getBuilderCreatorInfo() == null) {
					result.setBuilderCreatorInfo(new SimpleLogBuilderCreatorInfo());
				}
				result.getBuilderCreatorInfo().setTemplateId(template);
			}

			String pattern = (String)parametersObj.get(JSON_PATTERN_KEY);
			if (pattern != null) {
				if (result.getBuilderCreatorInfo() == null) {
					result.setBuilderCreatorInfo(new SimpleLogBuilderCreatorInfo());
				}
				result.getBuilderCreatorInfo().setPattern(pattern);
			}

			String timezone = (String)parametersObj.get(JSON_TIMEZONE_KEY);
			if (timezone != null) {
				if (result.getBuilderCreatorInfo() == null) {
					result.setBuilderCreatorInfo(new SimpleLogBuilderCreatorInfo());
				}
				result.getBuilderCreatorInfo().setTimezoneId(timezone);
			}

			String charset = (String)parametersObj.get(JSON_CHARSET_KEY);
			if (charset != null) {
				if (result.getBuilderCreatorInfo() == null) {
					result.setBuilderCreatorInfo(new SimpleLogBuilderCreatorInfo());
				}
				result.getBuilderCreatorInfo().setCharset(charset);
			}

		}

	}

	protected static File getWebappListenersDirectory() {
		return new File(Configuration.ZALMERIO_ROOT_PATH + "platform/listeners/httplistener");
	}

	@SuppressWarnings("unchecked")
	protected synchronized void saveCache() {
		Hashtable tmp = null;
		synchronized (initParametersMap) {
			try {
				tmp = (Hashtable)initParametersMap.clone();
			} catch (Exception e) {
				log.error("HttpListenerRecordHandler: failed to clone initParametersMap", e);
			}
		}
		if (tmp == null) {
			return;
		}

		File cacheDirectory = getWebappListenersDirectory();
		if (cacheDirectory == null) {
			return;
		}
		if (!cacheDirectory.exists()) {
			if (!cacheDirectory.mkdirs()) {
				log.error("HttpListenerRecordHandler: Unable create directory for " + cacheDirectory); 
				return;
			}
		}
		File httpListenerFile = new File(cacheDirectory, Configuration.getMachineName() + "_httpListenerCache.ser");
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(httpListenerFile);
			oos = new ObjectOutputStream(new GZIPOutputStream(fos));
			oos.writeObject(tmp);
		} catch (Exception e) {
			log.error("Failed to save HttpListenerRecordHandler to file " + httpListenerFile, e); 
		} finally {
			// Closing oos closes the gzip stream and fos beneath it, so fos is closed directly
			// only when oos was never built.
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					log.error("Failed to close output stream for HttpListenerRecordHandler file " + httpListenerFile, e);
				}
			} else if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to close output stream for HttpListenerRecordHandler file " + httpListenerFile, e);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static synchronized void loadCache() {
		synchronized (initParametersMap) {
			if (cacheLoaded) {
				return;
			}
			File cacheDirectory = getWebappListenersDirectory();
			if (cacheDirectory == null) {
				return;
			}
			File httpListenerFile = new File(cacheDirectory, Configuration.getMachineName() + "_httpListenerCache.ser");
			if (httpListenerFile == null || !httpListenerFile.exists()) {
				return;
			}
			Hashtable obj = null;
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = new FileInputStream(httpListenerFile);
				ois = new ObjectInputStream(new GZIPInputStream(fis));
				obj = (Hashtable)ois.readObject();
				if (obj != null) {
					long now = System.currentTimeMillis();
					// only entries from the last two days are kept
					long limitTime = now - (1000l * 60 * 60 * 24 * 2);
					// The pattern has no zone, so timestamps are read in the JVM's default time
					// zone. Entries with no "@timestamp", or one that fails to parse, are skipped.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					Iterator iterator = obj.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry)iterator.next();
						JSONObject jsonObj = (JSONObject)entry.getValue();
						String timestamp = (String)jsonObj.get("@timestamp");
						if (timestamp != null) {
							try {
								Date d = dateFormat.parse(timestamp);
								if (d != null) {
									long time = d.getTime();
									if (time > limitTime) {
										// Kept entries are merged into the existing map, so
										// entries already in it are not removed.
										initParametersMap.put((String)entry.getKey(), jsonObj);
									}
								}
							} catch (Exception e) {
								log.error("Failed to parse timestamp " + timestamp);
							}
						}
					}
				}
			} catch (Exception e) {
				log.error("Failed to load HttpListenerRecordHandler to file " + httpListenerFile, e); 
			} finally {
				cacheLoaded = true;
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
					}
				} else if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
