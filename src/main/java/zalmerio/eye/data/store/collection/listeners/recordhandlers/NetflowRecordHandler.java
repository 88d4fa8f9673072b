/*
 * Builds a listener wrapper for NetFlow version 5 or version 9 records. The version comes from the
 * version column and the host from the source device column. Each call to transformRecord first
 * re-reads both patterns from the netflow XML file through initPatterns, so the pattern fields
 * hold whatever the last call read. The wrapper's data is the original line with the bracketed
 * application segment cut out by removeAppColumn, and its builder creator info receives the
 * matching version's pattern.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.builders.SimpleLogBuilderCreatorInfo;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.store.collection.listeners.ListenerLogRecordWrapper;
import zalmerio.eye.data.store.collection.listeners.ListenerRecordHandler;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.naming.LogNameExtractor;

public class NetflowRecordHandler extends ListenerRecordHandler
{
	public static final String NETFLOW_APP_NAME="xpologext_netflow_app";
	public static final String NETFLOW_VERSION_9="9";
	public static final String NETFLOW_VERSION_5="5";
	public static final String NETFLOW_PATTERNS_XML_PATH=Configuration.ZALMERIO_ROOT_PATH+"conf/listeners/netflow.xml";
	public static final String NETFLOW_LOG_NAME_SUFFIX_V9="v9";
	public static final String NETFLOW_LOG_NAME_SUFFIX_V5="v5";

	//indexul coloanei cu versiunea netflow. 
	private int versionColumnIndex=-1;
	//sursa
	private int sourceDeviceColumnIndex=-1;
	//pattern-ul pentru version 9
	private String verNinePattern;
	//pattern-ul pentru version 5
	private String verFivePattern;

	/**
	 * Returns null when versionColumnIndex is -1, when the version field is not a String, or when
	 * it equals neither "5" nor "9"; no pattern is applied in those cases.
	 */
	@Override
	public ListenerLogRecordWrapper transformRecord( LogRecord record,LogNameExtractor logNameExtractor) throws Exception
	{
		//cream rezultatul
		ListenerLogRecordWrapper result=null;
		//initializam patterns
		initPatterns();
		
		//daca exista valoare de versiune. 
		if (versionColumnIndex!=-1)
		{
			Object verObj=record.getFieldAt(versionColumnIndex);
			Object srcObj=record.getFieldAt(sourceDeviceColumnIndex);
			String srcStr=(String)srcObj;
			// Only stays empty while result stays null, because each branch that builds a wrapper
			// also assigns its version's pattern.
			String patternStr="";
			//daca versiunea este un string, alegem pattern-ul potrivit
			if (verObj instanceof String)
			{
				String verString=(String)verObj;
				if (verString.equals(NETFLOW_VERSION_5))
				{
					// Type is fixed to "netflow", the host is the source field, and the log name
					// is just the suffix "v5"; source ID and process ID are left empty.
					result=new ListenerLogRecordWrapper(removeAppColumn((String)record.getOriginalData()),"netflow",srcStr,"",NETFLOW_LOG_NAME_SUFFIX_V5,"");
					patternStr=verFivePattern;
				}
				else if (verString.equals(NETFLOW_VERSION_9))
				{
					result=new ListenerLogRecordWrapper(removeAppColumn((String)record.getOriginalData()),"netflow",srcStr,"",NETFLOW_LOG_NAME_SUFFIX_V9,"");
					patternStr=verNinePattern;
				}
			}
			
			//aplicam pattern-ul
			if (result!=null)
			{
				// A creator info is created only when the wrapper carries none; its pattern is
				// then overwritten either way.
				if (result.getBuilderCreatorInfo()==null)
					result.setBuilderCreatorInfo(new SimpleLogBuilderCreatorInfo());
				result.getBuilderCreatorInfo().setPattern(patternStr);
			}

		}
		
		return  result;
	}


	/**
	 * Parses the XML file on every call, with no caching; each pattern is the data of the element
	 * whose ID is "5" or "9".
	 */
	public void initPatterns()
	{
		//luam documentul
		Document doc=XMLUtil.parseXML(NETFLOW_PATTERNS_XML_PATH);
		//luam elementul pentru 5
		Element elemFive=doc.getElementById(NETFLOW_VERSION_5);
		//luam elementul pentru 9
		Element elemNine=doc.getElementById(NETFLOW_VERSION_9);
		//initializam
		this.verFivePattern=XMLUtil.getElementData(elemFive);
		this.verNinePattern=XMLUtil.getElementData(elemNine);
	}
	
	/**
	 * Cuts from the third "[ " up to, but not including, the third "] ". For example, "a [ x ] b [
	 * y ] c [ app ] d" becomes "a [ x ] b [ y ] c ] d". The line is returned unchanged when there
	 * are fewer than three "[ " or when the third "] " comes before the third "[ ".
	 */
	public String removeAppColumn(String originalData)
	{
		//cautam pozitiile intre care se afla coloana aplicatiei si o eliminam
		int end=nthIndexOf(originalData, "] ", 3);
		int start=nthIndexOf(originalData, "[ ", 3);
		if (start<0 || end<start)
			return originalData;
		return originalData.substring(0, start)+originalData.substring(end);
	}
	
	/**
	 * Gives the start of the nth occurrence (n counted from 1), searching from one past the
	 * previous hit. Returns -1 if there are fewer than n occurrences; for example,
	 * nthIndexOf("a]]b", "]", 2) is 2.
	 */
	private static int nthIndexOf(String text, String marker, int n)
	{
		int pos=-1;
		for (int i=0; i<n; i++)
		{
			pos=text.indexOf(marker, pos+1);
			if (pos<0)
				return -1;
		}
		return pos;
	}
	
	/**
	 * @return the versionColumnIndex
	 */
	public int getVersionColumnIndex()
	{
		return versionColumnIndex;
	}

	/**
	 * @param versionColumnIndex the versionColumnIndex to set
	 */
	public void setVersionColumnIndex(int versionColumnIndex)
	{
		this.versionColumnIndex = versionColumnIndex;
	}


	/**
	 * @return the sourceDeviceColumnIndex
	 */
	public int getSourceDeviceColumnIndex()
	{
		return sourceDeviceColumnIndex;
	}


	/**
	 * @param sourceDeviceColumnIndex the sourceDeviceColumnIndex to set
	 */
	public void setSourceDeviceColumnIndex(int sourceDeviceColumnIndex)
	{
		this.sourceDeviceColumnIndex = sourceDeviceColumnIndex;
	}
	

}
