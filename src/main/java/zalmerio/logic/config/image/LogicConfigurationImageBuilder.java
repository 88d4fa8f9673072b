/*
 * Assembles a logic-layer configuration image by tracking which transactions, projects and
 * workspaces are chosen, then deriving the logs and modules those transactions depend on. The
 * constructor sets up the wizard pages and a shared PackingUnitIdsMaps, which setConfImage fills
 * from an existing image and setTransProjsWorkspacesMap replaces from the caller. Both
 * updateLogsFromTransactions and updateMapsToExp walk transaction, routine and atomic paradigm in
 * that order to reach each log manager. Log and module ids are written into idsMaps and also into
 * two undeletable maps exposed by getters. updateMapsToExp additionally pulls transaction ids out
 * of aggregated reports.
 */
package zalmerio.logic.config.image;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.config.image.ConfigurationImage;
import zalmerio.config.image.ConfigurationImageBuilder;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.site.WizardUIControllerPage;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.reports.agg.admin.TranAggCaseBuilder;
import zalmerio.logic.reports.agg.admin.TranAggFunctionBuilder;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;

public class LogicConfigurationImageBuilder extends ConfigurationImageBuilder{
	/**
	 * Module ids found while walking transaction logs, with each key mapped to itself; a new map
	 * replaces it on each updateLogsFromTransactions call.
	 */
	private HashMap undeletableModsToExp = null;
	/**
	 * Log manager ids found the same way, also keyed to themselves.
	 */
	private HashMap undeletableLogsToExp = null;
	/**
	 * Id maps whose keys are the chosen workspaces, projects, transactions, logs, modules and
	 * reports; every method here reads or writes them.
	 */
	protected PackingUnitIdsMaps idsMaps = null;
	public static final String LOGIC_CONFIGURATION_UI_CONTROLLER = "LogicConfigurationUIController";
	private static Logger log = Logger.getLogger(LogicConfigurationImageBuilder.class);
	

	protected static WizardUIControllerPage[] XPOLOGIC_CONF_PAGES = {
		new WizardUIControllerPage("logic/tools/confImage/logicConfImage.jsp"),
		new WizardUIControllerPage("logic/tools/confImage/logicConfImageAction.jsp", true )};
	
	public LogicConfigurationImageBuilder() { 
		super();
		// Reuses a map supplied by the superclass if there is one, otherwise starts empty.
		idsMaps = getPackingUnitIdsMap();
		if (idsMaps == null)
		{
			idsMaps = new PackingUnitIdsMaps();
		}
		undeletableModsToExp = new HashMap();
		undeletableLogsToExp = new HashMap();
		
		// Logic pages come first, then the inherited pages, so with two logic pages and n
		// inherited ones the array has 2 + n entries.
		pages = new WizardUIControllerPage[XPOLOGIC_CONF_PAGES.length + ZALMERIO_CONF_PAGES.length];
		System.arraycopy(XPOLOGIC_CONF_PAGES, 0, pages, 0, XPOLOGIC_CONF_PAGES.length);
		System.arraycopy(ZALMERIO_CONF_PAGES, 0, pages, XPOLOGIC_CONF_PAGES.length, ZALMERIO_CONF_PAGES.length);
		uiController.setPages(pages);
		uiController.setCancelUrl("logic/tools/confImage/logicConfImageView.jsp");
		uiController.setType(LOGIC_CONFIGURATION_UI_CONTROLLER);
	}
	
	/**
	 * Only hands the image to the superclass; the page list, idsMaps and undeletable maps are not
	 * set up in this constructor.
	 */
	public LogicConfigurationImageBuilder(ConfigurationImage confImage) { 
		super(confImage);
	}
	

	@Override
	public void setConfImage(ConfigurationImage confImage)
	{
		if (confImage != null)
		{
			super.setConfImage(confImage);
			// Only a LogicConfigurationImage carries id maps; just its workspace, project and
			// transaction maps are copied, while module, log and report maps keep their current
			// content.
			if (confImage instanceof LogicConfigurationImage)
			{
				idsMaps.setWorkspacesIdsMapping(((LogicConfigurationImage)confImage).getIdsMaps().getWorkspacesIdsMapping()); 
				idsMaps.setProjectsIdsMapping(((LogicConfigurationImage)confImage).getIdsMaps().getProjectsIdsMapping());
				idsMaps.setTransactionsIdsMapping(((LogicConfigurationImage)confImage).getIdsMaps().getTransactionsIdsMapping());
			}
		}
		else
		{
			// A null image starts a fresh LogicConfigurationImage, and idsMaps is left as it is.
			createNewConfImage();
		}
	}
	
	public void setPackingUnitIdsMap(PackingUnitIdsMaps idsMaps)
	{
		this.idsMaps = idsMaps;
	}
	
	protected void createNewConfImage()
	{
		confImage = new LogicConfigurationImage();
	}
	
	public  boolean updateLogsFromTransactions() throws Exception
	{
		// Reset first, so ids left over from a previous selection are not kept.
		undeletableModsToExp = new HashMap();
		undeletableLogsToExp = new HashMap();
		// Creates missing maps so the put calls below have a target.
		if (this.idsMaps.getModulesIdsMapping() == null)
		{
			this.idsMaps.setModulesIdsMapping(new HashMap());
		}
		if (this.idsMaps.getLogIdsMapping() == null)
		{
			this.idsMaps.setLogIdsMapping(new HashMap());
		}
		boolean usingOnlyLocalLogs = true;
		// With no transaction map the method returns true and the undeletable maps stay empty.
		if (this.idsMaps.getTransactionsIdsMapping() == null) return usingOnlyLocalLogs;
		AtomicModelParadigm amp = null;
		AtomicConfigurationManager atomicMgr = ConfigMgr.getInstance().getAtomicConfigManager();
		Iterator it = idsMaps.getTransactionsIdsMapping().keySet().iterator();
		while (it.hasNext())
		{
			String tranId = (String)it.next();
			RoutineParadigm[] routines = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(tranId);
						
			for(int i=0;i< routines.length;i++)
			{		
				// Each routine is cast to AtomicRoutineParadigm, so any other routine type throws
				// and the exception reaches the caller.
				AtomicRoutineParadigm routine = (AtomicRoutineParadigm)routines[i];		
				String atomicParadigmId = routine.getAtomicParadigmID();
				amp = atomicMgr.getParadigmById(atomicParadigmId);
				
				if(amp instanceof ZalmeRioAtomicParadigm )
				{					
					ZalmeRioAtomicParadigm xplgAtomic = ((ZalmeRioAtomicParadigm)amp);
					String nodeId = xplgAtomic.getDateSource().getNodeId();
					// One remote data source is enough to make the result false, for example one
					// routine with node id "" and another with a set node id.
					if (nodeId != null && nodeId.length() > 0)
					{
						usingOnlyLocalLogs = false;
					}
					
					LogBrowsingManager lbm = (LogBrowsingManager)xplgAtomic.getLbm();
					// A paradigm without a log manager still counts toward the node check but
					// registers no ids.
					if (lbm == null) continue;
					this.idsMaps.getLogIdsMapping().put(lbm.getId(), lbm.getId());
					undeletableLogsToExp.put(lbm.getId(), lbm.getId());
					Module parentModule = SiteManagment.getInstance().getParentModule(lbm.getId());
					// Walks up from the log's module so the module and its ancestors are recorded
					// too.
					updateLogsFromTransactions(parentModule);
				}
			}
		}
		
		return usingOnlyLocalLogs;
	}
	
	// Registers the module and all of its ancestor modules
	private void updateLogsFromTransactions(Module mod) throws Exception
	{
		// Keys map to themselves, so registering the same module twice leaves one entry.
		this.idsMaps.getModulesIdsMapping().put(mod.getId(), mod.getId());
		undeletableModsToExp.put(mod.getId(), mod.getId());
		Module parentModule = SiteManagment.getInstance().getParentModule(mod.getId());
		if (parentModule != null)
		{
			updateLogsFromTransactions(parentModule);
		}
	}
	
	/**
	 * Replaces all three maps before recomputing; it returns false on any exception, with the new
	 * maps already stored, and otherwise true, not the local-logs flag.
	 */
	public boolean setTransProjsWorkspacesMap(HashMap transactions, HashMap projects, HashMap workspaces)
	{
		this.idsMaps.setTransactionsIdsMapping(transactions);
		this.idsMaps.setProjectsIdsMapping(projects);
		this.idsMaps.setWorkspacesIdsMapping(workspaces);
		
		
		try
		{
			updateLogsFromTransactions();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * First registers the log of every routine of each transaction, then scans aggregated reports
	 * and adds the transactions they use. Transactions added in the second pass are not walked by
	 * the first pass until the next call.
	 */
	protected void updateMapsToExp()
	{
		Iterator it = this.idsMaps.getTransactionsIdsMapping().keySet().iterator();
		AtomicModelParadigm amp = null;
		HashSet missingLogsForTrans = new HashSet();
		while (it.hasNext())
		{
			String transId = (String)it.next();
			// Null or empty transaction ids are skipped.
			if (transId != null && !transId.equals("") )
			{
				AtomicConfigurationManager atomicMgr = ConfigMgr.getInstance().getAtomicConfigManager();
				// lbm is reset for each transaction but not for each routine. A routine that is
				// not an ZalmeRio paradigm can therefore dispose the previous routine's manager a
				// second time.
				LogBrowsingManager lbm = null;
				BrainConfigurationRepository rep = BrainConfigurationRepository.getRepository();
				RoutineParadigm[] routines = rep.getRoutineParadigmsByTransactionParadigmId(transId);
							
				for(int i=0;i< routines.length;i++)
				{		
					AtomicRoutineParadigm routine = (AtomicRoutineParadigm)routines[i];		
					String atomicParadigmId = routine.getAtomicParadigmID();
					amp = atomicMgr.getParadigmById(atomicParadigmId);
					if(amp instanceof ZalmeRioAtomicParadigm)
					{				
						ZalmeRioAtomicParadigm xplgAtomic = ((ZalmeRioAtomicParadigm)amp);
						lbm = (LogBrowsingManager)xplgAtomic.getLbm();
						if (lbm != null)
						{
							this.idsMaps.getLogIdsMapping().put(lbm.getId(), lbm.getId());
						}
						else if(!isFirstUpdate && errorMessagesList != null && !missingLogsForTrans.contains(amp.getName()))
						{
							
							// Uses the raw id when no transaction paradigm is found. Because
							// missingLogsForTrans is keyed by paradigm name, each name is reported
							// at most once per call, even across transactions.
							String transName =  (rep.getTransactionParadigmById(transId)== null ?transId: rep.getTransactionParadigmById(transId).getName());
							String errMsg = "Can't find '" + amp.getName() + "' log. It is required for '" +  transName + "' transaction!.";
							errorMessagesList.add(errMsg);
							missingLogsForTrans.add(amp.getName());
						}
					}
					if (lbm != null)
					{
						lbm.dispose();
					}
				}
			}
		}
		// Missing logs are reported only from the second call onward, since the check above
		// requires isFirstUpdate to be false.
		isFirstUpdate = false;
		HashMap reportIdsMapping = idsMaps.getReportsIdsMapping();
		// Without a report map the report pass is skipped.
		if (reportIdsMapping != null)
		{
			ReportsManager reportMng = ReportsManager.getInstance();
			Iterator iter = reportIdsMapping.keySet().iterator();
			while (iter.hasNext())
			{
				String key = (String)iter.next(); 
				
				Report rep = reportMng.getReportById(key);
				if (rep != null && rep instanceof AggReport)
				{
					AggReportBuilder builder = new AggReportBuilder((AggReport)rep);
					for(int i=0; builder != null && i< builder.getCasesCount(); i++)
					{
						if (builder.getCaseBuilderAt(i) != null && builder.getCaseBuilderAt(i) instanceof TranAggCaseBuilder)
						{
							TranAggCaseBuilder trancaseBuilder = (TranAggCaseBuilder)builder.getCaseBuilderAt(i);
							// An init failure is logged and the transaction id is still read
							// afterwards.
							try {
								trancaseBuilder.init();
							} 
							catch (Throwable t) {				
								log.error("Failed to init case builder",t);
							}
							String tranId = trancaseBuilder.getTransactionParaigmId();
							// Null ids are ignored and ids already present are left unchanged.
							if (!this.idsMaps.getTransactionsIdsMapping().containsKey(tranId) && tranId != null)
							{
								this.idsMaps.getTransactionsIdsMapping().put(tranId, tranId);
							}
						}
						else if (builder.getCaseBuilderAt(i) != null && builder.getCaseBuilderAt(i) instanceof TranAggFunctionBuilder)
						{
							TranAggFunctionBuilder tranFuncBuilder = (TranAggFunctionBuilder)builder.getCaseBuilderAt(i);
							try {
								tranFuncBuilder.init();
							} 
							catch (Throwable t) {				
								log.error("Failed to init case builder",t);
							}
							String tranId = tranFuncBuilder.getTransactionParaigmId();
							if (!this.idsMaps.getTransactionsIdsMapping().containsKey(tranId) && tranId != null)
							{
								this.idsMaps.getTransactionsIdsMapping().put(tranId, tranId);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The returned map is replaced on the next updateLogsFromTransactions call, so a caller
	 * holding this reference will not see later results.
	 */
	public HashMap getUndeletableLogsToExp()
	{
		return undeletableLogsToExp;
	}
	
	public HashMap getUndeletableModsToExp()
	{
		return undeletableModsToExp;
	}
}
