/*
 * Records, for each of fifteen entity kinds, which id an entity had in an unpacked package and
 * which id it got when imported, so that entities imported later can have their references
 * rewritten. The constructor gives every kind its own empty map, and callers read or fill these
 * maps through the getters. The import code shown here passes a single instance through all of its
 * steps. It passes the instance to Report.updateReport, task.updateTasks and
 * verifier.updateVerifiers. After an entity is saved under a new id, that code puts the old id to
 * new id pair into the matching map. clone gives each copy its own maps, so entries added to a
 * copy stay out of the original.
 */
package zalmerio.eye.pack;

import java.util.HashMap;

public class PackingUnitIdsMaps implements Cloneable{
	
	
	// maps between the unpacking ids to the new entity ids 
	// we keep maps in order to update all referenced entities after an entites was imported.
	
	
	protected HashMap	logIdsMapping 				= null; 		
	/**
	 * Like every map here, this is a raw HashMap. The import code shown stores String ids as keys
	 * (the packaged id) and as values (the id assigned on import).
	 */
	protected HashMap	modulesIdsMapping 			= null; 
	protected HashMap	tasksIdsMapping 			= null; 
	protected HashMap	reportsIdsMapping 			= null; 
	protected HashMap	accountsIdsMapping 			= null; 
	protected HashMap	templatesIdsMapping 		= null;
	protected HashMap	wizardsIdsMapping 			= null;
	protected HashMap	verifiersIdsMapping 		= null;
	protected HashMap	schedulersIdsMapping 		= null;
	protected HashMap	transactionsIdsMapping 		= null;
	protected HashMap	sepTransactionsIdsMapping 	= null;
	protected HashMap	projectsIdsMapping 			= null;
	protected HashMap	workspacesIdsMapping 		= null;
	protected HashMap	metaDataIdsMapping 			= null;
	protected HashMap	xplgNodesIdsMapping 		= null;
	
	
	
	
	/**
	 * Every map starts empty and non-null. Callers that receive a null mapping build one of these,
	 * and an empty map means no id of that kind was renamed.
	 */
	public PackingUnitIdsMaps()
	{
		
		
		 this.logIdsMapping = new HashMap();		
		 this.modulesIdsMapping = new HashMap(); 
		 this.tasksIdsMapping = new HashMap(); 
		 this.reportsIdsMapping = new HashMap(); 
		 this.accountsIdsMapping = new HashMap(); 
		 this.templatesIdsMapping = new HashMap(); 
		 this.wizardsIdsMapping = new HashMap();  
		 this.verifiersIdsMapping = new HashMap();  
		 this.schedulersIdsMapping = new HashMap();  
		 this.transactionsIdsMapping = new HashMap();
		 this.sepTransactionsIdsMapping = new HashMap();
		 this.projectsIdsMapping = new HashMap();
		 this.workspacesIdsMapping = new HashMap();
		 this.metaDataIdsMapping = new HashMap();
		 this.xplgNodesIdsMapping = new HashMap();
	}
	
	/**
	 * Copies the object and then each of its fifteen maps. If any step throws, the exception is
	 * swallowed and the method returns whatever result holds at that point: null if super.clone
	 * failed, or otherwise a copy whose maps after the failing one are still shared with this
	 * object.
	 */
	public Object clone(){
		
		 PackingUnitIdsMaps result = null;
		try {
			// The class implements Cloneable, so Object.clone copies the fields. That copy still
			// points at the same map objects as this instance.
			result = (PackingUnitIdsMaps) super.clone();
			
			
			// HashMap.clone makes a shallow copy of the entries. Putting a new pair into the
			// copy's map leaves the original untouched, but the id objects themselves are shared.
			result.setAccountsIdsMapping((HashMap) getAccountsIdsMapping().clone());
			result.setLogIdsMapping((HashMap) getLogIdsMapping().clone());
			result.setMetaDataIdsMapping((HashMap) getMetaDataIdsMapping().clone());
			result.setModulesIdsMapping((HashMap) getModulesIdsMapping().clone());
			result.setProjectsIdsMapping((HashMap) getProjectsIdsMapping().clone());
			result.setReportsIdsMapping((HashMap) getReportsIdsMapping().clone());
			result.setSchedulersIdsMapping((HashMap) getSchedulersIdsMapping().clone());
			result.setTasksIdsMapping((HashMap) getTasksIdsMapping().clone());
			result.setTemplatesIdsMapping((HashMap) getTemplatesIdsMapping().clone());
			result.setTransactionsIdsMapping((HashMap) getTransactionsIdsMapping().clone());
			result.setSepTransactionsIdsMapping((HashMap) getSepTransactionsIdsMapping().clone());
			result.setVerifiersIdsMapping((HashMap) getVerifiersIdsMapping().clone());
			result.setWizardsIdsMapping((HashMap) getWizardsIdsMapping().clone());
			result.setWorkspacesIdsMapping((HashMap) getWorkspacesIdsMapping().clone());
			result.setXplgNodesIdsMapping((HashMap) getXplgNodesIdsMapping().clone());

		} catch (Exception e) {
		}
		 
		
		return result;
	}
	
	
	
	/**
	 * Getters return the live map, not a copy, so a put on the result (as the report and task
	 * importers do) changes this object directly.
	 */
	public HashMap getAccountsIdsMapping() {
		return accountsIdsMapping;
	}
	/**
	 * Setters store the given reference as it is. A null stored through any setter makes that
	 * map's getter call inside clone throw.
	 */
	public void setAccountsIdsMapping(HashMap accountsIdsMapping) {
		this.accountsIdsMapping = accountsIdsMapping;
	}
	public HashMap getLogIdsMapping() {
		return logIdsMapping;
	}
	public void setLogIdsMapping(HashMap logIdsMapping) {
		this.logIdsMapping = logIdsMapping;
	}
	public HashMap getModulesIdsMapping() {
		return modulesIdsMapping;
	}
	public void setModulesIdsMapping(HashMap modulesIdsMapping) {
		this.modulesIdsMapping = modulesIdsMapping;
	}
	public HashMap getProjectsIdsMapping() {
		return projectsIdsMapping;
	}
	public void setProjectsIdsMapping(HashMap projectsIdsMapping) {
		this.projectsIdsMapping = projectsIdsMapping;
	}
	public HashMap getReportsIdsMapping() {
		return reportsIdsMapping;
	}
	public void setReportsIdsMapping(HashMap reportsIdsMapping) {
		this.reportsIdsMapping = reportsIdsMapping;
	}
	public HashMap getSchedulersIdsMapping() {
		return schedulersIdsMapping;
	}
	public void setSchedulersIdsMapping(HashMap schedulersIdsMapping) {
		this.schedulersIdsMapping = schedulersIdsMapping;
	}
	public HashMap getTasksIdsMapping() {
		return tasksIdsMapping;
	}
	public void setTasksIdsMapping(HashMap tasksIdsMapping) {
		this.tasksIdsMapping = tasksIdsMapping;
	}
	public HashMap getTemplatesIdsMapping() {
		return templatesIdsMapping;
	}
	public void setTemplatesIdsMapping(HashMap templatesIdsMapping) {
		this.templatesIdsMapping = templatesIdsMapping;
	}
	public HashMap getTransactionsIdsMapping() {
		return transactionsIdsMapping;
	}
	public void setTransactionsIdsMapping(HashMap transactionsIdsMapping) {
		this.transactionsIdsMapping = transactionsIdsMapping;
	}
	
	public HashMap getSepTransactionsIdsMapping() {
		return sepTransactionsIdsMapping;
	}
	public void setSepTransactionsIdsMapping(HashMap sepTransactionsIdsMapping) {
		this.sepTransactionsIdsMapping = sepTransactionsIdsMapping;
	}
	
	public HashMap getVerifiersIdsMapping() {
		return verifiersIdsMapping;
	}
	public void setVerifiersIdsMapping(HashMap verifiersIdsMapping) {
		this.verifiersIdsMapping = verifiersIdsMapping;
	}
	public HashMap getWizardsIdsMapping() {
		return wizardsIdsMapping;
	}
	public void setWizardsIdsMapping(HashMap wizardsIdsMapping) {
		this.wizardsIdsMapping = wizardsIdsMapping;
	}
	public HashMap getWorkspacesIdsMapping() {
		return workspacesIdsMapping;
	}
	public void setWorkspacesIdsMapping(HashMap workspacesIdsMapping) {
		this.workspacesIdsMapping = workspacesIdsMapping;
	}
	
	public HashMap getMetaDataIdsMapping() {
		return metaDataIdsMapping;
	}

	public void setMetaDataIdsMapping(HashMap metaDataIdsMapping) {
		this.metaDataIdsMapping = metaDataIdsMapping;
	}


	public HashMap getXplgNodesIdsMapping() {
		return xplgNodesIdsMapping;
	}
	public void setXplgNodesIdsMapping(HashMap xplgNodesIdsMapping) {
		this.xplgNodesIdsMapping = xplgNodesIdsMapping;
	}
}
