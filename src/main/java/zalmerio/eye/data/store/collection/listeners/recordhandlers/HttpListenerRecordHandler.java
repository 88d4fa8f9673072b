/*
 * Turns an incoming listener log record into a ListenerLogRecordWrapper that carries the message,
 * host name, log name, app tags and a parsing pattern. transformRecord first reads the log name
 * and host columns. It then sends the LogNameExtractor a sequence of queries, one per pattern
 * type, and each answer can replace values found earlier. A log type is resolved to a pattern and
 * source types either through three per-instance maps filled lazily from templates, or by running
 * automatic detection in getRecordPattern on the record's message. getRecrdMessage picks the
 * message text from the extractor, from a JSON column, or from the raw data with bracketed
 * sections trimmed.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.SimpleLogBuilderCreatorInfo;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.store.collection.listeners.ListenerLogRecordWrapper;
import zalmerio.eye.data.store.collection.listeners.ListenerRecordHandler;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;
import zalmerio.eye.knowledge.log.KnowledgeLogAdminProcessing;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.media.listeners.ListenersManagerHelper;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.template.log.LogTemplate;
import zalmerio.eye.util.naming.LogNameExtractor;
import zalmerio.eye.util.naming.LogNameWrapper;
import zalmerio.eye.util.naming.LogNamingQuery;

public class HttpListenerRecordHandler extends ListenerRecordHandler {
	public static final String HTTP_LISTENER_APP_NAME = "xpologext_http_listener_json";
	protected static final Logger log=Logger.getLogger(HttpListenerRecordHandler.class);
	
	protected JSONParser jsonParser=null;
	/**
	 * The three maps are keyed by log type and are filled together. A key may map to null when no
	 * template was found, so containsKey, not a null value, marks a type as already looked up.
	 */
	protected HashMap<String, String> typePatterns=null;
	protected HashMap<String, String> sourcesTypes=null;
	protected HashMap<String, String> sourceTypesIds=null;
	/**
	 * Fetched from SiteManagment on first need and kept for later records.
	 */
	protected TemplateManager templatesMgr=null;
	
	public HttpListenerRecordHandler() {
		super();
		// A single parser instance is reused for every JSON message column this handler parses.
		jsonParser=new JSONParser();
	}
	
	/**
	 * Every extractor query runs only when logNameExtractor is non-null. Without one, only the
	 * name and host columns are used and the default HTTP JSON pattern applies.
	 */
	@Override
	public ListenerLogRecordWrapper transformRecord(LogRecord record, LogNameExtractor logNameExtractor)
			throws Exception {
		ListenerLogRecordWrapper result = null;
		String logName=null;
		String logPath=null;
		String hostName = null;
		String appTags = null;
		// An index of -1 means no such column. A non-String field, an empty name or "-" all leave
		// logName null.
		if (logNameColumnIndex != -1) {
			Object obj = record.getFieldAt(logNameColumnIndex);
			if (obj instanceof String) {
				logName = (String) obj;
				if (logName.length() == 0 || logName.equals("-")) {
					logName = null;
				}
			}
		}
		if (hostNameColumnIndex != -1) {
			Object obj = record.getFieldAt(hostNameColumnIndex);
			if (obj instanceof String) {
				hostName = (String) obj;
				if (hostName.equals("-")) {
					hostName = "";
				}
			}
		}
		// A missing host becomes "", so the wrapper never receives a null host from this method.
		if(hostName==null) {
			hostName="";
		}
		// appTags is always null at this point, so it becomes "" and the logAppTags query further
		// down always runs when an extractor exists.
		if(appTags==null) {
			appTags="";
		}
		// The generalSplit answer replaces logName even when it is null. A name such as "a->b->c"
		// splits at the last "->" into logPath "a->b" and logName "c".
		if(logNameExtractor!=null) {
			LogNamingQuery logNamingQuery=new LogNamingQuery(record);
			logNamingQuery.setLogNamePatternType("generalSplit");
			LogNameWrapper logNameWrapper=logNameExtractor.getLogName(logNamingQuery);
			if(logNameWrapper!=null) {
				logName=logNameWrapper.getLogName();
				if(logNameWrapper.getHostName()!=null && logNameWrapper.getHostName().length()>0) {
					hostName=logNameWrapper.getHostName();
				}
				if(logName!=null && logName.length()>0) {
					int index=logName.lastIndexOf("->");
					if(index!=-1) {
						logPath=logName.substring(0,index);
						logName=logName.substring(index+2);
					}
				}
			}
		}
		// The logName query is a fallback used only when generalSplit produced no name.
		if((logName==null || logName.length()==0) && logNameExtractor!=null) {
			LogNamingQuery logNamingQuery=new LogNamingQuery(record);
			logNamingQuery.setLogNamePatternType("logName");
			LogNameWrapper logNameWrapper=logNameExtractor.getLogName(logNamingQuery);
			if(logNameWrapper!=null) {
				logName=logNameWrapper.getLogName();
				if(logNameWrapper.getHostName()!=null && logNameWrapper.getHostName().length()>0) {
				}
				if(logName!=null && logName.length()>0) {
					int index=logName.lastIndexOf("->");
					if(index!=-1) {
						logPath=logName.substring(0,index);
						logName=logName.substring(index+2);
					}
				}
			}
		}
		// The logPath query runs only when no path was split out of the name.
		if((logPath==null || logPath.length()==0) && logNameExtractor!=null) {
			LogNamingQuery logNamingQuery=new LogNamingQuery(record);
			logNamingQuery.setLogNamePatternType("logPath");
			LogNameWrapper logTypeWrapper=logNameExtractor.getLogName(logNamingQuery);
			if(logTypeWrapper!=null) {
				logPath=logTypeWrapper.getLogName();
			}
		}
		String logType=null;
		boolean hasLogType=false;
		String typePattern = null;
		String sourceType = null;
		String sourceTypeIds = null;
		if(logNameExtractor!=null) {
			LogNamingQuery logNamingQuery=new LogNamingQuery(record);
			logNamingQuery.setLogNamePatternType("logType");
			LogNameWrapper logTypeWrapper=logNameExtractor.getLogName(logNamingQuery);
			if(logTypeWrapper!=null) {
				logType=logTypeWrapper.getLogName();
				if(logType!=null && logType.length()>0) {
					hasLogType=true;
					// This is a cache hit, and the values read may be null.
					if(typePatterns!=null && typePatterns.containsKey(logType)) {
						typePattern=typePatterns.get(logType);
						sourceType=sourcesTypes.get(logType);
						sourceTypeIds=sourceTypesIds.get(logType);
					}else {
						if(templatesMgr==null){
							templatesMgr=SiteManagment.getInstance().getTemplateManager();
						}
						if(templatesMgr!=null) {
							// The template is looked up by unique identifier first, then by name.
							LogTemplate logTemplate=
									(LogTemplate)templatesMgr.getTemplateByUniqueIdentifier(logType);
							if(logTemplate==null) {
								logTemplate=
										(LogTemplate)templatesMgr.getTemplateByName(logType);
							}
							if(logTemplate!=null) {
								LogBrowsingManager lbm=logTemplate.createLogFromTemplate();
								if(lbm!=null) {
									typePattern=LogAdminHelper.getZalmerioPattern(lbm);
									sourceType=lbm.getSourceTypes();
									sourceTypeIds=lbm.getSourceTypesIds();
								}
							}
						}
						// Results are stored even when no template matched, so the template lookup
						// for that type is not repeated on later records.
						if(typePatterns==null) {
							typePatterns=new HashMap<String, String>();
						}
						typePatterns.put(logType, typePattern);
						if(sourcesTypes==null) {
							sourcesTypes=new HashMap<String, String>();
						}
						sourcesTypes.put(logType, sourceType);
						if(sourceTypesIds==null) {
							sourceTypesIds=new HashMap<String, String>();
						}
						sourceTypesIds.put(logType, sourceTypeIds);
					}
				}
			}
		}
		if((appTags==null || appTags.length()==0) && logNameExtractor!=null) {
			LogNamingQuery logNamingQuery=new LogNamingQuery(record);
			logNamingQuery.setLogNamePatternType("logAppTags");
			LogNameWrapper logTypeWrapper=logNameExtractor.getLogName(logNamingQuery);
			if(logTypeWrapper!=null) {
				appTags=logTypeWrapper.getLogName();
			}
		}
		// A non-empty hostName answer takes precedence over both the column value and the
		// generalSplit host.
		if(logNameExtractor!=null) {
			LogNamingQuery logNamingQuery=new LogNamingQuery(record);
			logNamingQuery.setLogNamePatternType("hostName");
			LogNameWrapper logTypeWrapper=logNameExtractor.getLogName(logNamingQuery);
			if(logTypeWrapper!=null) {
				String name=logTypeWrapper.getLogName();
				if(name!=null && name.length()>0) {
					hostName=name;
				}
			}
		}
		// The message is read after the log type because hasLogType decides whether the extractor
		// and the JSON column are consulted.
		String msg=getRecrdMessage(record, logNameExtractor, hasLogType);
		// For a type with no template pattern, the first record's message is used to detect a
		// pattern, and that pattern is cached so later records of the same type reuse it.
		if(hasLogType && typePattern==null) {
			typePattern=getRecordPattern(msg);
			if(typePatterns==null) {
				typePatterns=new HashMap<String, String>();
			}
			typePatterns.put(logType, typePattern);
		}
		// Records without a log type fall back to the default HTTP JSON pattern.
		String pattern=typePattern!=null ? typePattern : 
			(hasLogType ? getRecordPattern(msg) : 
				ListenersManagerHelper.getDefaultHttpJsonLogPattern());
		result = new ListenerLogRecordWrapper(msg,
				"", hostName, "", logName, "", appTags);
		// Builder info is created only if the wrapper has none. Pattern, source types and path are
		// set together on it.
		if(pattern!=null) {
			if(result.getBuilderCreatorInfo()==null) {
				result.setBuilderCreatorInfo(new SimpleLogBuilderCreatorInfo());
			}
			result.getBuilderCreatorInfo().setPattern(pattern);
			result.getBuilderCreatorInfo().setSourceTypes(sourceType);
			result.getBuilderCreatorInfo().setSourceTypesIds(sourceTypeIds);
			result.getBuilderCreatorInfo().setZalmerioPath(logPath);
		}
		return result;
	}
	
	
	/**
	 * Sends a single-event request with automatic detection on and template detection off. It
	 * returns the first non-null pattern found across all response data and results, and
	 * "{string}" when none is found.
	 */
	@Override
	protected String getRecordPattern(String msg) {
		String[] events=new String[] {msg};
		LogAdminRequest dataPattAdminReq=new LogAdminRequest();
		dataPattAdminReq.setKnowledgeTypes(new String[]{"logAdmin"});
		dataPattAdminReq.setDoAutomaticDetection(true);
		dataPattAdminReq.setDoTemplatesDetection(false);
		dataPattAdminReq.setEvents(events);
		KnowledgeLogAdminProcessing process=new KnowledgeLogAdminProcessing();
		KnowledgeResponse res=process.processRequest(dataPattAdminReq, new JobStatus());
		KnowledgeResponseData[] data=res.getAllResultsData();
		if(data!=null && data.length>0) {
			for(int i=0; i<data.length; i++) {
				List list=data[i].getAllResponseResults();
				if(list!=null && list.size()>0) {
					for(int j=0; j<list.size(); j++) {
						LogAdminResult logAdminResult=(LogAdminResult)list.get(j);
						if(logAdminResult!=null && logAdminResult.getZalmerioPattern()!=null) {
							return logAdminResult.getZalmerioPattern();
						}
					}
				}
			}
		}
		return "{string}";
	}	

	/**
	 * When hasLogTypePattern is true, logNameExtractor is non-null, because transformRecord sets
	 * that flag only inside its extractor branch. The message query is tried first, then the
	 * "message" key of the JSON in the message column. A parse failure is logged and falls through
	 * to the raw data.
	 */
	protected String getRecrdMessage(LogRecord record, LogNameExtractor logNameExtractor, boolean hasLogTypePattern) {
		String originalData=(String)record.getOriginalData();
		if(hasLogTypePattern) {
			LogNamingQuery logNamingQuery=new LogNamingQuery(record);
			logNamingQuery.setLogNamePatternType("message");
			LogNameWrapper logTypeWrapper=logNameExtractor.getLogName(logNamingQuery);
			if(logTypeWrapper!=null) {
				String msg=logTypeWrapper.getLogName();
				if(msg!=null && msg.length()>0) {
					return msg;
				}
			}			
			// The bounds check keeps getFieldAt within the record's size. The field is cast to
			// String before parsing.
			if(messageColumnIndex!=-1 && messageColumnIndex<record.getSize()) {
				String message=(String)record.getFieldAt(messageColumnIndex);
				JSONObject jsonObj=null;
				try {
					jsonObj=(JSONObject)jsonParser.parse(message);
					if(jsonObj!=null) {
						String msg=(String) jsonObj.get("message");
						if(msg!=null) {
							return msg;
						}
					}
				}catch(Exception e) {
					log.error("Failed to parse JSON message "+message, e);
				}
			}
		}
		// drop the second and third "] "-terminated sections, keeping the first
		int index=originalData.indexOf("]");
		if(index!=-1) {
			int index0=originalData.indexOf("] ", index+1);
			if(index0!=-1) {
				index0=originalData.indexOf("] ", index0+1);
				if(index0!=-1) {
					return originalData.substring(0, index+2)+originalData.substring(index0+2);
				}
			}
		}
		return originalData;
	}
}
