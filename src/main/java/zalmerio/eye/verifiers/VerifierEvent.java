/*
 * Carries a verifier, its result, optional properties and a properties directory to listeners.
 * clone is shallow, so a copy shares the same Verifier, result, Properties and File objects. clone
 * returns null if cloning is not supported.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.util.Properties;

public class VerifierEvent implements Cloneable
{
	protected Verifier verify = null;

	protected VerifierResult result = null;

	protected Properties eventProperties = null;
	
	protected File propertiesDir = null;

	/**
	 * This form leaves eventProperties null; propertiesDir starts out null in both constructors.
	 */
	public VerifierEvent(Verifier verify, VerifierResult result)
	{
		this(verify, result, null);
	}

	public VerifierEvent(Verifier verify, VerifierResult result, Properties eventProperties)
	{
		this.verify = verify;
		this.result = result;
		this.eventProperties = eventProperties;
	}
	
	public Verifier getVerifier()
	{
		return verify;
	}

	public VerifierResult getVerifierResult()
	{
		return result;
	}

	public Properties getEventProperties()
	{
		return eventProperties;
	}

	public void setEventProperties(Properties eventProperties)
	{
		this.eventProperties = eventProperties;
	}

	public File getPropertiesDir() 
	{
		return propertiesDir;
	}

	public void setPropertiesDir(File propertiesDir)
	{
		this.propertiesDir = propertiesDir;
	}

	public Object clone()
	{
		VerifierEvent result = null;
		try
		{
			result = (VerifierEvent) super.clone();
		}
		catch (CloneNotSupportedException e)
		{

		}

		return result;
	}

}
