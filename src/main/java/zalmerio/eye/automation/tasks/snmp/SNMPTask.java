/*
 * Configures and sends an SNMP trap as an automation task. setConfiguration reads the account id,
 * trap OID, community and a list of bind variables from XML, turning a non-empty snmpMsg attribute
 * into an extra TEXT variable, and getConfiguration writes them back. execute looks up the
 * SNMPAccount in the AddressBook, registers the task, resolves each variable's placeholders
 * through getUpdatedTaskVariables, hands the resolved copies to an SNMPAgent and writes an audit
 * record when the send succeeds. The account field is assigned by execute before
 * getUpdatedTaskVariables reads its version, so that method depends on execute having set it.
 * updateTasks swaps the account id for its mapped value from a PackingUnitIdsMaps.
 */
package zalmerio.eye.automation.tasks.snmp;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.snmp.SNMPAccount;
import zalmerio.eye.media.snmp.SNMPAgent;
import zalmerio.eye.media.snmp.SNMPAgentResult;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.Configurator;

public class SNMPTask extends XpoTask
{

	/**
	 * This type refers to this kind of task
	 */
	public static final String SNMP_TASK_TYPE = "SnmpTask";
	
	//Tag to represent that its a set of snmp task variables
	protected final String SNMP_TASK_VARIABLES_TAG = "SNMPTaskVariables";

	/**
	 * Log4J object
	 */
	static Logger log = Logger.getLogger(SNMPTask.class);

	public static final String ATT_SNMP_ACC_ID = "snmpAccountId";

	/**
	 * Read only on load, where a non-empty value becomes the first TEXT variable; getConfiguration
	 * always writes it empty.
	 */
	public static final String ATT_SNMP_MSG = "snmpMsg";

	public static final String ATT_SNMP_OID = "snmpOid";

	public static final String ATT_SNMP_COMMUNITY = "snmpCommunity";

	/**
	 * SNMP account id
	 */
	protected String snmpAccountId = null;

	protected String snmpMsgStr = "";

	protected String snmpOid = null;

	protected String snmpCommunity = null;
	
	/**
	 * Bind variables in trap order. Slots may be null when a configured element yields no
	 * instance, so every reader skips nulls; stays null until setConfiguration finds variables or
	 * a message.
	 */
	protected SNMPTaskVariable[] snmpTaskVariables = null;

	/**
	 * SNMP account
	 */
	protected SNMPAccount account = null;

	/**
	 * C'tor.
	 */
	public SNMPTask()
	{
		// SNMPTaskFilter selects tasks by comparing against this type string.
		setType(SNMP_TASK_TYPE);
	}

	/**
	 * Getter method for SNMP account id.
	 * @return String
	 */
	public String getSnmpAccountId()
	{
		return snmpAccountId;
	}

	/**
	 * Setter method for SNMP account id.
	 * @param snmpAccountId : the SNMP account id to set.
	 */
	public void setSnmpAccountId(String snmpAccountId)
	{
		this.snmpAccountId = snmpAccountId;
	}

	/* (non-Javadoc)
	 * @see zalmerio.config.XmlCofingFile#setConfiguration(org.w3c.dom.Element)
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// DOM getAttribute returns an empty string rather than null for a missing attribute, so an
		// absent account id is stored as "".
		setSnmpAccountId(elem.getAttribute(ATT_SNMP_ACC_ID));
		setSnmpOid(elem.getAttribute(ATT_SNMP_OID));
		setSnmpCommunity(elem.getAttribute(ATT_SNMP_COMMUNITY));
		// An empty or missing community falls back to "public", so after loading the community is
		// never null.
		if (getSnmpCommunity() == null || getSnmpCommunity().length() == 0)
			setSnmpCommunity("public");

		// getElementsByTagName searches all descendants, and only the first SNMPTaskVariables
		// element found is used.
		NodeList list = elem.getElementsByTagName(SNMP_TASK_VARIABLES_TAG);
		NodeList variablesList = null;
		Element element = null;
		Object obj = null;
		SNMPTaskVariable snmpTaskVariable = null;
		// Sizing example: two variable elements plus a non-empty snmpMsg give count 2, then 3, so
		// the array holds the message variable at index 0 and the two configured ones after it.
		int count = list.getLength();
		if (count > 0) {
			variablesList = ( (Element) list.item(0)).getElementsByTagName(SNMPTaskVariable.SNMP_TASK_VARIABLE_TAG);
			count = variablesList.getLength();
			String originalSnmpMsgStr = elem.getAttribute(ATT_SNMP_MSG);
			if (originalSnmpMsgStr != null  &&  originalSnmpMsgStr.length() > 0)
				count++;
			if (count > 0) {
				snmpTaskVariables = new SNMPTaskVariable[count];
				int index = 0;
				if (originalSnmpMsgStr != null  &&  originalSnmpMsgStr.length() > 0)
				{
					snmpTaskVariable = new SNMPTaskVariable();
					snmpTaskVariable.setOid("1.3.6.0");
					snmpTaskVariable.setName("SNMP Trap message");
					snmpTaskVariable.setDescription("Original message");
					snmpTaskVariable.setType("TEXT");
					snmpTaskVariable.setMessage(originalSnmpMsgStr);
					snmpTaskVariables[index++] = snmpTaskVariable;
					// Brings count back to the number of variable elements so the loop below reads
					// only entries that exist in variablesList.
					count--;
				}

				for (int i = 0; i < count; i++)
				{
					element = (Element) variablesList.item(i);

					// A null result leaves its slot null; the array is not shrunk here, and
					// getUpdatedTaskVariables drops such gaps later.
					obj = Configurator.createInstance(element);
					if (obj != null)
					{
						snmpTaskVariable = (SNMPTaskVariable) obj;
						snmpTaskVariable.setConfiguration(element);
						snmpTaskVariables[index++] = snmpTaskVariable;
					}
				}
			}
		} else {
			// Without a variables tag, only a non-empty message creates a one-entry array;
			// otherwise snmpTaskVariables keeps whatever value it already had.
			String originalSnmpMsgStr = elem.getAttribute(ATT_SNMP_MSG);
			if (originalSnmpMsgStr != null  &&  originalSnmpMsgStr.length() > 0) {
				snmpTaskVariables = new SNMPTaskVariable[1];
				snmpTaskVariable = new SNMPTaskVariable();
				snmpTaskVariable.setOid("1.3.6.0");
				snmpTaskVariable.setName("SNMP Trap message");
				snmpTaskVariable.setDescription("Original message");
				snmpTaskVariable.setType("TEXT");
				snmpTaskVariable.setMessage(originalSnmpMsgStr);
				snmpTaskVariables[0] = snmpTaskVariable;
			}
		}
	}

	/* (non-Javadoc)
	 * @see zalmerio.config.XmlCofingFile#getConfiguration(org.w3c.dom.Document)
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);

		elem.setAttribute("classKey",
				"zalmerio.eye.automation.tasks.snmp.SNMPTask");
		elem.setAttribute(ATT_SNMP_ACC_ID, getSnmpAccountId());
		// the message is stored as a task variable, the attribute is kept empty
		elem.setAttribute(ATT_SNMP_MSG, "");
		elem.setAttribute(ATT_SNMP_OID, getSnmpOid());
		// After setConfiguration the community is never null, so this check matters only when the
		// setter was given null.
		if (getSnmpCommunity() != null)
			elem.setAttribute(ATT_SNMP_COMMUNITY, getSnmpCommunity());

		
		//Write the task variables under their own tag
		if (snmpTaskVariables != null  &&  snmpTaskVariables.length > 0) {
			// The message variable built on load is saved here with the others; since snmpMsg is
			// written empty, reloading the output does not add the message a second time.
			Element snmpTaskVariableElementTag = doc.createElement(SNMP_TASK_VARIABLES_TAG);
			Element snmpTaskVariableElement = null;
			for (int i = 0;  i < snmpTaskVariables.length;  i++)
				if (snmpTaskVariables[i] != null) {
					snmpTaskVariableElement = snmpTaskVariables[i].getConfiguration(doc);
					if (snmpTaskVariableElement != null) 
						snmpTaskVariableElementTag.appendChild(snmpTaskVariableElement);
				}
			elem.appendChild(snmpTaskVariableElementTag);
		}
		
		return elem;
	}


	/**
	 * Sends the SNMP trap through the task's SNMP account.
	 */
	public void execute()
	{
		if (isDisabled())
		{
			return;
		}
		try {
		  // Catching RuntimeException also covers a ClassCastException when the id belongs to an
		  // account of another type.
		  account = (SNMPAccount)(AddressBook.getInstance().getAccountById(getSnmpAccountId()));
		}
		catch (RuntimeException e)
		{
		  log.error("Failes to load snmp account with id : " + getSnmpAccountId(), e );
		  return;
		}
		
	     // A failed register returns before the try block, so unRegister is not called on that
	     // path.
	     boolean canRun = register();
	     if (!canRun)
	     {
	        log.error("Cannot execute task " + getName());
	        return;
	     }
	     
		try
		{
			// The agent receives resolved copies; the configured variables keep their placeholders
			// for later runs.
			SNMPAgent snmpAgent = new SNMPAgent(account, getUpdatedTaskVariables(snmpTaskVariables));
			snmpAgent.setStatus(status);
			// The OID and community are passed on only when set; otherwise the agent keeps its own
			// values.
			if (snmpOid != null)
				snmpAgent.setSnmpOid(snmpOid);
			if (snmpCommunity != null)
				snmpAgent.setSnmpCommunity(snmpCommunity);
			SNMPAgentResult result = snmpAgent.execute();
			// Only a successful result is audited, including the trap query text or "N/A"; a
			// failed result marks the task failed instead.
			if (result.isOk()) {
				String trapInfoStr = "N/A";
				if (result.getSnmpTrapQuery() != null)
					trapInfoStr = result.getSnmpTrapQuery().toString();
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
						SystemUserConext.getSystemUserContext(), 
						"CHANGE", 
						"execute SNMP task", 
						"TASKS", 
						"SNMP version is " + account.getVersion() + ", trap info is: " + trapInfoStr);
			}
			else {
				log.error("SNMP task " + getName() + " could not send the trap");
				setFailed(true);
			}
		}
		catch (Exception e)
		{
			// Any exception from variable resolution or the agent also marks the task failed.
			log.error("Unable to go to data ref ", e);
			setFailed(true);
		}
		finally
		{
			// Runs on every path that got past register, pairing each successful register with one
			// unRegister.
			unRegister();
		}
	}
	
	/**
	 * Builds resolved copies of the given variables, filling each message from placeholders
	 * according to its type; returns an empty array for null or empty input and never returns null
	 * slots.
	 */
	protected SNMPTaskVariable[] getUpdatedTaskVariables(SNMPTaskVariable[] snmpTaskVariables)
	{
	    
	    if (snmpTaskVariables == null || snmpTaskVariables.length == 0)
	    {
	    	return new SNMPTaskVariable[0];
	    }
	    
	    int numOfVariables = snmpTaskVariables.length;
	    SNMPTaskVariable[] updatedTaskVariables = new SNMPTaskVariable[numOfVariables];
	    SNMPTaskVariable snmpTaskVariable = null;
	    SNMPTaskVariable updatedTaskVariable = null;
	    String messageText = null;
	    String message = null;
	    String dateFormat = null;
	    String variableType = null;
	    int updatedCount = 0;
		for (int i = 0; i < snmpTaskVariables.length; i++)
		{
		    snmpTaskVariable = snmpTaskVariables[i];
		    if (snmpTaskVariable == null)
		    	continue;
		    // Works on a copy so the stored variable's configured message survives; if resolution
		    // fails the copy keeps that original message.
		    updatedTaskVariable = new SNMPTaskVariable(snmpTaskVariable);
		    variableType = snmpTaskVariable.getType();
		    
			// LOG_TIME ignores placeholders in the message: the message, if non-empty, is only the
			// date format, and the time comes from the [LOG_TIME_timestamp] property parsed as
			// epoch milliseconds.
			if(variableType.equals("LOG_TIME")) {
				try{
					dateFormat = TASK_DEFAULT_DATE_FORMAT;
					if (snmpTaskVariable.getMessage() != null && snmpTaskVariable.getMessage().length() > 0)
						dateFormat = snmpTaskVariable.getMessage();
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
					messageText = replaceStringfromProps("[LOG_TIME_timestamp]");
					message = sdf.format(new Date(Long.parseLong(messageText)));
					updatedTaskVariable.setMessage(message);
				} catch (Exception e) {
					log.error ("Invalid date format in SNMP bind variable, type = " + variableType + ", message = " + snmpTaskVariable.getMessage() +
							   ", specify the date format in the Message column, or leave empty for default date format (MM/dd/yyyy HH:mm:ss)");
				}
			}
			else if(variableType.equals("TIME"))
			{
				try{
					dateFormat = TASK_DEFAULT_DATE_FORMAT;
					message = snmpTaskVariable.getMessage();
					// Example: "[Date;MM/dd/yyyy]" has its last ';' at index 5, preceded by 'e',
					// so the format becomes "MM/dd/yyyy" and the message "[Date]"; a ';' right
					// after an apostrophe is left in place and the default format is used.
					int semicolonIndex = message.lastIndexOf(";");
					if (semicolonIndex > 0 && message.charAt(semicolonIndex - 1) != '\'')
					{
						dateFormat = message.substring(semicolonIndex+1,message.length()-1);
						message = message.substring(0,semicolonIndex)+ "]";		
					}
					// Appends "_timestamp" inside the brackets, so "[Date]" becomes
					// "[Date_timestamp]", whose resolved value is parsed as epoch milliseconds
					// below.
					message = message.replaceAll("\\[(.*)\\]","\\[$1_timestamp\\]");
					messageText = replaceStringfromProps(message);
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
					message = sdf.format(new Date(Long.parseLong(messageText)));
					updatedTaskVariable.setMessage(message);
				} catch (Exception e) {
					log.error ("Invalid date format in SNMP bind variable, type = " + variableType + ", message = " + snmpTaskVariable.getMessage() +
							   ", add the date format after the column name (i.e: [Date;MM/dd/yyyy]) or leave empty for default date format (as configured in the log)");
				}

		    }
			else if (variableType.equals("TEXT"))
			{
			    messageText = replaceStringfromProps(snmpTaskVariable.getMessage());
				// Collapses every run of whitespace, including line breaks, to one space, so "a\n
				// b" becomes "a b".
				messageText = messageText.replaceAll("\\s+", " ");
			    updatedTaskVariable.setMessage(messageText);
			}
			else if (variableType.equals("INTEGER"))
			{
			    messageText = replaceStringfromProps(snmpTaskVariable.getMessage());
			    updatedTaskVariable.setMessage(messageText);
			}
			else if (variableType.equals("UNSIGNED_INTEGER"))
			{
			    messageText = replaceStringfromProps(snmpTaskVariable.getMessage());
			    updatedTaskVariable.setMessage(messageText);
			}
			else if (variableType.equals("IP_ADDRESS"))
			{
			    messageText = replaceStringfromProps(snmpTaskVariable.getMessage());
			    updatedTaskVariable.setMessage(messageText);
			}
			else if (variableType.equals("STATUS"))
			{
			    // STATUS ignores its configured message and always resolves the [VERIFIER_STATUS]
			    // placeholder.
			    messageText = replaceStringfromProps("[VERIFIER_STATUS]");
			    updatedTaskVariable.setMessage(messageText);
			}
			else if (variableType.equals("COUNTER_32"))
			{
			    messageText = replaceStringfromProps(snmpTaskVariable.getMessage());
			    updatedTaskVariable.setMessage(messageText);
			}
			else if (variableType.equals("COUNTER_64"))
			{
				//Counter64 is not available on snmp v1
				if (account.getVersion() != 1) 
				{
					// Runs only for versions other than 1; on version 1 the copy goes out with its
					// configured, unresolved message.
					messageText = replaceStringfromProps(snmpTaskVariable.getMessage());
					updatedTaskVariable.setMessage(messageText);
				}
			}
			else if (variableType.equals("GAUGE_32"))
			{
			    messageText = replaceStringfromProps(snmpTaskVariable.getMessage());
			    updatedTaskVariable.setMessage(messageText);
			}
			else if (variableType.equals("SMI_ADDRESS"))
			{
			    messageText = replaceStringfromProps(snmpTaskVariable.getMessage());
			    updatedTaskVariable.setMessage(messageText);
			}
			else if (variableType.equals("TCP_ADDRESS"))
			{
			    messageText = replaceStringfromProps(snmpTaskVariable.getMessage());
			    updatedTaskVariable.setMessage(messageText);
			}
			else if (variableType.equals("TIME_TICKS"))
			{
			    messageText = replaceStringfromProps(snmpTaskVariable.getMessage());
			    updatedTaskVariable.setMessage(messageText);
			}
			else if (variableType.equals("UDP_ADDRESS"))
			{
			    messageText = replaceStringfromProps(snmpTaskVariable.getMessage());
			    updatedTaskVariable.setMessage(messageText);
			}
			
			// Types not matched above are passed on as unchanged copies.
			updatedTaskVariables[updatedCount++] = updatedTaskVariable;
		}
		
		// Example: three slots with one null give updatedCount 2, so a two-element array is
		// returned without the gap.
		if (updatedCount < numOfVariables)
		{
			SNMPTaskVariable[] compacted = new SNMPTaskVariable[updatedCount];
			System.arraycopy(updatedTaskVariables, 0, compacted, 0, updatedCount);
			return compacted;
		}
		return updatedTaskVariables;
	}

	public String getSnmpMsgStr()
	{
		return snmpMsgStr;
	}

	public void setSnmpMsgStr(String snmpMsgStr)
	{
		this.snmpMsgStr = snmpMsgStr;
	}

	public String getSnmpOid()
	{
		return snmpOid;
	}

	public void setSnmpOid(String snmpOid)
	{
		this.snmpOid = snmpOid;
	}

	public String getSnmpCommunity()
	{
		return snmpCommunity;
	}

	public void setSnmpCommunity(String snmpCommunity)
	{
		this.snmpCommunity = snmpCommunity;
	}

	
	
	public SNMPTaskVariable[] getSnmpTaskVariables() {
		return snmpTaskVariables;
	}

	public void setSnmpTaskVariables(SNMPTaskVariable[] snmpTaskVariables) {
		this.snmpTaskVariables = snmpTaskVariables;
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.automation.tasks.XpoTask#updateTasks(zalmerio.eye.pack.PackingUnitIdsMaps)
	 */
	public void updateTasks(PackingUnitIdsMaps idsMap) {
		// A null map or unset account id leaves the task unchanged.
		if (idsMap == null || snmpAccountId == null)
			return ;
		// Ids absent from the mapping are kept as they are.
		if (idsMap.getAccountsIdsMapping().containsKey(snmpAccountId))
			snmpAccountId = (String)idsMap.getAccountsIdsMapping().get(snmpAccountId);
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.automation.tasks.XpoTask#getLongSummary()
	 */
	public String getLongSummary()
	{
		AddressBook adBook = AddressBook.getInstance();
		// Looks up the account afresh instead of using the account field, so the summary works
		// before execute has run.
		SNMPAccount acc = (SNMPAccount)adBook.getAccountById(snmpAccountId);
		
		// Shows "NA" when the lookup yields no account.
		String sum = "Account: " + ((acc != null)?acc.getAccountName():"NA");
		if (getSnmpOid() != null)
			sum += ", Trap OID: " + getSnmpOid();
		
		return sum;
	}
	
	/**
	 * Returns a short name/description for this task type
	 * 
	 * @return short name for this task type
	 */
	public String getDisplayType()
	{
		return "SNMP Trap";		
	}
	
}
