/*
 * Base for media types. It keeps the shared name, description, messages and control files, and
 * creates a configured instance from an XML element by its classKey. The putFileAtLocation
 * overloads all route to one abstract form that subclasses implement. verify and stop are built on
 * connect and close, and status messages are written by overwriting a given file. For cloud
 * accounts, it looks up the owning account in the address book and asks the cloud manager for the
 * instance's host address.
 */
package zalmerio.eye.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.cloud.CloudManager;

public abstract class AbstractMedia implements Media 
{		
    public static final String MEDIA_ELE = "Media";
    public static final String CLASS_KEY_ATT = "classKey";
        
	protected String errorMessage;
	protected String warningMessage;
    	    
	protected String mediaName;
	protected String description;
	protected boolean logEnabled;
    
    /**
     * Control files that signal state on disk. They all start null, and stopFileExists checks only
     * the stop file.
     */
    protected File statusFile=null;
    protected File inProcessFile=null;
    protected File stopFile=null;
    protected File failedFile=null;
        
    protected boolean isDuringAdministration;
    
	public AbstractMedia()
	{ 
        this.errorMessage = "";
        this.warningMessage = "";
        this.mediaName = "";
		this.description = "";	
		this.logEnabled = true;
        this.statusFile = null;
        this.inProcessFile = null;
        this.stopFile = null;
        this.failedFile = null;
        this.isDuringAdministration = false;
		
	}	   
	
		
	
	public void setConfiguration(Element elem)
	{
		
	}
    
    public Element getConfiguration(Document doc)
    {
        // Records only the concrete class name, under the same attribute that createMedia reads.
        Element elem = doc.createElement(MEDIA_ELE);
        elem.setAttribute(CLASS_KEY_ATT, this.getClass().getName());          
		
        return elem;
    }   
		
		
	public static Media createMedia(Element elem)
	{
		// Returns null when the class cannot be created; setConfiguration is applied only to a
		// created instance.
		Media result = (Media)ClassResourceManager.createObject(elem.getAttribute(CLASS_KEY_ATT));
		if(result != null)
			result.setConfiguration(elem);
				
		return result;
	}		
	
	public boolean send(File file)
	{ 
		// Media types that can send must override this, since the base version always throws.
		throw new UnsupportedOperationException("Media doesn't support send operation"); 
	}
	
    	
	public boolean isRunning()
    {        
		return false;        
    }
    
    
	public String getLastErrorMessage() 
    {
		return this.errorMessage;
	}
	
	public String getLastWarningMessage()
    {
		return this.warningMessage;
	}
	
		
	public String getMediaName() 
    {
		return this.mediaName;
	}
    public void setMediaName(String medName)
    {
        this.mediaName = medName;
    }
		
	public String getDescription() 
    {
		return this.description;
	}
    public void setDescription(String desc)
    {
        this.description = desc;
    }
		
	public boolean isLogEnabled() 
    {
		return this.logEnabled;
	}
    public void setLogEnabled(boolean isLog)
    {
        this.logEnabled = isLog;
    }	
		
	
    public MediaFileLocationResult putFileAtLocation(MediaFileLocationQuery query)
    {
        MediaFileLocationResult result = new MediaFileLocationResult();
        // A null query yields a result whose succeeded flag was never set here.
        if(query != null)
        {
            boolean suc = this.putFileAtLocation( query.getSource(), query.getFileName(), query.getTargetFile(), 
				query.getFilterCol(), query.getDataToFetch() );
                                    
            result.setSucceeded(suc);
        }

        return result;
    }
	
	public boolean putFileAtLocation(String source, String fileName, File targetFile)
	{    
        return this.putFileAtLocation(source, fileName, targetFile, null);
	}
	
	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol)
    { 
        // The shorter overloads fill in a null filter collection and a dataToFetch of -1 before
        // reaching the abstract form.
        return this.putFileAtLocation(source, fileName, targetFile, filterCol, -1);
    }
	
	
	public abstract boolean putFileAtLocation(
        String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch);
		
		
	public boolean verify(Account account)
	{
		return this.verify(account, false);
	}
	
	
	public boolean verify(Account account, boolean debugMode)
	{
        // Succeeds only when the account is non-null and connect returns true, and the connection
        // is then closed at once.
        if ((account != null) && connect(account))
        {
            close();
            return true;
        }
        return false;
	}
    
    
    public boolean stopFileExists() 
    {
        return ((stopFile != null ) && stopFile.exists());
    }    
    
    public boolean isStopSupported()
    {
        return false;
    } 
    
    public boolean stop()
    {
        // Stopping here is just closing the connection, even though isStopSupported reports false.
        return close();
    }
    
    public boolean isDuringAdministration()
    {
        return this.isDuringAdministration;
    }
    public void setIsDuringAdministration(boolean isDuring)
    {
        this.isDuringAdministration = isDuring;
    }
    
    public boolean isStopped()
    {
        return false;
    }
    
    
    public void updateStatusFile(File statusFile, String msg){
        // Writes to the file passed in, not to the statusFile field. A null file does nothing.
        if(statusFile == null)
            return;
        
        PrintWriter pw=null;
        try{
            // FileOutputStream truncates, so the file holds only the latest message. Write
            // failures are swallowed, and the close in finally also absorbs the error when the
            // writer was never created.
            pw = new PrintWriter(new FileOutputStream(statusFile));
            pw.print(msg);
            pw.flush();
        }catch(Exception e){
        
        }finally{
            try{
                pw.close();
            }catch(Exception ex){
            } 
        }
    }    
        
    
    public boolean useDefaultFileName()
    {
        return false;
    }
    
    
    // getters and setters
    
    public File getStatusFile() 
    {
        return statusFile;
    }

    public void setStatusFile(File statusFile) 
    {
        this.statusFile = statusFile;
    }

    
    public File getStopFile() 
    {
        return stopFile;
    }

    public void setStopFile( File stopFile ) 
    {
        this.stopFile = stopFile;
    }   
    
    public File getInProcessFile() 
    {
        return inProcessFile;
    }

    public void setInProcessFile( File inProcessFile ) 
    {
        this.inProcessFile = inProcessFile;
    }
    
    
    public File getFailedFile() 
    {
        return failedFile;
    }

    public void setFailedFile( File failedFile ) 
    {
        this.failedFile = failedFile;
    }
    
    
    protected String getCloudInstanceHostAddress(Account account)
    {
        // Returns null unless the account is a cloud instance with both ids set and its cloud
        // account id is found in the address book.
        if(account.isCloudInstance())
        {
            String cloudAccountId = account.getCloudAccountId(), 
                cloudInstanceId = account.getCloudInstanceId();
            
            if(cloudAccountId != null && cloudInstanceId != null)
            {

                AddressBook ab = AddressBook.getInstance();                
                Account cloudAccount = ab.getAccountById(cloudAccountId);
                if(cloudAccount != null)
                {
                    CloudManager manager = CloudManager.getInstance(); 
                    return manager.getCloudInstanceHostAddress(cloudAccount, cloudInstanceId);
                }
            }
        }
        
        return null;
    }
}
