/*
 * Collects a host measurement on Windows hosts by running a per-type script through WMI process
 * media and parsing its text output. execute connects the media, optionally with an account from
 * the address book, runs the script chosen by getScriptFile, and hands the output to
 * createHostMeasurementFromScriptResult, which turns each line into one measurement and merges
 * them. Once execution gets past connecting, the outcome is recorded through
 * updateExecutionStatus, including when a result is returned.
 */
package zalmerio.eye.util.hosts.measurements.execution;

import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.wmi.WMIMedia;
import zalmerio.eye.media.wmi.WMIProcessMedia;
import zalmerio.eye.media.wmi.WMIQuery;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurements;

public class WindowsMeasurementExecuter extends MeasurementExecuter
{
	public static final String WMI_SCRIPTS_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/scripts/win32/";
	
	public static final String SCRIPT_RESULT_VALUES_SEP = ";";
	
	/**
	 * Measurement type to script file name; a type missing from the map gives a path ending in
	 * "null".
	 */
	protected static final HashMap scripts = new HashMap();
	
	static
	{
		scripts.put("cpu", "host_cpu.vbs");
		scripts.put("memory", "host_memory.vbs");
		scripts.put("diskSpace", "host_drive.vbs");
		scripts.put("processes", "host_processes.vbs");
	}
	
	protected HostMeasurement result = null;
	
	public HostMeasurement execute()
	{
		if(!shouldExecute(getHost(), getMeasurementType()))
        {
        	return null;
        }
        long executionTime = System.currentTimeMillis();
        int status = 0;
        
        WMIMedia wmiMedia = new WMIProcessMedia();
        
        String host = getHost();
        // Defaults to true when the property is absent.
        boolean useAccount = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("windowsMeasurement.useAccount", true);
        // account lookup can be turned off by configuration, in which case the query runs without credentials
        AuthenticationAccount acc =  useAccount ? (AuthenticationAccount) AddressBook.getInstance().getAccountById(getPreferedAccountId()) : null;
        
        boolean addAccountArgs = true;
        // For localhost, host and account are dropped and no account arguments are passed to the
        // script, so the media connects without host or credentials.
        if(host.equals("localhost"))
        {
        	host = null;
        	acc = null;
        	addAccountArgs = false;
        }
        
        // Connecting happens before the try, so an exception here reaches the caller and no status
        // is recorded.
        wmiMedia.connect(acc, host);
        
        String errorMessage = null;
        
        try
        {
        	String scriptFile = getScriptFile();
	        WMIQuery query = new WMIQuery(scriptFile, null, null);
	        query.setWriteErrorToFile(true);
	        query.setRetrieveResult(true);
	        query.setAddAccountArgs(addAccountArgs);
	        String result = wmiMedia.executeWMIQuery(query, null);
	        // Null or empty output falls through to return null with status 0 recorded.
	        if(result != null && result.length()>0)
	        {
	        	// The finally block still records status 0 before this value is returned.
	        	return createHostMeasurementFromScriptResult(result);
	        }
        }
        catch(Throwable e)
        {
        	status = 1;
        	errorMessage = e.getMessage();
            if(errorMessage != null)
            {
                errorMessage = errorMessage.trim();
            }
        }
        finally
        {
            updateExecutionStatus(getHost(), status, executionTime, errorMessage, getMeasurementType());
        }
		return null;
	}
	
	/**
	 * Each output line becomes a fresh measurement of the current type, filled from its
	 * semicolon-separated values, so "a;b;c" updates it with three values. Lines are merged in
	 * order; a line whose update throws logs the error and discards the whole result by returning
	 * null. If no measurement exists for the type, every line is skipped and null is returned.
	 */
	protected HostMeasurement createHostMeasurementFromScriptResult(String result)
	{
		String [] results = result.split("\n");
		HostMeasurement measurement = null;
		HostMeasurement tmp = null;
		for (int i = 0; i < results.length; i++)
		{
			tmp = HostMeasurement.getHostMeasurementByType(getMeasurementType());
			if(tmp != null && results[i] != null)
			{
				String [] values = results[i].split(SCRIPT_RESULT_VALUES_SEP);
				try
				{
					tmp.update(values);
					if(tmp != null)
                    {
						if(measurement == null)
						{
							measurement = tmp;
						}
						else
						{
							measurement = HostMeasurements.addHostMeasurement(measurement, tmp);
						}
                    }
				}
				catch(Exception e)
				{
					String host = getHost() != null ? getHost() : "N/A";
					log.error("Failed to create " + getMeasurementType() + " measurement on host " + host + " from script result " + results[i], e);
					return null;
				}
			}
		}
		return measurement;
	}
	
	/**
	 * Resolves the script for the current measurement type under the shared scripts directory.
	 */
	protected String getScriptFile()
	{
		String scriptFile = (String) scripts.get(getMeasurementType()); 
		return WMI_SCRIPTS_PATH + scriptFile;
	}
	
	/**
	 * Manual run for a cpu measurement; the account object built here is not handed to exec, so
	 * execute looks up the preferred account itself.
	 */
	public static void main(String[] args)
    {
		WindowsMeasurementExecuter exec = new WindowsMeasurementExecuter();
        exec.setHost("10.0.0.622");
        exec.setMeasurementType("cpu");
               
        WinAuthenticationAccount acc = new WinAuthenticationAccount();
        acc.setUser("demo_user");
        acc.setPassword("<PASSWORD>");
        exec.execute();
        System.exit(0);
    }
}
