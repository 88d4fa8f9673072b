/*
 * Groups a list of ComputationVerifier children under one object type and id. It writes them into
 * a "Verifiers" XML element and rebuilds them from it, then runs them and rolls their outcomes up
 * into one VerifierResult. Before a run, the caller sets the transient compResults, hostsResults,
 * computationExecutionId and optional internalVerifiersToExecute, and each run pushes these onto
 * every child it executes. compResults must be set before execute(userContext, fireEvents, ...)
 * and before getBaseProperties, because both read it directly. getBaseProperties turns the same
 * state into display properties: object names, formatted times, and a risk taken as the highest
 * weight across computation and host results.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ZalmeRioObjectTypes;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierEvent;
import zalmerio.eye.verifiers.VerifierResult;

/**
 * Verifier that groups ComputationVerifier children for one ZalmeRio object and rolls their results
 * up into a single result.
 */
public class MultiComputationVerifier extends Verifier
{

    private static final long serialVersionUID = 4972407687633813249L;

    /**
     * Wraps each child's own configuration element; getVerifiersConfiguration writes it and
     * updateVerifiersConfiguration reads it back.
     */
    public static final String VERIFIERS_TAG="Verifiers";


    public static final String XPLG_OBJECT_TYPE_ATT = "xplgObjectType";

    public static final String XPLG_OBJECT_ID_ATT = "xplgObjectId";

    /**
     * Keys of the Properties built by getBaseProperties; the brackets are part of each key.
     */
    public static final String ZALMERIO_OBJECT_TYPE_PROPERTY = "[ZalmeRioObjectType]";

    public static final String ZALMERIO_OBJECT_TYPE_DISPLAY_PROPERTY = "[ZalmeRioObjectTypeDisplay]";

    public static final String ZALMERIO_OBJECT_ID_PROPERTY = "[ZalmeRioObjectId]";

    public static final String ZALMERIO_OBJECT_NAME_PROPERTY = "[ZalmeRioObjectName]";

    public static final String START_TIME_PROPERTY = "[StartTime]";

    public static final String END_TIME_PROPERTY = "[EndTime]";

    public static final String EXECUTION_TIME_PROPERTY = "[ExecutionTime]";

    public static final String DATE_FORMAT_PROPERTY = "[DateFormat]";
    
    public static final String RISK_PROPERTY = "[Risk]";
    
    public static final String RISK_TEXT_PROPERTY = "[RiskText]";
	
	
	/**
	 * Object type and id are copied onto non-external children at load time and joined by getKey.
	 */
	protected String xplgObjectType;
	
	protected String xplgObjectId;
	
	/**
	 * Epoch milliseconds; 0 means unset, and getBaseProperties then shows "N/A".
	 */
	protected long startTime = 0;
	
	protected long endTime = 0;
	
	/**
	 * Children are run in list order; clone copies each one, and setInternalVerifiers swaps in the
	 * caller's list object.
	 */
	protected List internalVerifiers = new ArrayList();
	
	
	/**
	 * Transient, so it is not part of serialized state and must be supplied again before each run.
	 */
	protected transient ComputationResults compResults;	
	
	/**
	 * Holds ComputationResults, one per entry; it is handed to every child and scanned for the
	 * highest host weight.
	 */
	protected transient List hostsResults;
	
	/**
	 * Ids of children to run on the next run; null means run every child.
	 */
	protected transient HashSet internalVerifiersToExecute;
	
	/**
	 * Handed to each child; getBaseProperties parses it as epoch milliseconds to show the
	 * execution time.
	 */
	protected transient String computationExecutionId;



	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(XPLG_OBJECT_TYPE_ATT,getXplgObjectType());
		elem.setAttribute(XPLG_OBJECT_ID_ATT,getXplgObjectId());

		getVerifiersConfiguration(doc,elem);

		return elem;
	}
	
	
	
    /**
     * Appends the "Verifiers" element to elem even when there are no children, so an empty group
     * still round-trips.
     */
    public void getVerifiersConfiguration(Document doc,Element elem)
    {
		Verifier internalVerifier = null;

		Element internalVerifierElem = null;

		Element verifiersElem = doc.createElement(VERIFIERS_TAG);

		for (int i=0; i < internalVerifiers.size(); i++)
		{
			internalVerifier = (Verifier)internalVerifiers.get(i);
			internalVerifierElem = internalVerifier.getConfiguration(doc);
			verifiersElem.appendChild(internalVerifierElem);
		}

		elem.appendChild(verifiersElem);
    }
    
	
	/**
	 * Type and id are read before the children are built, because updateVerifiersConfiguration
	 * copies them onto each non-external child.
	 */
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		setXplgObjectType(elem.getAttribute(XPLG_OBJECT_TYPE_ATT));
		setXplgObjectId(elem.getAttribute(XPLG_OBJECT_ID_ATT));

		updateVerifiersConfiguration(elem);
	}

    protected void updateVerifiersConfiguration(Element elem)
    {
		// When the element is absent, the current children are left untouched; when present, new
		// children are appended without clearing the list.
		Element verifiersElem = XMLUtil.getElementByTagName(elem,VERIFIERS_TAG);
		if (verifiersElem != null)
		{
			List internalVerifiersList = XMLUtil.getChildsElements(verifiersElem);

			Element internalVerifierElem = null;

			ComputationVerifier internalVerifier = null;

			for (int i=0; i < internalVerifiersList.size(); i++)
			{
				internalVerifierElem = (Element)internalVerifiersList.get(i);

				// Elements for which createInstance returns null are dropped; any other instance
				// must be a ComputationVerifier or the cast throws.
				internalVerifier = (ComputationVerifier)Configurator.createInstance(internalVerifierElem);

				if (internalVerifier != null)
				{
					internalVerifier.setConfiguration(internalVerifierElem);

					// External children keep the object type and id from their own configuration;
					// the rest inherit the group's.
					if (!internalVerifier.isExternal())
					{
						internalVerifier.setXplgObjectType(getXplgObjectType());
						internalVerifier.setXplgObjectId(getXplgObjectId());
					}
					internalVerifiers.add(internalVerifier);
				}
			}
        }
    }



	/**
	 * Mirrors the visible children as empty results; a null userContext counts every child as
	 * visible, and disabled children are included here, unlike in execute.
	 */
	public VerifierResult createEmptyResult(UserContext userContext) throws Exception
	{
		VerifierResult result = new VerifierResult();
		result.setSource(this);

		for (int i=0; i < internalVerifiers.size(); i++)
		{
			Verifier ver = (Verifier)internalVerifiers.get(i);

			if (ver == null)
			{
				continue;
			}

			if (userContext == null ||
					(userContext.isVerifierVisible(ver.getId())))
			{
				VerifierResult childResult = ver.createEmptyResult(userContext);

				result.
					addChild(childResult);
			}
		}

		return result;
	}

    /**
     * Runs every selected child with child events off and fires no group event; the start and end
     * times are not refreshed from compResults on this path.
     */
    public VerifierResult execute(UserContext userContext) throws Exception
    {
        VerifierResult result = null;

		try
		{
                        // Process info is registered under the system user context and removed in
                        // finally, even when a child throws.
                        addProcessInfo(SystemUserConext.getSystemUserContext(),status,"Executing group monitor");

                result = execute(userContext,internalVerifiers,false);
		}
		finally
		{
                        removeProcessInfo();
		}

		return result;
    }

    /**
     * Delegates with childrenFireEvents set to true.
     */
    public VerifierResult execute(UserContext userContext,boolean fireEvents)
		throws Exception
	{
		return execute(userContext,fireEvents,true);
	}

	/**
	 * compResults must be non-null here, since its start and end times are copied before any child
	 * runs; the group event is fired only after all children have returned.
	 */
	public VerifierResult execute(UserContext userContext,boolean fireEvents,boolean childrenFireEvents)
		throws Exception
	{
		VerifierResult result = null;

            try
            {
                                addProcessInfo(SystemUserConext.getSystemUserContext(),status,"Executing computation monitor");

                setStartTime(compResults.getStartTime());
                setEndTime(compResults.getEndTime());

                result = execute(userContext,internalVerifiers,childrenFireEvents);

                if ((fireEvents))
                {
                    fireEvent(new VerifierEvent(this,result));
                }
            }
            finally
            {
                                removeProcessInfo();
            }
                
		return result;
	}
	
    /**
     * suc is the AND of the children's isSuccess. Example: children [success,
     * neither-success-nor-failure] gives suc=false and haveVerifiersResult=true, so the result
     * becomes setSuccess(false). A single neither-child, or no executed child at all, leaves
     * haveVerifiersResult false and takes the status-2 branch.
     */
    protected VerifierResult execute(UserContext userContext,List verifiers,boolean childrenFireEvents)
		throws Exception
	{
		VerifierResult result = new VerifierResult();
		result.setSource(this);

		boolean suc = true;

		boolean hasFailure = false;
		boolean haveVerifiersResult = false;
		
		for (int i=0; i < verifiers.size(); i++)
		{
			// The list must hold ComputationVerifier instances or this cast throws.
			ComputationVerifier ver = (ComputationVerifier)verifiers.get(i);

			// verifiers not listed in internalVerifiersToExecute are skipped
			if (internalVerifiersToExecute != null &&
					!internalVerifiersToExecute.contains(ver.getId()))
			{
				continue;
			}

			// Disabled children contribute no child result and do not affect suc.
			if (!ver.isEnabled())
			{
				continue;
			}

			// Visibility is checked with the verifier object here, whereas createEmptyResult
			// checks by id.
			if (userContext == null ||
					(userContext.isVerifierVisible(ver)))
			{
				if (ver == null)
				{
					continue;
				}

				// The group's shared transient state is pushed into each child right before it
				// runs, so all children see the same computation results, host results and
				// execution id.
				ver.setCompResults(getCompResults());
				ver.setHostsResults(getHostsResults());
				ver.setComputationExecutionId(getComputationExecutionId());

				// The same flag controls both the child's own event and its descendants' events.
				VerifierResult childResult =
                                    ver.execute(userContext,childrenFireEvents,childrenFireEvents);

				suc = suc && childResult.isSuccess();
				
				// haveVerifiersResult becomes true while every child so far has succeeded, or as
				// soon as a child fails.
				if (suc || (childResult.isFailure()))
				{
					haveVerifiersResult = true;
				}
				
				if (childResult.isFailure())
				{
					hasFailure = true;
				}

				result.
					addChild(childResult);
			}
		}
		
		if (haveVerifiersResult)
		{
			result.setSuccess(suc);
		}
		else
		{
			result.setStatus(2,"There are some child monitors with no status");
		}
		
		// One alert is saved for the whole group when failure mode is on and at least one executed
		// child failed.
		if ((useFailureMode()) && hasFailure)
		{
			DashboardAlertsManager.getInstance().saveAlert(this);
		}

		return result;
	}

	
	/**
	 * Does nothing; changes to a verifier are not propagated to the children.
	 */
	public void update(Verifier verifier)
	{
		
	}
	
	/**
	 * Leaves the group unchanged whether or not idsMap is null.
	 */
	public void updateVerifiers(PackingUnitIdsMaps idsMap)
	{
		if (idsMap == null)
		{
			return;
		}



	}

	
	
	/**
	 * Properties rejects null values, so the object type and id must be set; the id is also
	 * dereferenced by equals below.
	 */
	public Properties getBaseProperties()
	{
		Properties prop = new Properties();
		
		String xplgObjectType = getXplgObjectType();
		prop.setProperty(ZALMERIO_OBJECT_TYPE_PROPERTY,xplgObjectType);
		
		String xplgObjectTypeDisplay = ZalmeRioObjectTypes.getTypeDisplayName(xplgObjectType);
		
		prop.setProperty(ZALMERIO_OBJECT_TYPE_DISPLAY_PROPERTY,xplgObjectTypeDisplay);
		
		prop.setProperty(ZALMERIO_OBJECT_ID_PROPERTY,getXplgObjectId());
		
		String xplgObjectName = ZalmeRioObjectTypes.getName(getXplgObjectId(),getXplgObjectType());
		
		// A missing name becomes "N/A", except for the id "dashboardGlobalVerifier", which gets an
		// empty name.
		if ((xplgObjectName == null) || (xplgObjectName.length() == 0) )
		{
			if (getXplgObjectId().equals("dashboardGlobalVerifier"))
			{
				xplgObjectName = "";
			}
			else
			{
				xplgObjectName = "N/A";
			}
		}
		
		prop.setProperty(ZALMERIO_OBJECT_NAME_PROPERTY,xplgObjectName);
		
		// One pattern, from the "htmlInputDateFormat" setting with a fallback default, formats the
		// start, end and execution times.
		String  dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormatStr);
		
		if (getStartTime() != 0)
		{
			String startStr = sdf.format(new Date(getStartTime()));
			prop.setProperty(START_TIME_PROPERTY,startStr);
		}
		else
		{
			prop.setProperty(START_TIME_PROPERTY,"N/A");
		}

		if (getEndTime() != 0)
		{
			String endStr = sdf.format(new Date(getEndTime()));
			prop.setProperty(END_TIME_PROPERTY,endStr);
		}
		else
		{
			prop.setProperty(END_TIME_PROPERTY,"N/A");
		}

		// DateFormat and ExecutionTime are set together only when the id parses as a long; a
		// non-numeric id raises NumberFormatException, which is caught, so neither key is set.
		long executionTime = -1;
		try
		{
			if ((getComputationExecutionId() != null) && (getComputationExecutionId().length() > 0 ))
			{
				executionTime = Long.parseLong(getComputationExecutionId());
				String executionTimeStr = sdf.format(new Date(executionTime));
				prop.setProperty(DATE_FORMAT_PROPERTY,dateFormatStr);
				prop.setProperty(EXECUTION_TIME_PROPERTY,executionTimeStr);
			}
		}
		catch (Exception e)
		{
			
		}
		
		// compResults must be non-null here.
		double computationRisk = getCompResults().getMaxWeight();
		// hostRisk starts at -1 so that with no host list, or an empty one, Math.max returns the
		// computation weight. Example: computation 0.4 with hosts 0.7 and 0.2 gives risk 0.7,
		// stored as "0.7".
		double hostRisk = -1.0d;
		
		List hostsList = getHostsResults();
		if (hostsList != null)
		{
			for (int i=0; i< hostsList.size();i++)
			{
				ComputationResults comp = (ComputationResults)hostsList.get(i);
				if (comp.getMaxWeight() > hostRisk)
				{
					hostRisk = comp.getMaxWeight();
				}
			}
		}
		
		double risk = Math.max(computationRisk, hostRisk);
		String formattedRisk = HealthViewModelHelper.getFormattedRisk(risk);
		
		prop.setProperty(RISK_PROPERTY, String.valueOf(risk));
		prop.setProperty(RISK_TEXT_PROPERTY, formattedRisk);
		
		return prop;
	}

    public String getXplgObjectType()
    {
        return xplgObjectType;
    }


    public void setXplgObjectType(String xplgObjectType)
    {
        this.xplgObjectType = xplgObjectType;
    }



    public String getXplgObjectId()
    {
        return xplgObjectId;
    }


    public void setXplgObjectId(String xplgObjectId)
    {
        this.xplgObjectId = xplgObjectId;
    }



    public List getInternalVerifiers()
    {
        return internalVerifiers;
    }

    public boolean hasInternalVerifiers()
    {
    	return (internalVerifiers != null) && (internalVerifiers.size() > 0); 
    }
    
    /**
     * An empty list returns false, so a true result needs at least one child and every child
     * external.
     */
    public boolean hasOnlyExternalVerifiers()
    {
    	boolean onlyExternal = true;
    	
    	List internalVerifiers = getInternalVerifiers();
    	
    	if (internalVerifiers.isEmpty())
    	{
    		return false;
    	}
    	
    	ComputationVerifier internalVerifier = null;
    	
    	for (int i=0; i < internalVerifiers.size(); i++)
    	{
    		internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
    		
    		if (!internalVerifier.isExternal())
    		{
    			onlyExternal = false;
    			break;
    		}    		
    	}
    	
    	return onlyExternal;    	
    }

    /**
     * An empty list returns true, since no child is disabled.
     */
    public boolean hasOnlyEnabledVerifiers()
    {
    	boolean onlyEnabled = true;
    	
    	List internalVerifiers = getInternalVerifiers();
    	
    	ComputationVerifier internalVerifier = null;
    	
    	for (int i=0; i < internalVerifiers.size(); i++)
    	{
    		internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
    		
    		if (!internalVerifier.isEnabled())
    		{
    			onlyEnabled = false;
    			break;
    		}    		
    	}
    	
    	return onlyEnabled;    	
    }    
    
    /**
     * An empty list returns false.
     */
    public boolean hasAtLeastOneEnabledVerifier()
    {
    	boolean onlyEnabled = false;
    	
    	List internalVerifiers = getInternalVerifiers();
    	
    	ComputationVerifier internalVerifier = null;
    	
    	for (int i=0; i < internalVerifiers.size(); i++)
    	{
    		internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
    		
    		if (internalVerifier.isEnabled())
    		{
    			onlyEnabled = true;
    			break;
    		}    		
    	}
    	
    	return onlyEnabled;    	
    }
    
    /**
     * Matches ids exactly with equals.
     */
    public boolean containsVerifier(String id)
    {
    	boolean containsVerifier = false;
    	
    	List internalVerifiers = getInternalVerifiers();
    	
    	ComputationVerifier internalVerifier = null;
    	
    	for (int i=0; i < internalVerifiers.size(); i++)
    	{
    		internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
    		
    		if (internalVerifier.getId().equals(id))
    		{
    			containsVerifier = true;
    			break;
    		}    		
    	}
    	
    	return containsVerifier;    	
    }    
    
	/**
	 * Stores the given list object itself, so later edits by the caller show up here.
	 */
	public void setInternalVerifiers(List internalVerifiers)
	{
		this.internalVerifiers = internalVerifiers;
	}
	
	/**
	 * Index -1 falls into the append branch of the overload below.
	 */
	public void addInternalVerifier(ComputationVerifier internalVerifier)
	{
		addInternalVerifier( internalVerifier,-1);
	}
	
    /**
     * A child whose id is already present is ignored, not replaced. An index outside 0..size-1
     * appends: with 3 children, index 1 inserts second, while index 3 or 5 appends at the end.
     */
    public void addInternalVerifier(ComputationVerifier internalVerifier,int index)
    {
    	boolean found = false;
    	
    	List internalVerifiers = getInternalVerifiers();
    	
    	ComputationVerifier tmp = null;
    	
    	for (int i=0; i < internalVerifiers.size(); i++)
    	{
    		tmp = (ComputationVerifier)internalVerifiers.get(i);
    		
    		if (tmp.getId().equals(internalVerifier.getId()))
    		{
    			found = true;
    			break;
    		}
    	}
    	
    	if (!found)
    	{
    		if ( ( index >= 0) && (index < internalVerifiers.size()))
    		{
    			internalVerifiers.add(index,internalVerifier);
    		}
    		else
    		{
    			internalVerifiers.add(internalVerifier);
    		}
    	}
    }


    /**
     * Yields "type-id", or null when either part is null.
     */
    public String getKey()
    {
    	if ((getXplgObjectType() != null) && (getXplgObjectId() != null ))
    	{
    		return getXplgObjectType() + "-" + getXplgObjectId();
    	}
    	else
    	{
    		return null;
    	}
    }
    
	public long getStartTime()
	{
		return startTime;
	}
	
	
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}
	
	
	public long getEndTime()
	{
		return endTime;
	}
	
	
	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}



    public ComputationResults getCompResults()
    {
        return compResults;
    }

    public void setCompResults(ComputationResults compResults)
    {
        this.compResults = compResults;
    }
    
    public HashSet getInternalVerifiersToExecute()
    {
    	return internalVerifiersToExecute;
    }
    
    public void setInternalVerifiersToExecute(HashSet internalVerifiersToExecute)
    {
    	this.internalVerifiersToExecute = internalVerifiersToExecute;
    }

	public String getComputationExecutionId()
	{
		return computationExecutionId;
	}
	
	public void setComputationExecutionId(String computationExecutionId)
	{
		this.computationExecutionId = computationExecutionId;
	}
	
	
	/**
	 * Each child is cloned into a new list so the copy's children can change independently. If a
	 * child clone throws, the copy keeps whatever list super.clone gave it; if super.clone throws,
	 * null is returned.
	 */
	public Object clone()
	{
		MultiComputationVerifier result = null;
		
		try
		{
			result = (MultiComputationVerifier)super.clone();
			
			if (internalVerifiers != null)
			{
				ArrayList list = new ArrayList();
				
				try
				{
					for (int i=0; i < internalVerifiers.size(); i++)
					{
						list.add(((ComputationVerifier)internalVerifiers.get(i)).clone()); 
					}
					
					result.setInternalVerifiers(list);
				}
				catch (Exception e)
				{
					
				}
			}
		}
		catch (Exception e)
		{
			
		}

		return result;		
	}
	
	public List getHostsResults()
	{
		return hostsResults;
	}
	
	public void setHostsResults(List hostsResults)
	{
		this.hostsResults = hostsResults;
	}	
}
