/*
 * Builds and registers a log browser (LogBrowsingManager) for one wizard step from a
 * WizardConfigurationDataInfo. updateCurrentData picks a builder by the wizard account type
 * ("ssh", "hdfs", "external", otherwise the plain file builder). Each build path seeds the builder
 * from an optional log template file, lets the configuration info override name, description and
 * file patterns, applies dashboard flags from the global configuration, then builds the log. The
 * built log is renumbered if its id is already in use, merged with the wizard's data repository,
 * stored as this node's value and recorded in the wizard info under its group. Exceptions inside
 * the four build methods are printed and swallowed, so they never reach the caller.
 */
package zalmerio.eye.admin.wizards.common.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.ExternalMediaLogBuilder;
import zalmerio.eye.admin.builders.HdfsSimpleBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.SshSimpleBuilder;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.repository.DataRepository;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.template.log.LogTemplate;

/**
 * Wizard node whose value is a log browser built from configuration info; the inherited
 * wizardInfo, id and groupId fields tie the built log to the running wizard.
 */
public class WizardConfigureNode extends WizardLogNode
{
  /** configuration information */
  protected WizardConfigurationDataInfo info;

  /**
   * Create wizard configuration node
   *
   *
   * @param info configuration information
   */
  public WizardConfigureNode(WizardConfigurationDataInfo info)
  {
    // Delegates so the node's name and description come from the info both at creation and on
    // later resets.
    setConfigurationInfo(info);
  }

  /**
   * Set configuration information
   *
   * @param info configuration information
   */
  public void setConfigurationInfo(WizardConfigurationDataInfo info)
  {
    this.info = info;
    // The node's log info takes the configuration's name and description, with null as the third
    // argument; info must be non-null, or the getters throw NullPointerException.
    setLogInfo(info.getName(), info.getDescription(), null);
  }

  /**
   * Update log browser
   *
   * @throws Exception
   */
  @Override
  protected void updateCurrentData(HashMap map) throws Exception
  {
    // The map argument is not used; both overloads rebuild the log the same way.
    updateCurrentData();
  }

  /**
   * Update log browser
   *
   * @throws Exception
   */
  @Override
  protected void updateCurrentData() throws Exception
  {
	  // The account type chooses the build path. "ssh", "hdfs" and "external" each get their own
	  // builder. No wizardInfo, no account, or any other type (including "winAuthentication") goes
	  // to the plain builder, which handles that type itself.
	  Account acc = wizardInfo != null ? wizardInfo.getAccount() : null;
	  if(acc!=null && acc.getType().equals("ssh"))
		  updateSshLogBrowser();
	  else if(acc!=null && acc.getType().equals("hdfs"))
		  updateHdfsLogBrowser();
	  else if(acc!=null && acc.getType().equals("external"))
		  updateExternalMediaLogBrowser();
	  else
		  updateLogBrowser();
	  
	  // The parent update runs after the build path, so setValue and the wizard registrations are
	  // already done.
	  super.updateCurrentData();
  }
  
  /**
   * Update log browser
   *
   * @throws Exception
   */
  protected void updateLogBrowser() throws Exception
  {
    // Without configuration info there is nothing to build, and the node keeps its previous value.
    if(info==null)
      return;
    
    // Every failure below, from template loading to registration, is printed and swallowed. A
    // failure before setValue leaves the node's value unchanged, and the declared Exception never
    // escapes from this block.
    try{
    LogBrowsingManager lbm = null;
    SimpleLogBrowserBuilder simpleBuilder = new SimpleLogBrowserBuilder();
    String templatePath = info.getTemplatePath();
    if(templatePath!=null)
    {
    	// The template path is resolved relative to the wizard's own folder: the wizard root path
    	// joined with wizardInfo's wizard path. If the file is missing, the build falls back to
    	// the info's head converters.
    	File templateFile = new File(WizardManager.WIZARD_DIR_PATH + wizardInfo.getWizardPath(), templatePath);
    	if(templateFile.exists())
    	{
    		SiteManagment mgmt = SiteManagment.getInstance();
    		TemplateManager tmgr = mgmt.getTemplateManager();
    		// The template manager's result is cast to LogTemplate, and createLogFromTemplate
    		// gives a prototype log whose settings seed the builder.
    		LogTemplate template = (LogTemplate)tmgr.getTemplateFromFile(templateFile);
    		if(template!=null)
    		{
    			lbm = template.createLogFromTemplate();    			
    		}
    	}
    }     
     
    //Update builder
    if(lbm!=null)
    {
    	// Template settings are copied first, so the info values applied further down override the
    	// name, description and file pattern.
    	simpleBuilder.setIgnoreUnparsedRecords(LogAdminHelper.isIgnoreUnparsedRecords(lbm));
        simpleBuilder.setUpdateLinesNumber(false);
    	simpleBuilder.setDataSourceFactory(LogAdminHelper.dataSourceFactory(lbm));
        simpleBuilder.setName(lbm.getName());
        simpleBuilder.setNameExprList(LogAdminHelper.getLogNerxprList(lbm));
        List l = LogAdminHelper.getLogFilesPattern(lbm);
        // Only the first file pattern of the template is kept; an empty list leaves the builder's
        // pattern untouched.
        if(l.size()>0)    
        simpleBuilder.setLogsFileNamePattern((String)l.get(0));
    	simpleBuilder.setRecordPattern(LogAdminHelper.getZalmerioPattern(lbm));       
        simpleBuilder.setLogDescription(lbm.getDescription());
        // A template that uses the default time zone is passed as the literal "default"; only an
        // explicit zone is passed by its id, such as "Europe/Paris".
        simpleBuilder.setTimeZoneId(lbm.isUsingDefaultTimeZone()?"default":lbm.getTimeZone().getID());
        simpleBuilder.setCharset(lbm.getCharset());        
        simpleBuilder.setLineReaderConfig(LogAdminHelper.getLineReaderConfig(lbm));

    } else
    {
	    // With no template log, the info's head converters define the record format.
	    ZalmerioConverter[] converters = info.getHeadConverter();
	    if(converters!=null)
	    {
	    	// clearPatterns runs before the converters are added, so the converters replace the
	    	// builder's existing patterns instead of adding to them. A null array keeps the
	    	// builder's defaults.
	    	simpleBuilder.clearPatterns();
		    for(int i=0; i<converters.length; i++)
		    {
		    	simpleBuilder.addHeadConverter(converters[i]);
		    }
	    }
    }

    if(info.getName()!=null)    
    simpleBuilder.setName(info.getName());
    if(info.getDescription()!=null)
    simpleBuilder.setLogDescription(info.getDescription());
    // A file directory replaces any name expression list from the template with a single
    // expression for that directory and pattern, with dynamic type 0. The logs directory is set as
    // well.
    if(info.getFileDir()!=null) {
        ArrayList nameExprList=new ArrayList();
        NameExpression nameExpr=new NameExpression();
        nameExpr.setDirectory(info.getFileDir());
        String namePatternStr=info.getFileNamePattern();
        nameExpr.setZalmerioNamePatternsStr(namePatternStr);
        nameExpr.setLogDynamicType(0);
        nameExprList.add(nameExpr);
        simpleBuilder.setNameExprList(nameExprList);

        simpleBuilder.setLogsDirectory(info.getFileDir());
        
    }
    // Set apart from the directory check, so a pattern without a directory still overrides the
    // template's pattern.
    if(info.getFileNamePattern()!=null)    
    simpleBuilder.setLogsFileNamePattern(info.getFileNamePattern());
    // On this path, dynamic files and repository info are always applied; the remote paths set
    // them only when their account check passes.
    simpleBuilder.setDynamicFiles(info.isDynamicFile());
    
    simpleBuilder.setRepositoryInfo(info.getRepInfo());
    simpleBuilder.setUpdateLinesNumber(false);
    simpleBuilder.setComputeStatistics(true);
    //read 'useInDashboard'
	boolean useInDashboard = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("useInDashboard", true);
	simpleBuilder.setUseInDashboard(useInDashboard);		
	//read 'useInDashboardTask'
	boolean useInDashboardTask = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("useInDashboardTask", false);
	simpleBuilder.setUseInDashboardTask(useInDashboardTask);					       
	simpleBuilder.setUseIndexing(true);
    if(info.getHeaderPattern()!=null)    
    {
    	simpleBuilder.setHeaderPattern(info.getHeaderPattern());
    	// The number of records to check goes with the header pattern, so both are set only when a
    	// header pattern exists.
    	simpleBuilder.setHeaderCheckNumOfRecords(info.getRecordsToCheck());
    }
    
    // updateBuilder must run after every setter above. The log read on the next line is the
    // builder's product and replaces the template log.
    simpleBuilder.updateBuilder();
    lbm = simpleBuilder.getLogBrowserManager();
	// Renumbering comes before repository registration and the wizard records, so they all see the
	// final id.
	updateLbmId(lbm);
	addToRepositoryMap(lbm);
    if(wizardInfo!=null)
    {
    	DataRepository dataRep = wizardInfo.getDataRepository();    	
    	// The repository result replaces lbm, so every later step works on the repository-updated
    	// log.
    	lbm = updateLbmFromRepository(lbm, dataRep, info.allowLogPatternOverride);
    }    
	// Windows authentication accounts reach this path through the dispatch's fallback; here the
	// account is cast to AuthenticationAccount and attached to the built log.
	if(wizardInfo!=null && wizardInfo.getAccount()!=null &&
		 wizardInfo.getAccount().getType().equals("winAuthentication"))
		LogAdminHelper.setAuthenticationAccount(lbm, (AuthenticationAccount)wizardInfo.getAccount());	
    setValue(lbm);
    // The node id is set only once, from the first successful build. Later rebuilds keep it even
    // if the log received a new id.
    if(id==null)
    id = lbm.getId();
    wizardInfo.addCreatedLog(lbm);
    // Group links are recorded in both directions: log id to group, and group to log id.
    wizardInfo.addLogIdToGroupId(lbm.getId(), groupId);
    wizardInfo.addGroupIdToLbmId(groupId, lbm.getId());	
    } catch(Exception e)
    {
    	e.printStackTrace();
    }
  }
  
  /**
   * Update log browser
   *
   * @throws Exception
   */
  protected void updateSshLogBrowser() throws Exception
  {
    if(info==null)
      return;
    
    try{
    LogBrowsingManager lbm = null;
    // The builder comes from the factory under the type name "SshLog" and is cast. If the factory
    // returns another builder type for that name, the cast fails inside the try.
    SshSimpleBuilder simpleBuilder = (SshSimpleBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("SshLog");
    String templatePath = info.getTemplatePath();
    if(templatePath!=null)
    {
    	File templateFile = new File(WizardManager.WIZARD_DIR_PATH + wizardInfo.getWizardPath(), templatePath);
    	System.out.println("templateFile = "+templateFile);
    	if(templateFile.exists())
    	{
    		SiteManagment mgmt = SiteManagment.getInstance();
    		TemplateManager tmgr = mgmt.getTemplateManager();
    		LogTemplate template = (LogTemplate)tmgr.getTemplateFromFile(templateFile);
    		if(template!=null)
    		{
    			lbm = template.createLogFromTemplate();    			
    		}
    	}
    }     
     
    //Update builder
    MergeIndexing indexing = null;
    // Merge indexing, record mask and customization are taken from the template log and reapplied
    // after updateBuilder, because the template log itself is replaced by the builder's product.
    RecordMask recordMask = null;
    CustomizationManager cust = null;
    if(lbm!=null)
    {
    	simpleBuilder.setIgnoreUnparsedRecords(LogAdminHelper.isIgnoreUnparsedRecords(lbm));
        simpleBuilder.setUpdateLinesNumber(false);
    	simpleBuilder.setDataSourceFactory(LogAdminHelper.dataSourceFactory(lbm));
        simpleBuilder.setName(lbm.getName());
        // Remote source locations come from the template here, where the plain path uses the name
        // expression list.
        simpleBuilder.setSourceLocationList(LogAdminHelper.getLogLocations(lbm));
        List l = LogAdminHelper.getLogFilesPattern(lbm);
        if(l.size()>0)    
        simpleBuilder.setLogsFileNamePattern((String)l.get(0));
    	simpleBuilder.setRecordPattern(LogAdminHelper.getZalmerioPattern(lbm));       
        simpleBuilder.setLogDescription(lbm.getDescription());
        simpleBuilder.setTimeZoneId(lbm.isUsingDefaultTimeZone()?"default":lbm.getTimeZone().getID());
        simpleBuilder.setCharset(lbm.getCharset());        
        simpleBuilder.setLineReaderConfig(LogAdminHelper.getLineReaderConfig(lbm));
    	indexing = LogAdminHelper.getMergeIndexing(lbm);
    	recordMask = lbm.getRecordMask();
    	cust = lbm.getCustomizationManager();        
    }
    else
    {
	    ZalmerioConverter[] converters = info.getHeadConverter();
	    if(converters!=null)
	    {
	    	simpleBuilder.clearPatterns();
		    for(int i=0; i<converters.length; i++)
		    {
		    	simpleBuilder.addHeadConverter(converters[i]);
		    }
	    }
    }

    if(info.getName()!=null)    
    simpleBuilder.setName(info.getName());
    if(info.getDescription()!=null)
    simpleBuilder.setLogDescription(info.getDescription());
    if(info.getFileDir()!=null) 
    {
	    // The name expression holds the pattern both as a string and as a one-item list; a null
	    // pattern becomes a null list entry.
	    NameExpression nexp = new NameExpression();
	    nexp.setDirectory(info.getFileDir());
	    nexp.setZalmerioNamePatternsStr(info.getFileNamePattern());
	    List l = new LinkedList();
	    l.add(info.getFileNamePattern());	    
	    nexp.setZalmerioPatternList(l);
	    ArrayList nexprList = new ArrayList();
	    nexprList.add(nexp);
	    simpleBuilder.setNameExprList(nexprList);         
    }
    if(info.getFileNamePattern()!=null)    
    simpleBuilder.setLogsFileNamePattern(info.getFileNamePattern());
    // Remote access is set up only when the info has an account and a non-empty actual file path.
    // Otherwise this path sets neither dynamic files nor repository info.
    if(info.getAccount()!=null && info.getActualFilePath()!=null && info.getActualFilePath().length()>0)
    {
	    Media med = MediaManager.newInstace().getMediaByType("SshMedia");
	    // Download is turned off, the refresh interval is set to -1, and the source location is
	    // the info's directory.
	    simpleBuilder.setDownloadFiles(false);
	    simpleBuilder.setMedia(med);
	    simpleBuilder.setAccount(info.getAccount());
	    simpleBuilder.setRefreshInterval(-1L);
	    simpleBuilder.setSourceLocation(info.getFileDir());
	    simpleBuilder.setDynamicFiles(info.isDynamicFile());
	    
	    simpleBuilder.setRepositoryInfo(info.getRepInfo());
    }
    simpleBuilder.setUpdateLinesNumber(false);
    simpleBuilder.setComputeStatistics(true);
    //read 'useInDashboard'
	boolean useInDashboard = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("useInDashboard", true);
	simpleBuilder.setUseInDashboard(useInDashboard);		
	//read 'useInDashboardTask'
	boolean useInDashboardTask = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("useInDashboardTask", false);
	simpleBuilder.setUseInDashboardTask(useInDashboardTask);					       
	simpleBuilder.setUseIndexing(true);
    if(info.getHeaderPattern()!=null)    
    {
    	simpleBuilder.setHeaderPattern(info.getHeaderPattern());
    	simpleBuilder.setHeaderCheckNumOfRecords(info.getRecordsToCheck());
    }
    
    simpleBuilder.updateBuilder();
    lbm = simpleBuilder.getLogBrowserManager();
    // Each template setting is reapplied to the built log only if the template had one; without a
    // template all three are skipped.
    if(indexing!=null)
    	LogAdminHelper.setMergeIndexing(lbm, indexing);        
    if(recordMask!=null)
    	lbm.setRecordMask(recordMask);    
    if(cust!=null)
    	lbm.setCustomizationManager(cust);
    	
    // Same order as the plain path: the id is settled before the log is registered anywhere.
    updateLbmId(lbm);
    addToRepositoryMap(lbm);
    if(wizardInfo!=null)
    {
    	DataRepository dataRep = wizardInfo.getDataRepository();    	
    	lbm = updateLbmFromRepository(lbm, dataRep, info.allowLogPatternOverride);
    }    
    setValue(lbm);
    if(id==null)
    id = lbm.getId();
    wizardInfo.addCreatedLog(lbm);
    wizardInfo.addLogIdToGroupId(lbm.getId(), groupId);
    wizardInfo.addGroupIdToLbmId(groupId, lbm.getId());	
    } catch(Exception e)
    {
    	e.printStackTrace();
    }
  }
  
  

  /**
   * Update log browser
   *
   * @throws Exception
   */
  protected void updateHdfsLogBrowser() throws Exception
  {
    if(info==null)
      return;
    
    try{
    LogBrowsingManager lbm = null;
    // Same flow as the SSH path, but with the "HdfsLog" builder and no source location list from
    // the template.
    HdfsSimpleBuilder simpleBuilder = (HdfsSimpleBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("HdfsLog");
    String templatePath = info.getTemplatePath();
    if(templatePath!=null)
    {
    	File templateFile = new File(WizardManager.WIZARD_DIR_PATH + wizardInfo.getWizardPath(), templatePath);
    	System.out.println("templateFile = "+templateFile);
    	if(templateFile.exists())
    	{
    		SiteManagment mgmt = SiteManagment.getInstance();
    		TemplateManager tmgr = mgmt.getTemplateManager();
    		LogTemplate template = (LogTemplate)tmgr.getTemplateFromFile(templateFile);
    		if(template!=null)
    		{
    			lbm = template.createLogFromTemplate();    			
    		}
    	}
    }     
     
    //Update builder
    MergeIndexing indexing = null;
    RecordMask recordMask = null;
    CustomizationManager cust = null;
    if(lbm!=null)
    {
    	simpleBuilder.setIgnoreUnparsedRecords(LogAdminHelper.isIgnoreUnparsedRecords(lbm));
        simpleBuilder.setUpdateLinesNumber(false);
    	simpleBuilder.setDataSourceFactory(LogAdminHelper.dataSourceFactory(lbm));
        simpleBuilder.setName(lbm.getName());
        List l = LogAdminHelper.getLogFilesPattern(lbm);
        if(l.size()>0)    
        {
        	simpleBuilder.setLogsFileNamePattern((String)l.get(0));
        	// The template's name expressions are taken only when the template has at least one
        	// file pattern.
        	simpleBuilder.setNameExprList(LogAdminHelper.getLogNerxprList(lbm));
        }
    	simpleBuilder.setRecordPattern(LogAdminHelper.getZalmerioPattern(lbm));       
        simpleBuilder.setLogDescription(lbm.getDescription());
        simpleBuilder.setTimeZoneId(lbm.isUsingDefaultTimeZone()?"default":lbm.getTimeZone().getID());
        simpleBuilder.setCharset(lbm.getCharset());        
        simpleBuilder.setLineReaderConfig(LogAdminHelper.getLineReaderConfig(lbm));
    	indexing = LogAdminHelper.getMergeIndexing(lbm);
    	recordMask = lbm.getRecordMask();
    	cust = lbm.getCustomizationManager();        
    }
    else
    {
	    ZalmerioConverter[] converters = info.getHeadConverter();
	    if(converters!=null)
	    {
	    	simpleBuilder.clearPatterns();
		    for(int i=0; i<converters.length; i++)
		    {
		    	simpleBuilder.addHeadConverter(converters[i]);
		    }
	    }
    }

    if(info.getName()!=null)    
    simpleBuilder.setName(info.getName());
    if(info.getDescription()!=null)
    simpleBuilder.setLogDescription(info.getDescription());
    
    if(info.getFileDir()!=null) 
    {
	    NameExpression nexp = new NameExpression();
	    nexp.setDirectory(info.getFileDir());
	    nexp.setZalmerioNamePatternsStr(info.getFileNamePattern());
	    List l = new LinkedList();
	    l.add(info.getFileNamePattern());	    
	    nexp.setZalmerioPatternList(l);
	    ArrayList nexprList = new ArrayList();
	    nexprList.add(nexp);
	    simpleBuilder.setNameExprList(nexprList);         
    }
    
    if(info.getFileNamePattern()!=null)    
    simpleBuilder.setLogsFileNamePattern(info.getFileNamePattern());
    
    // Unlike the SSH path, this block sets no download mode, refresh interval or source location.
    if(info.getAccount()!=null && info.getActualFilePath()!=null && info.getActualFilePath().length()>0)
    {
	    Media med = MediaManager.newInstace().getMediaByType("SshMedia");
	    simpleBuilder.setMedia(med);
	    simpleBuilder.setAccount(info.getAccount());
	    simpleBuilder.setDynamicFiles(info.isDynamicFile());	    
	    simpleBuilder.setRepositoryInfo(info.getRepInfo());
    }
    
    simpleBuilder.setUpdateLinesNumber(false);
    simpleBuilder.setComputeStatistics(true);
    //read 'useInDashboard'
	boolean useInDashboard = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("useInDashboard", true);
	simpleBuilder.setUseInDashboard(useInDashboard);		
	//read 'useInDashboardTask'
	boolean useInDashboardTask = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("useInDashboardTask", false);
	simpleBuilder.setUseInDashboardTask(useInDashboardTask);					       
	simpleBuilder.setUseIndexing(true);
    if(info.getHeaderPattern()!=null)    
    {
    	simpleBuilder.setHeaderPattern(info.getHeaderPattern());
    	simpleBuilder.setHeaderCheckNumOfRecords(info.getRecordsToCheck());
    }
    
    simpleBuilder.updateBuilder();
    lbm = simpleBuilder.getLogBrowserManager();
    if(indexing!=null)
    	LogAdminHelper.setMergeIndexing(lbm, indexing);        
    if(recordMask!=null)
    	lbm.setRecordMask(recordMask);    
    if(cust!=null)
    	lbm.setCustomizationManager(cust);
    	
    updateLbmId(lbm);
    addToRepositoryMap(lbm);
    if(wizardInfo!=null)
    {
    	DataRepository dataRep = wizardInfo.getDataRepository();    	
    	lbm = updateLbmFromRepository(lbm, dataRep, info.allowLogPatternOverride);
    }    
    setValue(lbm);
    if(id==null)
    id = lbm.getId();
    wizardInfo.addCreatedLog(lbm);
    wizardInfo.addLogIdToGroupId(lbm.getId(), groupId);
    wizardInfo.addGroupIdToLbmId(groupId, lbm.getId());	
    } catch(Exception e)
    {
    	e.printStackTrace();
    }
  }  
  
  /**
   * Update log browser
   *
   * @throws Exception
   */
  protected void updateExternalMediaLogBrowser() throws Exception
  {
    if(info==null)
      return;
    
    try{
    LogBrowsingManager lbm = null;
    // Built from the factory type "externalLog"; the remaining steps match the HDFS path.
    ExternalMediaLogBuilder simpleBuilder = (ExternalMediaLogBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("externalLog");
    String templatePath = info.getTemplatePath();
    if(templatePath!=null)
    {
    	File templateFile = new File(WizardManager.WIZARD_DIR_PATH + wizardInfo.getWizardPath(), templatePath);
    	System.out.println("templateFile = "+templateFile);
    	if(templateFile.exists())
    	{
    		SiteManagment mgmt = SiteManagment.getInstance();
    		TemplateManager tmgr = mgmt.getTemplateManager();
    		LogTemplate template = (LogTemplate)tmgr.getTemplateFromFile(templateFile);
    		if(template!=null)
    		{
    			lbm = template.createLogFromTemplate();    			
    		}
    	}
    }     
     
    //Update builder
    MergeIndexing indexing = null;
    RecordMask recordMask = null;
    CustomizationManager cust = null;
    if(lbm!=null)
    {
    	simpleBuilder.setIgnoreUnparsedRecords(LogAdminHelper.isIgnoreUnparsedRecords(lbm));
        simpleBuilder.setUpdateLinesNumber(false);
    	simpleBuilder.setDataSourceFactory(LogAdminHelper.dataSourceFactory(lbm));
        simpleBuilder.setName(lbm.getName());
        List l = LogAdminHelper.getLogFilesPattern(lbm);
        if(l.size()>0)    
        {
        	simpleBuilder.setLogsFileNamePattern((String)l.get(0));
        	simpleBuilder.setNameExprList(LogAdminHelper.getLogNerxprList(lbm));
        }
    	simpleBuilder.setRecordPattern(LogAdminHelper.getZalmerioPattern(lbm));       
        simpleBuilder.setLogDescription(lbm.getDescription());
        simpleBuilder.setTimeZoneId(lbm.isUsingDefaultTimeZone()?"default":lbm.getTimeZone().getID());
        simpleBuilder.setCharset(lbm.getCharset());        
        simpleBuilder.setLineReaderConfig(LogAdminHelper.getLineReaderConfig(lbm));
    	indexing = LogAdminHelper.getMergeIndexing(lbm);
    	recordMask = lbm.getRecordMask();
    	cust = lbm.getCustomizationManager();        
    }
    else
    {
	    ZalmerioConverter[] converters = info.getHeadConverter();
	    if(converters!=null)
	    {
	    	simpleBuilder.clearPatterns();
		    for(int i=0; i<converters.length; i++)
		    {
		    	simpleBuilder.addHeadConverter(converters[i]);
		    }
	    }
    }

    if(info.getName()!=null)    
    simpleBuilder.setName(info.getName());
    if(info.getDescription()!=null)
    simpleBuilder.setLogDescription(info.getDescription());
    if(info.getFileDir()!=null) 
    {
	    NameExpression nexp = new NameExpression();
	    nexp.setDirectory(info.getFileDir());
	    nexp.setZalmerioNamePatternsStr(info.getFileNamePattern());
	    List l = new LinkedList();
	    l.add(info.getFileNamePattern());	    
	    nexp.setZalmerioPatternList(l);
	    ArrayList nexprList = new ArrayList();
	    nexprList.add(nexp);
	    simpleBuilder.setNameExprList(nexprList);         
    }
    if(info.getFileNamePattern()!=null)    
    simpleBuilder.setLogsFileNamePattern(info.getFileNamePattern());
    // Same account and non-empty path condition as the other remote paths; dynamic files and
    // repository info depend on it.
    if(info.getAccount()!=null && info.getActualFilePath()!=null && info.getActualFilePath().length()>0)
    {
	    Media med = MediaManager.newInstace().getMediaByType("SshMedia");
	    simpleBuilder.setMedia(med);
	    simpleBuilder.setAccount(info.getAccount());
	    simpleBuilder.setDynamicFiles(info.isDynamicFile());	    
	    simpleBuilder.setRepositoryInfo(info.getRepInfo());
    }
    simpleBuilder.setUpdateLinesNumber(false);
    simpleBuilder.setComputeStatistics(true);
    //read 'useInDashboard'
	boolean useInDashboard = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("useInDashboard", true);
	simpleBuilder.setUseInDashboard(useInDashboard);		
	//read 'useInDashboardTask'
	boolean useInDashboardTask = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("useInDashboardTask", false);
	simpleBuilder.setUseInDashboardTask(useInDashboardTask);					       
	simpleBuilder.setUseIndexing(true);
    if(info.getHeaderPattern()!=null)    
    {
    	simpleBuilder.setHeaderPattern(info.getHeaderPattern());
    	simpleBuilder.setHeaderCheckNumOfRecords(info.getRecordsToCheck());
    }
    
    simpleBuilder.updateBuilder();
    lbm = simpleBuilder.getLogBrowserManager();
    if(indexing!=null)
    	LogAdminHelper.setMergeIndexing(lbm, indexing);        
    if(recordMask!=null)
    	lbm.setRecordMask(recordMask);    
    if(cust!=null)
    	lbm.setCustomizationManager(cust);    	
    updateLbmId(lbm);
    addToRepositoryMap(lbm);
    if(wizardInfo!=null)
    {
    	DataRepository dataRep = wizardInfo.getDataRepository();    	
    	lbm = updateLbmFromRepository(lbm, dataRep, info.allowLogPatternOverride);
    }    
    setValue(lbm);
    if(id==null)
    id = lbm.getId();
    
    wizardInfo.addCreatedLog(lbm);
    wizardInfo.addLogIdToGroupId(lbm.getId(), groupId);
    wizardInfo.addGroupIdToLbmId(groupId, lbm.getId());	
    } catch(Exception e)
    {
    	e.printStackTrace();
    }
  }
  
	/**
	 * Gives the new log a fresh id when the site manager already knows a log with that id, looking
	 * it up with the logs manager's load-online request. Any failure, including an id whose suffix
	 * is not numeric, is ignored and the id stays as it was; a null next id also leaves it
	 * unchanged.
	 */
	private void updateLbmId(LogBrowsingManager lbm)
	{
		if(lbm==null)
			return;

		try
		{
			// This local id shadows the node's id field; only the log's id changes here.
			String id = lbm.getId();
			SiteManagment mgmt = SiteManagment.getInstance();
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
			LogBrowsingManager man = mgmt.getLogBrowserManager(id, lbmRequest);
			if(man!=null)
			{ 
				id = getNextId(id);
				if(id!=null)
					lbm.setID(id);
			}
		}
		catch(Exception e)
		{
			//ignore
		}
	}
	
	/**
	 * Finds a free id by bumping the numeric suffix after the last underscore. For "web_1700" it
	 * tries "web_1701" through "web_1800" and returns the first id the site manager has no log
	 * for. It returns null when the id is null, has no underscore, or all 100 candidates are
	 * taken.
	 */
	private String getNextId(String id)
	{
		if(id==null)
			return null;
		
		SiteManagment mgmt = SiteManagment.getInstance();
		int ind = id.lastIndexOf("_");
		if(ind==-1)
			return null;
		
		String namePart = id.substring(0, ind);
		String timeSectionStr = id.substring(ind+1);
		// A non-numeric suffix, as in "my_log", throws NumberFormatException to the caller. A
		// suffix near Long.MAX_VALUE wraps around when incremented.
		long timeSection = Long.parseLong(timeSectionStr);
		int maxTries = 100;
		for(int i=0; i<maxTries; i++)
		{
			String newId = namePart + "_" + (timeSection+1+i);
			try
			{
				// If a lookup throws, that candidate is skipped and the next one is tried.
				if(mgmt.getLogBrowserManager(newId, true, false)!=null)
					continue;
				else
					return newId;
			}
			catch(Exception e)
			{
			}
		}
		
		// Reached only when all 100 candidates were taken or their lookups failed.
		return null;
	}
  
}
