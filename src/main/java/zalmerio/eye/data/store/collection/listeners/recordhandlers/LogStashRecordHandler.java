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
import zalmerio.eye.util.naming.LogNameExtractor;

/**
 * Turns a syslog record whose message column holds a logstash JSON event into a wrapper keyed by
 * host, procid and log name. Builder settings found per host and procid are kept in static maps
 * shared by every instance.
 */
public class LogStashRecordHandler extends ListenerRecordHandler
{
	//cheile din json-ul logstash
	protected final static String JSON_MESSAGE_KEY="message";
	protected final static String JSON_TYPE_KEY="type";
	protected final static String JSON_HOST_KEY="host";
	protected final static String JSON_PROCESS_ID_KEY="procid";
	protected final static String JSON_SOURE_ID_KEY="path";
	//parametrele pentru logparameters
	protected final static String JSON_ZALMERIO_PATH_KEY="zalmerioPath";
	protected final static String JSON_LOGNAME_KEY="logname";
	protected final static String JSON_TEMPLATE_KEY="template";
	protected final static String JSON_PATTERN_KEY="pattern";
	protected final static String JSON_TIMEZONE_KEY="timezone";
	protected final static String JSON_CHARSET_KEY="charset";
	protected final static String JSON_LOG_PARAMETERS_KEY="logparameters";
	public static final String LOGSTASH_APP_NAME="xpologext_logstash_json";
	protected static final Logger log = Logger.getLogger(LogStashRecordHandler.class);
	/* initializarea cache-ului */
	protected static Hashtable<String,JSONObject> initParametersMap=new Hashtable<String,JSONObject>();
	/**
	 * Keyed by "host_procid_logname"; held in memory only, so after a restart it refills from
	 * initParametersMap.
	 */
	protected static Hashtable<String,SimpleLogBuilderCreatorInfo> initCreatorInfoMap=new Hashtable<String,SimpleLogBuilderCreatorInfo>();
	/**
	 * Set once the disk load has run, even if it failed, so loadCache reads the file at most once
	 * per process.
	 */
	protected static boolean cacheLoaded=false;

	//starea cache-ului de patterns in fisier
	protected boolean useCache=false;

	protected int applicationNameColumnIndex = -1;
	protected JSONParser parser=null;
	
	public LogStashRecordHandler()
	{
		super();
		parser=new JSONParser();
		useCache=Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.logstash.useCache", true);
	}

	@Override
	public ListenerLogRecordWrapper transformRecord( LogRecord record,LogNameExtractor logNameExtractor) throws Exception
	{
		// This check is made outside the lock; loadCache checks again inside it, so concurrent
		// callers still load only once.
		if (!cacheLoaded && useCache) loadCache();
		ListenerLogRecordWrapper result=null;
		//daca exista coloana de mesaj
		if (messageColumnIndex!=-1 )
		{
			Object obj=record.getFieldAt(messageColumnIndex);
			//daca este un string in format json, il parsam
			if (obj instanceof String)
			{
				String message = (String)obj;
				// Non-JSON text makes the parser throw, and the exception leaves this method; a
				// JSON array or scalar just yields null.
				Object jsonObj=parser.parse(message);
				
				if (jsonObj instanceof JSONObject)
				{
					JSONObject json=(JSONObject)jsonObj;
					String jsonMsg=(String)json.get(JSON_MESSAGE_KEY);
					if (jsonMsg!=null)
					{
						//cautam pozitia aplicatiei logstash in datele originale
						String originalData=(String)record.getOriginalData();
						int index=originalData.indexOf(LOGSTASH_APP_NAME );
						if (index!=-1)
						{
							// The cut point is the first "]: " after the app name, which ends the
							// syslog header; a header without it gives no result.
							index=originalData.indexOf("]: ",index);
							//cutam primul caracter de separare intre headerul syslog si mesaj pentru 
							if (index!=-1)
							{
								// Keeps the syslog header and swaps the JSON body for the bare
								// message, e.g. "...xpologext_logstash_json[12]: " + "disk full".
								String msg=originalData.substring(0,index+3)+jsonMsg;
								String jsonType=(String)json.get(JSON_TYPE_KEY);
								String jsonHost=(String)json.get(JSON_HOST_KEY);
								String jsonSourceId=(String)json.get(JSON_SOURE_ID_KEY);
								String jsonProcId=(String)json.get(JSON_PROCESS_ID_KEY);
								// A missing procid becomes "-", so the cache keys hold "-" instead
								// of "null" for that part.
								if (jsonProcId==null)
									jsonProcId="-";
								String logName=(String)json.get(JSON_LOGNAME_KEY);
								// An empty or missing logname falls back to the event type.
								if (jsonType!=null  && (logName==null || logName.length()==0))
									logName=jsonType;
								//daca log name incepe cu # atunci sa nu il considere ca tinand cont de host.
								boolean ignoreHost=logName!=null && logName.startsWith("#");
								if (logName!=null && ignoreHost)
									logName=logName.substring(1);
								// Built before the host prefix is added and after any "#" is
								// stripped, so "#app" and "app" share a key. A null host or name
								// shows up as "null" in the key.
								String key=jsonHost+"_"+jsonProcId+"_"+logName;
								// A leading "#" keeps the log name free of the host prefix, e.g.
								// host "web1", logname "#app" gives "app" and not "web1 app".
								if (logName!=null && jsonHost!=null && jsonHost.length()>0 && !ignoreHost)
								{
									logName=jsonHost+" "+logName;
								}
								result=new ListenerLogRecordWrapper(msg,jsonType,jsonHost,jsonSourceId,logName,jsonProcId);
								//parametrii de initializare. 
								try
								{
									//verificam daca exista logparameters. daca exista, le aplicam la result
									updateParameters(result, (JSONObject) json.get(JSON_LOG_PARAMETERS_KEY));
									//daca exista type, aplicam type_logparameters
									if (jsonType!=null && jsonType.length()>0)
									{
										//invocam si parametri type_logparameters
										updateParameters(result, (JSONObject) json.get(jsonType+"_"+JSON_LOG_PARAMETERS_KEY));
									}
									
									// The event had no parameters of its own, so reuse what an
									// earlier event from the same host and procid set.
									if (result.getBuilderCreatorInfo()==null)
									{
										//cautam dupa creator info dupa cheie
										result.setBuilderCreatorInfo(initCreatorInfoMap.get(key));
										//daca nu am gasit, atunci cautam dupa procid
										if (result.getBuilderCreatorInfo()==null)
										{
											// This reuses the json variable, so from here it holds
											// the cached event, not the current one.
											json=initParametersMap.get(jsonHost+"_"+jsonProcId);
											//daca json != null inseamna ca acesta contine valori pentru logparameters
											if (json!=null)
											{
												//aplicam toti parametrii daca exista
												//verificam daca exista logparameters. daca exista, le aplicam la result
												updateParameters(result, (JSONObject) json.get(JSON_LOG_PARAMETERS_KEY));
												//daca exista type, aplicam type_logparameters
												if (jsonType!=null && jsonType.length()>0)
												{
													//invocam si parametri type_logparameters
													updateParameters(result, (JSONObject) json.get(jsonType+"_"+JSON_LOG_PARAMETERS_KEY));
												}
												
												//daca acest json continea definitie de creator info, il salvam in hashmap-ul
												if (result.getBuilderCreatorInfo()!=null)
													initCreatorInfoMap.put(key,result.getBuilderCreatorInfo());
											}
										}
									}//json-ul contine parametri, deci salvam noul builder pentru cache
									else
									{
										// The event carried parameters, so they replace any cached
										// entry and the file is rewritten for every such event.
										initCreatorInfoMap.put(key,result.getBuilderCreatorInfo());
										initParametersMap.put(jsonHost+"_"+jsonProcId,json);
										
										//actualizam cache-ul de pe hdd. am modificat initParametersMap
										if (useCache)
											saveCache();
									}
									
									//daca exista un pattern care nu incepe cu XPLG:, datele devin doar mesajul din json
									if (result.getBuilderCreatorInfo()!=null
											&& result.getBuilderCreatorInfo().getPattern()!=null
											&& result.getBuilderCreatorInfo().getPattern().length()>0 
											&& !result.getBuilderCreatorInfo().getPattern().startsWith("XPLG:"))
									{
										// A pattern without the "XPLG:" prefix is matched against
										// the bare JSON message, not the syslog-framed line.
										result.setData(jsonMsg);
									}
								}
								catch (Exception e) 
								{
									// Parameter failures are only logged; the wrapper is still
									// returned without them.
									log.error("Failed to update parameters for logstash json", e);
								}
								
								
							}
						}
					}
				}
				
			}
			
		}
		
		return  result;
	}
	
	
	/*
	 * aplica parametrii din parametersObj in builder creator info-ul lui result,
	 * creand un nou SimpleLogBuilderCreatorInfo daca acesta lipseste.
	 * */
	protected void updateParameters(ListenerLogRecordWrapper result,JSONObject parametersObj) throws Exception
	{
		if (parametersObj!=null)
		{
			//cautam daca exista zalmerioPath
			String zalmerioPath=(String)parametersObj.get(JSON_ZALMERIO_PATH_KEY);
			//daca exista valoare, o introducem in parametri. 
			if (zalmerioPath!=null)
			{
				if (result.getBuilderCreatorInfo()==null)
					result.setBuilderCreatorInfo(new SimpleLogBuilderCreatorInfo());
				result.getBuilderCreatorInfo().setZalmerioPath(zalmerioPath);
			}
			//cautam daca exista template
			String template=(String)parametersObj.get(JSON_TEMPLATE_KEY);
			//daca exista valoare, o introducem in parametri. 
			if (template!=null)
			{
				if (result.getBuilderCreatorInfo()==null)
					result.setBuilderCreatorInfo(new SimpleLogBuilderCreatorInfo());
				result.getBuilderCreatorInfo().setTemplateId(template);
			}
			//cautam daca exista pattern
			String pattern=(String)parametersObj.get(JSON_PATTERN_KEY);
			//daca exista valoare, o introducem in parametri. 
			if (pattern!=null)
			{
				if (result.getBuilderCreatorInfo()==null)
					result.setBuilderCreatorInfo(new SimpleLogBuilderCreatorInfo());
				result.getBuilderCreatorInfo().setPattern(pattern);
			}
			//cautam daca exista timezone
			String timezone=(String)parametersObj.get(JSON_TIMEZONE_KEY);
			//daca exista valoare, o introducem in parametri. 
			if (timezone!=null)
			{
				if (result.getBuilderCreatorInfo()==null)
					result.setBuilderCreatorInfo(new SimpleLogBuilderCreatorInfo());
				result.getBuilderCreatorInfo().setTimezoneId(timezone);
			}
			
			//cautam daca exista charset
			String charset=(String)parametersObj.get(JSON_CHARSET_KEY);
			//daca exista valoare, o introducem in parametri. 
			if (charset!=null)
			{
				if (result.getBuilderCreatorInfo()==null)
					result.setBuilderCreatorInfo(new SimpleLogBuilderCreatorInfo());
				result.getBuilderCreatorInfo().setCharset(charset);
			}
			
			
		}
	}
	
	protected static File getLogstashDirectory()
	{
		// The platform/listeners/logstash folder under the root path holds one cache file per
		// machine name.
		return new File(Configuration.ZALMERIO_ROOT_PATH+"platform/listeners/logstash");
	}
	
	/**
	 * salveaza pe hdd initParametersMap
	 * */
	protected synchronized void saveCache()
	{
		//0. sincronizam cu initParametersMap
		Hashtable tmp=null;
		// Hashtable.clone is a shallow copy made under the map lock, so the file is written from a
		// snapshot without blocking callers for the write. The JSON values stay shared.
		synchronized (initParametersMap)
		{
			try
			{
				tmp=(Hashtable)initParametersMap.clone();
			}
			catch (Exception e)
			{
				log.error("LogStashRecordHandler: failed to clone initParametersMap",e);
			}
		}
		if (tmp==null)
			return;
		
		//1. daca nu exista directoryul logstash, il cream
		File cacheDirectory=getLogstashDirectory();
		if (cacheDirectory==null)
			return;
		if  (!cacheDirectory.exists())
		{
			if (!cacheDirectory.mkdirs())
			{
				log.error("LogStashRecordHandler: Unable create directory for "+cacheDirectory);
				return;
			}
		}
		File logstashFile=new File(cacheDirectory, Configuration.getMachineName()+"_logstashCahche.ser");
		//2. aici incepe implementarea salvarii efective
		FileOutputStream fos=null;
		ObjectOutputStream oos=null;
		try
		{
			//deschidem flow-ul pentru fisier
			fos=new FileOutputStream(logstashFile);
			//impachetam stream-ul deschis mai devreme in gzip
			oos=new ObjectOutputStream(new GZIPOutputStream(fos));
			//scriem obiectul mai jos
			oos.writeObject(tmp);
		}
		catch (Exception e)
		{
			log.error("Failed to save LogStashRecordHandler to file "+logstashFile,e);
		}
		finally
		{
			//cream un mecanism de eliberare a fluxurilor folosite. 
			if (oos!=null)
			{
				//eliberam aici stream-ul 
				try
				{
					// Closing the object stream also closes the gzip stream and the file, and
					// writes the gzip trailer; fos is closed directly only if the wrapping failed.
					oos.close();
				}catch (IOException e)
				{
					log.error("Failed to close output stream for LogStashRecordHandler file "+logstashFile,e);
				}
			}
			else if (fos!=null)
			{
				try
				{
					fos.close();
				}catch (IOException e)
				{
					log.error("Failed to close output stream for LogStashRecordHandler file "+logstashFile,e);
				}
			}
		}
	}
	
	/**
	 * incarca de pe hdd initParametersMap. 
	 * se compara data actuala cu @timestamp din fiecare intrare. in cazul in care sunt within 48 de ore le incarcam in memoria map-ului. altfel le ignoram. 
	 * */
	
	public static synchronized void loadCache()
	{
		synchronized (initParametersMap)
		{
			// Checked again under the lock because transformRecord reads the flag unlocked.
			if (cacheLoaded) return;
		
			//1. verificam daca exista directoryul logstash
			File cacheDirectory=getLogstashDirectory();
			if (cacheDirectory==null)
				return;
			File logstashFile=new File(cacheDirectory, Configuration.getMachineName()+"_logstashCahche.ser");
			if (logstashFile!=null && logstashFile.exists())
			{
				Hashtable obj=null;
				//2. aici incepe implementarea incarcarii efective
				FileInputStream fis=null;
				ObjectInputStream ois=null;
				try
				{
					//deschidem flow-ul pentru fisier
					fis=new FileInputStream(logstashFile);
					//despachetam stream-ul gzip deschis mai devreme
					ois=new ObjectInputStream(new GZIPInputStream(fis));
					//citim obiectul mai jos
					obj=(Hashtable)ois.readObject();
					
					//iteram lista si punem in initParametersMap pentru obiectele cu @timestamp > now - 48h
					if (obj!=null)
					{
						//timpul actual
						long now=System.currentTimeMillis();
						// 2*24*3600*1000 = 172,800,000 ms, which is 48 hours and still fits in an
						// int.
						long limitTime=now-(2*24*3600*1000);
						//formatul de data timestamp
						SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						//iterator cache
						Iterator iterator=obj.entrySet().iterator();
						while (iterator.hasNext())
						{
							//elementul curent
							Map.Entry entry=(Map.Entry)iterator.next();
							//json-ul
							JSONObject jsonObj=(JSONObject)entry.getValue();
							// Entries with no @timestamp or one that will not parse are dropped on
							// load.
							String timestamp=(String)jsonObj.get("@timestamp");
							if (timestamp!=null)
							{
								try
								{
									Date d=dateFormat.parse(timestamp);
									if (d!=null)
									{
										long time=d.getTime();
										if (time>limitTime)
										{
											//intrarea este in limita de timp, o pastram
											initParametersMap.put((String)entry.getKey(),jsonObj);
										}
									}
								}catch (Exception e)
								{
									log.error("Failed to parse timestamp "+timestamp);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					log.error("Failed to load LogStashRecordHandler to file "+logstashFile,e);
				}
				finally
				{
					//cream un mecanism de eliberare a fluxurilor folosite. 
					cacheLoaded=true;
					if (ois!=null)
					{
						//eliberam ais aici stream-ul 
						try
						{
							ois.close();
						}catch (IOException e)
						{
						}
					}
					else if (fis!=null)
					{
						try
						{
							fis.close();
						}catch (IOException e)
						{
						}
					}
				}
			}
		}
	}

	
	/**
	 * @return the applicationNameColumnIndex
	 */
	public int getApplicationNameColumnIndex()
	{
		return applicationNameColumnIndex;
	}

	/**
	 * @param applicationNameColumnIndex the applicationNameColumnIndex to set
	 */
	public void setApplicationNameColumnIndex(int applicationNameColumnIndex)
	{
		this.applicationNameColumnIndex = applicationNameColumnIndex;
	}
	
	
}
