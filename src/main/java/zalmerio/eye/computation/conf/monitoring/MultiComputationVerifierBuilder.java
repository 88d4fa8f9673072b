/*
 * Edits the children of a MultiComputationVerifier. updateFromVerifier pulls the verifier's child
 * list and object id and type into the builder, the add and remove methods change that list, and
 * initVerifier writes the list back to the verifier. After updateFromVerifier the builder and
 * verifier share one list object, so edits reach the verifier at once. sourceId and sourceType
 * come from the verifier's object id and type and are stamped onto external children as they are
 * added.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.admin.VerifierBuilder;

public class MultiComputationVerifierBuilder extends VerifierBuilder
{
	
	/**
	 * After updateFromVerifier this is the verifier's own list object, not a copy.
	 */
	protected List internalVerifiers = new ArrayList();
	
	protected String sourceId;
	
	protected String sourceType;

	protected void createEmptyBuilder()
	{
		verifier = new MultiComputationVerifier();
	}
	
	/**
	 * Returns null when the base builder holds some other verifier type.
	 */
	public MultiComputationVerifier getMultiComputationVerifier()
	{
		if (verifier instanceof MultiComputationVerifier)
		{
			return (MultiComputationVerifier)verifier;
		}
		
		return null; 
	}
	
	/**
	 * Call this before adding children, so that sourceId is set for stamping external ones.
	 */
	public void updateFromVerifier()
	{
		super.updateFromVerifier();
		
		MultiComputationVerifier multiComputaionVerifier = getMultiComputationVerifier();
		if (multiComputaionVerifier != null)
		{
			setInternalVerifiers(multiComputaionVerifier.getInternalVerifiers());
			
			setSourceId(multiComputaionVerifier.getXplgObjectId());
			setSourceType(multiComputaionVerifier.getXplgObjectType());
		}
	}
	
	protected void initVerifier()
	{
		super.initVerifier();
		
		MultiComputationVerifier multiComputaionVerifier = getMultiComputationVerifier();
		if (multiComputaionVerifier != null)
		{
			multiComputaionVerifier.setInternalVerifiers(getInternalVerifiers());
		}
	}	
	
    public Verifier getVerifier()
    {
    	return getMultiComputationVerifier();
    }

    public void setMultiVerifier(MultiComputationVerifier verifier)
    {
    	super.setVerifier(verifier);
    }
    
    /**
     * A non-MultiComputationVerifier argument is ignored, and the previously held verifier stays.
     */
    public void setVerifier(Verifier verifier)
    {
    	if (verifier instanceof MultiComputationVerifier)
    	{
    		setMultiVerifier((MultiComputationVerifier)verifier);
    	}
    }
    
    public List getInternalVerifiers()
    {
    	return internalVerifiers;
    }

    /**
     * Returns null when no id matches, because each mismatch resets the variable.
     */
    public ComputationVerifier getInternalVerifier(String id)
    {
    	ComputationVerifier internalVerifier = null;
    	
    	for (int i=0; i < internalVerifiers.size(); i++)
    	{
    		internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
    		if (internalVerifier.getId().equals(id))
    		{
    			break;
    		}
    		else
    		{
    			internalVerifier = null;
    		}
    	}
    	
    	return internalVerifier;    	
    }

	
    public void setInternalVerifiers(List internalVerifiers)
    {
    	this.internalVerifiers = internalVerifiers;
    }
    

    public void addInternalVerifier(ComputationVerifier internalVerifier)
    {
        // Only external children are stamped, and only when sourceId is non-empty; unlike the
        // verifier's addInternalVerifier, duplicate ids are not checked here.
        if (internalVerifier.isExternal() && sourceId != null && sourceId.length() > 0 )
        {
            internalVerifier.setSourceId(sourceId);
            internalVerifier.setSourceType(sourceType);
        }
    	internalVerifiers.add(internalVerifier);
    }



    /**
     * Removes the first child with the id; no match leaves the list unchanged.
     */
    public void removeInternalVerifier(String id)
    {
    	ComputationVerifier internalVerifier = null;
    	    	
    	for (int i=0; i < internalVerifiers.size(); i++)
    	{
    		internalVerifier = (ComputationVerifier)internalVerifiers.get(i);
    		if (internalVerifier.getId().equals(id))
    		{
    			internalVerifiers.remove(i);
    			break;
    		}
    	}    	
    }
    
	public String getSourceId()
	{
		return sourceId;
	}

	
	
	public void setSourceId(String sourceId)
	{
		this.sourceId = sourceId;
	}

	
	public String getSourceType()
	{
		return sourceType;
	}

	
	public void setSourceType(String sourceType)
	{
		this.sourceType = sourceType;
	}

}
