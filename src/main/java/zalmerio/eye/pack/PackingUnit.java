/*
 * Base for packing units that describe one entity's archive content and write it out. A subclass's
 * scanEntityForPackInfo fills confEntry, metaInfo, xmlInfo and the packsList of file, property and
 * XML entries. packAllToArchiveFile then runs that scan, hands each entry to an ArchiveService and
 * recurses into subPackUnits. Import goes the other way through unpackFromData, and flags such as
 * onlyConfiguration, overrideConfImage and forceCreateChild are set by parent units on the units
 * they create.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import zalmerio.config.image.ConfigurationImageBuilder;
import zalmerio.eye.common.JobStatus;

/**
 * 
 * <br>
 * This class represents an abstract instance of physical pack that contains
 * the an entity i.e. of type Log, Module or a configuration Image. <br>
 * According the the entity it contains little tricks of functionality
 * 
 * <br>It holds meta information concerning the entity. The instance holds both internal
 * information of the entity and pack-able type of it.
 *
 *
 */

public abstract class PackingUnit
{
    /**
     * Inner (non-static) classes, so instances are created from a PackingUnit instance, as
     * ModulePackingUnit does with new XMLInfo(). A PackInfo is one file, added to the archive
     * under its name and path.
     */
    public class PackInfo
    {
       public String path;
       public String name;
       public File file;
    }
    
    /**
     * Properties entry stored under name, with header passed along to the archive.
     */
    public class MetaInfo
    {
       public Properties prop;
       public String name;
       public String header;
    }
    
    /**
     * DOM document stored as an XML entry under name.
     */
    public class XMLInfo
    {
       public Document doc;
       public String name;
       public String header;
    }
    
    protected PackInfo confEntry = null;
    protected MetaInfo metaInfo = null;
    protected XMLInfo xmlInfo = null;
    /**
     * Holds PackInfo, MetaInfo and XMLInfo objects mixed together. packAllToArchiveFile checks
     * each one's type, and anything else, including null, is skipped. Scans append to this list,
     * so reset gives an empty one before a new scan.
     */
    protected LinkedList packsList = null;
    protected LinkedList subPackUnits = null;
    protected boolean onlyConfiguration = false;
    protected String rootPath = null;
    protected String id = null;
    protected String type = null;
    protected static final String TYPE="type";
    protected static final String META_NAME = "metaInfo";
    protected static final String CONF_NAME = "conf";
    
    
    protected Properties properties = null;
    protected boolean overrideConfImage = false;
    protected boolean isImport = true;
    
    protected JobStatus status = null;
    
    /**
     * The default of -1 is handed unchanged to inner units by ModulePackingUnit.
     */
    protected long filesFromLast = -1;
    
    protected boolean packOnlineData = false;
    
    
    /**
     * Log output is filed under the ConfigurationImageBuilder category, not under the subclass.
     */
    protected Logger log = Logger.getLogger(ConfigurationImageBuilder.class);
    
    protected PackingUnit()
    { 
        packsList = new LinkedList();
        subPackUnits = new LinkedList();
        status = new JobStatus();
    }
    
    public void setType(String _type)
    {
        type = _type;    
    }
    
    public String getType()
    {
        return type;
    }
    
    public List getPackList()
    {
        return packsList;
    }
    
    public void setId(String _id)
    {
        id = _id;
    }
    
    public String getId()
    {
        return id;
    }
    
    public void setRootPath(String _root)
    {
        rootPath = _root;
    }
    
    public String getRootPath()
    {
        return rootPath;
    }

    public MetaInfo getMetaInfo()
    {
    	return metaInfo;
    }
    
    /**
     * The scan always runs first, so callers do not call scanEntityForPackInfo themselves; conf,
     * meta and XML entries are written before the pack list. With onlyConfiguration set, pack list
     * entries are skipped, but sub units still run, each given this unit's flag and scanning
     * itself.
     */
    public void packAllToArchiveFile(ArchiveService arch) throws Exception
    {
        scanEntityForPackInfo();
        Object obj =  null;
        status.setCurrentStatus("Preparing archive");
        
        if(confEntry != null)
        {
        	if(arch.containEntry(confEntry.path, confEntry.name));
        		
        	arch.addFileToArchive(confEntry.file, confEntry.name, confEntry.path);
        }
        if(metaInfo != null) arch.addPropertiesEntryToArchive
        									(metaInfo.name, metaInfo.prop, metaInfo.header);
        if(xmlInfo != null) arch.addXMLEntryToArchive
        									(xmlInfo.name, xmlInfo.doc, xmlInfo.header);
        if(!onlyConfiguration)
        {
	        for(int i = 0; i < packsList.size(); i++)
	        {
	            obj = packsList.get(i);
	            if(obj instanceof PackingUnit.PackInfo)
	            {
	                PackingUnit.PackInfo tep = (PackingUnit.PackInfo)obj;
	                arch.addFileToArchive(tep.file,tep.name,tep.path);
	            }
	            else if(obj instanceof PackingUnit.MetaInfo)
	            {
	                PackingUnit.MetaInfo tep = (PackingUnit.MetaInfo)obj;
	                arch.addPropertiesEntryToArchive(tep.name, tep.prop, tep.header);
	            }
	            else if(obj instanceof PackingUnit.XMLInfo)
	            {
	                // An XML entry that fails to write is ignored, and the loop continues with the
	                // next entry.
	                try
	                {
		            	PackingUnit.XMLInfo tep = (PackingUnit.XMLInfo)obj;
		            	arch.addXMLEntryToArchive(tep.name,tep.doc,tep.header);
	                }catch(Exception ex){}
	            	
	            }
	        }
        }
        PackingUnit pu = null;
        for(int i = 0; i < subPackUnits.size(); i++)
        {
            pu = (PackingUnit)subPackUnits.get(i);
            pu.setOnlyConfiguration(isOnlyConfiguration());
            pu.packAllToArchiveFile(arch);
        }
    }

    public abstract void scanEntityForPackInfo() throws Exception;
    
    public abstract void unpackFromData(String directory) throws Exception;
    
    public void setData(Object object) throws Exception
    {
    }

    public boolean isOnlyConfiguration() 
    {
        return onlyConfiguration;
    }

    public void setOnlyConfiguration(boolean onlyConfiguration) 
    {
        this.onlyConfiguration = onlyConfiguration;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public boolean isOverrideConfImage() {
        return overrideConfImage;
    }

    public void setOverrideConfImage(boolean overrideConfImage) {
        this.overrideConfImage = overrideConfImage;
    }

    public boolean isImport() {
        return isImport;
    }

    public void setImport(boolean isImport) {
        this.isImport = isImport;
    }
  
    
    
    /**
     * Resets the entry Lists for the meta info scan 
     */
    public void reset()
    {
        // New lists rather than cleared ones, so a list already returned by getPackList keeps its
        // old entries.
        packsList = new LinkedList();
        subPackUnits = new LinkedList();
    }
    
    protected boolean forceCreateChild = false;
    public boolean isForceCreateChild() {
        return forceCreateChild;
    }
    public void setForceCreateChild(boolean forceCreateChild) {
        this.forceCreateChild = forceCreateChild;
    }
	public PackingUnit.PackInfo getConfEntry() {
		return confEntry;
	}
	public JobStatus getStatus() {
		return status;
	}
	public void setStatus(JobStatus status) {
		this.status = status;
	}
    public String getCurrentStatus()
    {
        // Null when no JobStatus is set, for example after setStatus(null).
        if(status != null) return status.getCurrentStatus();
        return null;
    }
    public long getFilesFromLast() {
        return filesFromLast;
    }
    public void setFilesFromLast(long filesFromLast) {
        this.filesFromLast = filesFromLast;
    }
    public boolean isPackOnlineData() {
        return packOnlineData;
    }
    public void setPackOnlineData(boolean packOnlineData) {
        this.packOnlineData = packOnlineData;
    }
    
}
