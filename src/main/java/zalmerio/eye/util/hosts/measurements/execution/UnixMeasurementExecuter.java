/*
 * Collects host measurements on Unix-like hosts by running a configured date command together with
 * a measurement command, either on this machine or over an SSH account, and turning the text
 * output into HostMeasurement objects. execute drives the flow: initMedia opens the account's
 * media and sets sshUtil and osType, then each measurement type's alternative command lines are
 * tried in turn until one yields a measurement, and closeMedia plus updateExecutionStatus run at
 * the end. runCommand chooses local or SSH execution depending on whether a preferred account id
 * is set. sshUtil and osType are instance state shared by these steps, so initMedia must run
 * before the property getters are used.
 */
package zalmerio.eye.util.hosts.measurements.execution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.media.telsh.config.SshConfigurationQuery;
import zalmerio.eye.media.telsh.config.SshUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurements;

public class UnixMeasurementExecuter extends MeasurementExecuter
{
    /**
     * Media opened by initMedia for the preferred account and closed by closeMedia.
     */
    protected TelShManager sshMedia;
    /**
     * Source of configuration properties such as commands, date format and error markers; set by
     * initMedia or createSshUtil and cleared by closeMedia, so getDateCommand and getDateFormat
     * return null outside execute.
     */
    protected SshUtil sshUtil;
    protected String osType;

    /**
     * Each map goes from a measurement type name to the name of a configuration property; only cpu
     * has date and time format entries.
     */
    protected static final HashMap resultPatterns = new HashMap();
    protected static final HashMap resultValues = new HashMap();
    protected static final HashMap resultDateFormats = new HashMap();
    protected static final HashMap resultTimeFormats = new HashMap();

    static
    {
        resultPatterns.put("cpu", "hostMeasurements.getCpuStatRegExp");
        resultPatterns.put("memory", "hostMeasurements.getMemoryStatRegExp");
        resultPatterns.put("diskSpace", "hostMeasurements.getDiskSpaceStatRegExp");
        resultPatterns.put("processes", "hostMeasurements.getProcessesListRegExp");

        resultDateFormats.put("cpu", "hostMeasurements.getCpuStatDateFormat");
        resultTimeFormats.put("cpu", "hostMeasurements.getCpuStatTimeFormat");
    }

    /**
     * A configured command containing this marker is split into alternative command lines, which
     * execute tries in order until one produces a measurement.
     */
    public static final String MEASUREMENT_PROPERTY_VALUES_SEP = "[XPLG_SEP]";
    
    /**
     * Returns the merged measurement, or null when the host should not be measured, when no
     * command produced a parsable result, or when something failed; failures are not thrown but
     * recorded through updateExecutionStatus with status 1.
     */
    public HostMeasurement execute()
    {
        if(!shouldExecute(getHost(), getMeasurementType()))
        {
        	return null;
        }
    	if(log.isDebugEnabled())
    	{
    		log.debug("Start executing ssh " + getMeasurementType() + " measurement for " + getHost());
    	}
        
        long executionTime = System.currentTimeMillis();
        int status = 0;
        String [] measurementTypes = getMeasurementTypes();
        HostMeasurement measurement = null;
        HostMeasurement tmp = null;
        
        String errorMessage = null;
        
        // When getMeasurementTypes returns null, the whole try statement, including its finally
        // block, is skipped, so no media is opened, no status is recorded and null is returned.
        if(measurementTypes != null)
    	try
        {
            ///init media 
            initMedia();
            // initMedia sets osType only when it found connected media for the account or built a
            // localhost configuration.
            if(osType==null)
            {
            	throw new Exception("Account is missing, cannot execute measurement " + measurementType);
            }
            if(sshUtil == null)
            {
            	throw new Exception("Configuration problem");
            }
            // The property holds semicolon-separated markers; with the default, output containing
            // "not found" or "not available" aborts the measurement.
            String commandNotFoundErrorsStr = sshUtil.getProperty("commandNotFoundErrors", "not found;not available");
            List commandNotFoundErrors = new ArrayList();
            
            String [] errors = commandNotFoundErrorsStr.split(";");
            for (int i = 0; i < errors.length; i++)
			{
            	commandNotFoundErrors.add(errors[i]);
			}
            
            String dateCmd = getDateCommand();
            if(dateCmd == null)
            {
            	throw new Exception("Date command is missing, cannot execute measurement " + measurementType);
            }
            
            for (int i = 0; i < measurementTypes.length; i++)
			{
            	boolean measurementFound = false;
                String measurementType = measurementTypes[i];
                String cmdLine = UnixMeasurementExecutionHelper.getCommand(sshUtil, measurementType);
                if(cmdLine != null)
                {
                    String [] cmdLines = new String [] { cmdLine};
                    if(cmdLine.indexOf(MEASUREMENT_PROPERTY_VALUES_SEP) != -1)
                 	   cmdLines = ZalmerioUtil.split(cmdLine, MEASUREMENT_PROPERTY_VALUES_SEP);

                    String commandKey = null;

                    // Read for each measurement type from the same sshUtil property, so a missing
                    // format aborts on the first type that has a command.
                    String dateFormat = getDateFormat();
                    if(dateFormat == null)
                    {
                    	throw new Exception("Date format is missing, cannot execute measurement " + measurementType);
                    }
                    // Alternatives without a command key are skipped without being run.
                    for(int j = 0;  measurementFound == false && j < cmdLines.length; j++)
                    {
                 	   commandKey = UnixMeasurementExecutionHelper.getCommandKey(cmdLines[j], measurementType);
                 	   if(commandKey == null)
                 		   continue;
                 	   
                       // The date command runs first on the same line, so its output comes before
                       // the measurement output in result and is parsed with dateFormat.
                       String combinedCmdLine = dateCmd + ";" + cmdLines[j];
                       if(log.isDebugEnabled())
                       {
                    	   log.debug("Execute " + combinedCmdLine);
                       }
                       String result = runCommand(combinedCmdLine);
                       if (result != null && result.length() > 0)
 					  {
                    	   // A marker found anywhere in the output aborts the whole execute call,
                    	   // not just this alternative, because the exception is caught outside
                    	   // all loops.
                    	   for (int k = 0; k < commandNotFoundErrors.size(); k++)
						{
                    		   if(result.indexOf((String) commandNotFoundErrors.get(k))>=0)
                    		   {
                    			   throw new Exception("command not found: (" + commandNotFoundErrors.get(k) + ") Running " + combinedCmdLine + " return " + result);

                    		   }
						}
						tmp = UnixMeasurementExecutionHelper.createHostMeasurementFromResult(sshUtil, osType, result, measurementType, commandKey, dateFormat);
					
						  if(tmp != null)
						  {
							  if(measurement == null)
							  {
								  measurement = tmp;
							  }
							  else
							  {
								  // Results of several measurement types are combined into one
								  // measurement in the order the types are listed.
								  measurement = HostMeasurements.addHostMeasurement(measurement, tmp);
							  }
							  measurementFound = true;
						  }
					  }
						
                 }
               }
			}
        }
        catch(Throwable e)
        {
            // Status 1 marks a failed run; the trimmed exception message becomes the recorded
            // error.
            status = 1;
            errorMessage = e.getMessage();
            if(errorMessage != null)
            {
                errorMessage = errorMessage.trim();
            }
        }
        finally
        {
            closeMedia();
            updateExecutionStatus(getHost(), status, executionTime, errorMessage, getMeasurementType());
        }
        if(log.isDebugEnabled())
        {
            log.debug("Finished executing ssh " + getMeasurementType() + " colletion for " + getHost());
        }
        
        return measurement;
    }
    
    /**
     * A missing or empty preferred account id means the command runs on this machine.
     */
    protected String runCommand(String cmd) throws Exception
    {
    	if(getPreferedAccountId() == null || getPreferedAccountId().length() == 0)
    	{
    		return runLocalCommand(cmd);
    	}
    
    	return runSshCommand(cmd);
    }
    
    /**
     * Splits the combined line on semicolons and runs each part as its own process, removing
     * single quotes first and concatenating outputs in order; for "date;vmstat 1 2", "date" runs
     * and then "vmstat 1 2". Any error output from a part throws, discarding what was gathered.
     */
    protected String runLocalCommand(String cmd) throws Exception
    {
    	StringBuffer sb = new StringBuffer();
    	
    	String [] cmds = ZalmerioUtil.split(cmd, ";");   
    	for(int i=0; i < cmds.length; i++)
    	{
	    	ExeTask exe = new ExeTask(true);
	        exe.setRetriveOutput(true); 
	        exe.setWriteToEvent(false);
	        exe.setExePath(ZalmerioUtil.replaceAll(cmds[i], "'", ""));	        
	        // Task id is host, type and account joined by underscores, for example host "h", type
	        // "cpu", account "7" gives "h_cpu_7".
	        String id = getHost() + "_" + getMeasurementType();
	        if(getPreferedAccountId() != null)
	        {
	        	id += "_" + getPreferedAccountId(); 
	        }
	        
	        exe.setId(id);
	        exe.execute();
	        String result = exe.getOutput();
	        String error = exe.getError();
	        
	        if(error != null && error.length()>0)
	        {
	            throw new Exception("Failed to run local " + getMeasurementType() + " - " + error);
	        }
	        if(result != null)
	        {
	        	sb.append(result);
	        }
    	}
    	
    	return sb.toString();
    }
    
    /**
     * Sends the whole semicolon-joined line as one command over the preferred account, reusing the
     * global SSH session; any error output throws instead of returning partial output.
     */
    protected String runSshCommand(String cmd) throws Exception
    {
    	
        ExeTask exe = new ExeTask(true);
        
        exe.setRetriveOutput(true); 
        exe.setExePath(cmd);
        exe.setAccountId(getPreferedAccountId());
        String id = getHost() + "_" + getMeasurementType();
        if(getPreferedAccountId() != null)
        {
        	id += "_" + getPreferedAccountId(); 
        }
        exe.setId(id);
        exe.setUseGlobalSshSession(true);
        exe.setWriteToEvent(false);

        exe.execute();
        String result = exe.getOutput();
        String error = exe.getError();
        
        if(error != null && error.length()> 0)
        {
            throw new Exception("Failed to run " + getMeasurementType() + " for " + getHost() + " - " + error);
        }
        
        return result;
    }
    
    protected boolean isError(String result)
    {
        return false;
    }
    
    /**
     * With an account, connects its media and takes sshUtil and osType from it; with no account
     * and host "localhost", builds the configuration locally. Returns false only when media exists
     * but did not connect; execute ignores the return value and relies on its osType and sshUtil
     * checks.
     */
    protected boolean initMedia()
    {
        TelnetAccount acc = (TelnetAccount) AddressBook.getInstance().getAccountById(getPreferedAccountId());
        if(acc != null)
        {
            sshMedia = (TelShManager)MediaManager.newInstace().getMediaByAccount(acc);
            if(sshMedia != null)
            {
                sshMedia.setAccount(acc);
                sshMedia.connect();
                
                sshUtil = sshMedia.getSshUtil(); 
                
                osType = sshMedia.getOsType();
                
                if(!sshMedia.isConnected())
                {
                    return false;
                }
            }
        }
        else if(getHost() != null && getHost().equals("localhost"))
        {
        	sshUtil = createSshUtil();
        }
        return true;
    }
    /**
     * Sets osType as a side effect, which execute needs for the localhost path.
     */
    protected SshUtil createSshUtil()
    {
    	SshConfigurationQuery sshConfigurationQuery  = SshConfigurationQuery.createSshConfigurationQuery(getHost());
    	osType = sshConfigurationQuery.getFullOsType();
    	return new SshUtil(sshConfigurationQuery);
    }
    
    /**
     * Returns the first listed account whose user name is root; otherwise the last listed id that
     * resolves to an account, or null when none resolves. Example: ids a, b, c with b as root
     * gives b; with no root and c unknown, it also gives b.
     */
    protected String getAccountToUse()
    {
    	List accountsIds = getAccountsIds();
       
    	if(accountsIds != null && accountsIds.size() > 0)
        {
            AddressBook addressBook = AddressBook.getInstance();
            TelnetAccount acc = null;
            String accountId = null;
            String lastAccId = null;
            for(int i=0; i < accountsIds.size(); i++)
            {
                accountId = (String)accountsIds.get(i);
                acc = (TelnetAccount) addressBook.getAccountById(accountId);
                if(acc != null)
                {
                   if(acc.getUserName() != null && acc.getUserName().equals("root"))
                   {
                       return accountId;
                   }
                   lastAccId = accountId;
                }
            }
            return lastAccId;
        }

        return null;
    }
    
    /**
     * Clears sshUtil so the next execute has to initialise again; returns true when there was no
     * media to close.
     */
    protected boolean closeMedia()
    {
        boolean result = true;
        
        if(sshMedia != null)
        {
            result = sshMedia.close();
        }
        sshUtil = null;
        
        return result;
    }
    
    /**
     * Null when sshUtil is not set or the property is absent; execute treats null as fatal.
     */
    protected String getDateCommand()
    {
        String dateCmd = null;
        if(sshUtil != null)
        {
            dateCmd = sshUtil.getProperty("hostMeasurements.dateCmd");
        }
        return dateCmd;
    }
    
    /**
     * Null when sshUtil is not set or the property is absent; execute then aborts the measurement.
     */
    protected String getDateFormat()
    {
        String dateFormat = null;
        if(sshUtil != null)
        {
            dateFormat = sshUtil.getProperty("hostMeasurements.dateFormat");
        }
        return dateFormat;
    }
    
    public TelShManager getSshMedia()
    {
        return sshMedia;
    }
    public void setSshMedia(TelShManager sshMedia)
    {
        this.sshMedia = sshMedia;
    }
    
    
    /**
     * Manual run that measures cpu through a single account and exits the JVM.
     */
    public static void main(String[] args)
    {
        UnixMeasurementExecuter exec = new UnixMeasurementExecuter();
        exec.setHost("10.0.0.12");
        exec.setMeasurementType("cpu");
        
        String accountId = "1253105070539";
        
        ArrayList accountsIds = new ArrayList();
        accountsIds.add(accountId);
        exec.setAccountsIds(accountsIds);
        
        exec.execute();
        System.exit(0);
    }
}
