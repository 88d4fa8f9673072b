package zalmerio.eye.admin.wizards.common.signatures.helpers;

import java.io.Serializable;

/**
 * An application found by a wizard signature: the wizard that found it, its id, name, version
 * and path, and whether it can be executed (with the reason when not).
 */
public class ApplicationSignature implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String wizardId;
	protected String id;
	protected String name;
	protected String version;
	protected String path;
	protected boolean canBeExecuted = true;
	protected String message;

	public ApplicationSignature()
	{
	}

	public String getWizardId()
	{
		return wizardId;
	}

	public void setWizardId(String wizardId)
	{
		this.wizardId = wizardId;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public boolean isCanBeExecuted()
	{
		return canBeExecuted;
	}

	public void setCanBeExecuted(boolean canBeExecuted)
	{
		this.canBeExecuted = canBeExecuted;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String toString()
	{
		return "ApplicationSignature[wizard=" + wizardId + ", id=" + id + ", name=" + name + ", version=" + version + ", path=" + path + "]";
	}
}
