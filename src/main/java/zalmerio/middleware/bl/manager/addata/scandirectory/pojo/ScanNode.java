package zalmerio.middleware.bl.manager.addata.scandirectory.pojo;

/**
 * One node of the scan directory tree for the scanDirectory API: a folder, or a log found by the
 * scan with its file name pattern and source type.
 */
public class ScanNode
{
	protected String id;  //Node id, with every non word character replaced by '_'
	protected String name;
	protected String description;
	protected String type;  //Log or Folder
	protected String fileNamePattern;  //Log nodes only
	protected String sourceType;  //Log nodes only: the template name of the log
	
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
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	public String getFileNamePattern()
	{
		return fileNamePattern;
	}
	public void setFileNamePattern(String fileNamePattern)
	{
		this.fileNamePattern = fileNamePattern;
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
