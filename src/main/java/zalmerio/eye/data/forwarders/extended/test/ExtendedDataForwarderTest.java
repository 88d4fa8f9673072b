/*
 * Hand-run driver for the extended forwarder code, started from main with no test framework. The
 * constructor prints the configuration version and sets up Log4J. main then saves a sample
 * forwarder through the ExtendedDataForwarderManager singleton, removes it by the same id and
 * exits. Helper methods assemble that sample from a schedule, inputs, socket-type outputs and a
 * data flow read from a JSON file. The remaining methods round-trip a forwarder through an XML
 * file or queue forwarding jobs, and main does not call them.
 */
package zalmerio.eye.data.forwarders.extended.test;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.data.forwarders.DataForwarderWrapper;
import zalmerio.eye.data.forwarders.DataForwardersHelper;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.ExtendedForwarderState;
import zalmerio.eye.data.forwarders.extended.SchedulerWrapper;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderFnLWrapper;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInput;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInputFnL;
import zalmerio.eye.data.forwarders.extended.inputs.ExtendedDataForwarderInputSourceQuery;
import zalmerio.eye.data.forwarders.extended.jobs.ExtendedDataForwarderJob;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutput;
import zalmerio.eye.data.forwarders.extended.outputs.ExtendedDataForwarderOutputDataForwarderWrapper;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.XMLUtil;

public class ExtendedDataForwarderTest
{
	/**
	 * Both the load and save methods use this path, so saving overwrites the file that loading
	 * reads; being relative, it resolves against the working directory.
	 */
	public static final String xmlPath="./extended_forwarders/sample.xml";
	
	public static final String xmlFnLPathInput="./extended_forwarders/ExtendedDataForwarderMapping.xml";
	public static final String xmlFnLPathOutput="./extended_forwarders/ExtendedDataForwarderMappingOut.xml";
	
	/**
	 * basicTest3 attaches its forwarder to this log id and then queues a forwarding job for the
	 * same id.
	 */
	private final String logId="system_audit_duped_1643534908285";
	/**
	 * JSON file whose dataflow entry createDataFlow turns into a DataFlow.
	 */
	private String pathToDataFlowConf = "C:\\git\\Git_Intellij\\ZalmeRioCenter\\src\\test\\xpolog\\test\\testconfs\\socketTCPConf.json";
	
	/**
	 * Order matters: basicTest5 saves the forwarder with id Id2 and basicTest6 removes that id, so
	 * swapping them would try the removal before the save. System.exit ends the JVM even while
	 * other non-daemon threads are still running.
	 */
	public static void main(String[] args)
	{
		ExtendedDataForwarderTest extendedDataForwarderTest= new ExtendedDataForwarderTest();
		extendedDataForwarderTest.basicTest5();
		extendedDataForwarderTest.basicTest6();
		ExtendedDataForwarderManager.getInstance();
		System.exit(0);
	}
	
	/**
	 * Parses the XML file and rebuilds a forwarder from the first ExtendedDataForwarder element.
	 * The result is built but not kept, and any failure, including a missing file, is printed and
	 * swallowed.
	 */
	private void loadExtendedDataForwarderFromXmlOnFs()
	{
		try
		{
			File file=new File(xmlPath);
			FileInputStream fi=new FileInputStream(file);
			Document doc=XMLUtil.parseXML(fi, file.getAbsolutePath());
			
			ExtendedDataForwarder extendedDataForwarder=null;
			if(doc != null)
			{
				Element e=(Element)doc.getElementsByTagName("ExtendedDataForwarder").item(0);
				extendedDataForwarder=new ExtendedDataForwarder();
				extendedDataForwarder.setConfiguration(e);
			}						
			System.out.println(file.getAbsolutePath());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Inverse of the load method: serializes a freshly built sample forwarder as the document root
	 * and writes it to the same path.
	 */
	private void saveExtendedDataForwarderXmlOnFs()
	{
		try
		{
			Document doc=XMLUtil.buildXml();
			
			ExtendedDataForwarder extendedDataForwarder=createExtendedDataForwarder();
			Element extendedDataForwarderElem=extendedDataForwarder.getConfiguration(doc);
			
			doc.appendChild(extendedDataForwarderElem);
			
			File file=new File(xmlPath);
			XMLUtil.saveXml(doc,file);
			
			System.out.println(file.getAbsolutePath());						
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	private void basicTest6()
	{
		try
		{
			ExtendedDataForwarderManager.getInstance().removeExtendedDataForwarder("Id2");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void basicTest5()
	{
		try
		{
			// Builds the full sample with id Id2 and hands it to the manager. Exceptions are
			// printed, not rethrown, so main still goes on to basicTest6.
			ExtendedDataForwarder extendedDataForwarder=createExtendedDataForwarder();
			ExtendedDataForwarderManager.getInstance().saveExtendedDataForwarder(extendedDataForwarder);			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Queues a forwarding job for one log id, passing null and zero for the other arguments, then
	 * waits 4444 ms (about 4.4 s) before the next run.
	 */
	private void basicTest4()
	{		
		DataForwardersHelper.addDataForwardingJobNew(null, "samplelog_1643883642543", null, 0, 0);
		
		try
		{
			Thread.sleep(4444);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		// repeats the forwarding job indefinitely
		basicTest4();
	}

	/**
	 * Attaches the minimal forwarder to logId first, then queues a forwarding job for that same
	 * log id.
	 */
	private void basicTest3()
	{		
		//add	
		ExtendedDataForwarder extendedDataForwarder=getExtendedDataForwarder();
		ExtendedDataForwarderManager.getInstance().addExtendedForwarderToLogId(extendedDataForwarder, logId);
		
		DataForwardersHelper.addDataForwardingJobNew(null, logId, null, 0, 0);
	}
	
	private void basicTest2()
	{		
	}
	
	private void basicTest1()
	{
	}

	/**
	 * Assembles the sample that basicTest5 saves: an enabled forwarder with id Id2, a scheduler
	 * wrapper, three inputs, two socket outputs and a data flow. The id is set before
	 * createSchedulerOperation reads it through getId, so the scheduled job refers back to this
	 * forwarder.
	 */
	private ExtendedDataForwarder createExtendedDataForwarder()
	{
		ExtendedDataForwarder extendedDataForwarder=new ExtendedDataForwarder();
		extendedDataForwarder.setId("Id2");
		extendedDataForwarder.setName("Name2");
		extendedDataForwarder.setDescription("desc2");
		extendedDataForwarder.setState(ExtendedForwarderState.ENABLED);
		
		//Set scheduler wrapper
		SchedulerWrapper schedulerWrapper = new SchedulerWrapper();
		schedulerWrapper.setSchedOp(createSchedulerOperation(extendedDataForwarder.getId()));
		schedulerWrapper.setUseASAP(true);
		extendedDataForwarder.setSchedulerWrapper(schedulerWrapper);
		
		//Set inputs
		List<ExtendedDataForwarderFnLWrapper> extendedDataForwarderFnLWrappers = new ArrayList<>();
		extendedDataForwarderFnLWrappers.addAll(
				Arrays.asList(
					new ExtendedDataForwarderFnLWrapper("1643883323346", "Module")
			)
		);
		ExtendedDataForwarderInputFnL fnl1=new ExtendedDataForwarderInputFnL("idInput1FnL",extendedDataForwarderFnLWrappers);
		ExtendedDataForwarderInputSourceQuery sourceQuery1 = new ExtendedDataForwarderInputSourceQuery("idInput1","folder.samplefolder");
		ExtendedDataForwarderInputSourceQuery sourceQuery2 = new ExtendedDataForwarderInputSourceQuery("idInput2","log.samplelog3");

		// The explicit type argument lets two source-query inputs and one FnL input form a single
		// List<ExtendedDataForwarderInput>, in that order.
		extendedDataForwarder.setInputs(Arrays.<ExtendedDataForwarderInput>asList(sourceQuery1,sourceQuery2,fnl1));
		
		//Set outputs
		ExtendedDataForwarderOutput output1=createOutput("133soc_16430130027201");
		ExtendedDataForwarderOutput output2=createOutput("133soc_16430130027202");
		extendedDataForwarder.setOutputs(Arrays.asList(output1,output2));

		//Set dataflow
		extendedDataForwarder.setDataFlow(createDataFlow());
		return extendedDataForwarder;
	}

	/**
	 * Reads the JSON file, copies only its dataflow entry into a new object under the same key,
	 * and asks the DataFlowManager singleton to build the flow from it. Every exception yields
	 * null instead of propagating, including a missing file or a root that is not a JSON object
	 * and fails the cast.
	 */
	private DataFlow createDataFlow()
	{
		try
		{
			String fileContent= FileUtil.getFileContent(pathToDataFlowConf);
			JSONObject confFile = (JSONObject) JSONUtil.objectify(fileContent);
			JSONObject configuration = new JSONObject();
			configuration.put("dataflow",confFile.get("dataflow"));
			return DataFlowManager.getInstance().createDataFlow(configuration);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Minimal forwarder for basicTest3 with id fId1 and a single output wrapping one socket
	 * forwarder. No output id, inputs, schedule or data flow is set here.
	 */
	private ExtendedDataForwarder getExtendedDataForwarder()
	{
		ExtendedDataForwarder extendedDataForwarder=new ExtendedDataForwarder();
		extendedDataForwarder.setId("fId1");

		DataForwarderWrapper wrapper=createDataForwarderWrapper("133soc_1643013002720_");
		ExtendedDataForwarderOutputDataForwarderWrapper extendedDataForwarderOutput=new ExtendedDataForwarderOutputDataForwarderWrapper();
		extendedDataForwarderOutput.setDataForwarderWrapper(wrapper);

		List<ExtendedDataForwarderOutput> extendedDataForwarderOutputs=new ArrayList<ExtendedDataForwarderOutput>();
		extendedDataForwarderOutputs.add(extendedDataForwarderOutput);
		extendedDataForwarder.setOutputs(extendedDataForwarderOutputs);

		return extendedDataForwarder;
	}

	/**
	 * Builds a scheduled operation with one cron trigger and one job detail of type
	 * dataForwarding. The detail's job carries the forwarder id, which links the schedule back to
	 * that forwarder.
	 */
	private XpoScheduledOperation createSchedulerOperation(String forwarderId)
	{
		XpoScheduledOperation xpo=new XpoScheduledOperation();
		XpoCronTrigger trigger=new XpoCronTrigger();
		XpoJobDetails details=new XpoJobDetails();

		ExtendedDataForwarderJob job=new ExtendedDataForwarderJob();
		job.setExtendedDataForwarderId(forwarderId);

		details.setId("detailsId1");
		details.setDescription("");
		details.setName("detailsName1");
		details.setType("dataForwarding");
		details.setXpoJob(job);

		trigger.setStartTime(new Date(-1));
		trigger.setEndTime(new Date(-1));
		trigger.setName("tiggerName1");
		trigger.setJobName("jobName");
		// If the cron expression is rejected, the error is only printed and the operation is still
		// returned with this trigger.
		try{trigger.setCronExpression("0 0 1 * * ? *");}catch (Exception                 e){e.printStackTrace();}

		LinkedList triggers=new LinkedList();
		triggers.add(trigger);

		xpo.setState(1);
		xpo.setTriggers(triggers);
		xpo.setDetails(details);

		return xpo;
	}
	
	/**
	 * Builds an enabled socket-type wrapper whose settings are parsed from a JSON literal with
	 * json-simple. On a parse error the trace is printed and the wrapper is returned without those
	 * settings.
	 */
	private DataForwarderWrapper createDataForwarderWrapper(String id)
	{
		DataForwarderWrapper wrapper=new DataForwarderWrapper();
		
		wrapper.setType("socket");
		wrapper.setId(id);
		wrapper.setName("133soc");
		wrapper.setEnabled(true);
		
		// The boolean is concatenated into the text unquoted, so useLogHost parses as JSON true,
		// while port stays a quoted string.
		String conf="{\"host\":\"10.0.0.133\",\"layoutType\":\"syslog\",\"protocol\":\"TCP\",\"useLogHost\":"+true+",\"port\":\"601\"}";
		try
		{
			wrapper.setConfiguration((JSONObject)(new JSONParser()).parse(conf));			
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		return wrapper;
	}
	
	/**
	 * Pairs a new socket wrapper with an output whose id adds an _output suffix, so id
	 * 133soc_16430130027201 gives output id 133soc_16430130027201_output.
	 */
	private ExtendedDataForwarderOutput createOutput(String id)
	{
		DataForwarderWrapper dataForwarderWrapper=createDataForwarderWrapper(id);
		ExtendedDataForwarderOutputDataForwarderWrapper extendedDataForwarderOutput=new ExtendedDataForwarderOutputDataForwarderWrapper();

		extendedDataForwarderOutput.setId(id+"_output");
		extendedDataForwarderOutput.setDataForwarderWrapper(dataForwarderWrapper);
		
		return extendedDataForwarderOutput;
	}
	
	public ExtendedDataForwarderTest()
	{
		System.out.println(Configuration.getVersion());
        Configuration.configureLog4J();
	}//end of constructor
}
