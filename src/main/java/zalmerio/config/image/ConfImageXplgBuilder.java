/*
 * Reads an export-selection form from the request and writes it into a ConfigurationImageBuilder,
 * one object category at a time. Modules, logs, verifiers and multi-verifiers arrive as
 * comma-separated strings; the other categories arrive as repeated parameters. Every category
 * becomes a HashMap whose keys and values are the same id, so repeated ids collapse to one entry.
 * With useSessionImage set to "true", the module, log and verifier maps already in the builder are
 * extended in place instead of being rebuilt, while every other map is replaced.
 */
package zalmerio.config.image;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;

import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.ui.tree.ModuleMemberRenderer;
import zalmerio.eye.util.VerifierRenderer;

public class ConfImageXplgBuilder extends ConfImageBuilderInitilizer {
	
	@Override
	public void updateConfImageBuilder(HttpServletRequest request, 
			ConfigurationImageBuilder builder, ErrorModel errmodel) {
		
		// Name and Description are copied as given, null included, on every call, also when a
		// session image is used.
		String Name = request.getParameter("Name");	
		String Description = request.getParameter("Description");
		
		String override = request.getParameter("overrideConfImage");
		
		String useSessionImageStr = request.getParameter("useSessionImage");
		// Only the exact string "true" enables the flag; null, "TRUE" or any other value leaves it
		// false, and the override flag below follows the same rule.
		boolean useSessionImage =((useSessionImageStr != null) && (useSessionImageStr.equals("true")));
		
		builder.setName(Name);		
		builder.setDescription(Description);
		
		if ((override != null) && (override.equals("true"))) {
			builder.setOverrideConfImage(true);
		} else {
			builder.setOverrideConfImage(false);
		}
		
		HashMap logs = new HashMap();
		HashMap mods = new HashMap();
		// The same map objects are taken from the builder, so the puts below change them directly
		// before they are set back at the end.
		if (useSessionImage) {
			logs = builder.getLogsToExp(); 
			mods = builder.getModsToExp(); 			
		}
		String[] logsArr = null;
		String logsList = request.getParameter("logs");
		// An empty parameter is skipped like a missing one; "a,b" yields the entries a=a and b=b.
		if ((logsList != null) && (logsList.length() > 0)) {
			logsArr = logsList.split(",");
		}	
		if (logsArr != null) {
			for (int i = 0; i < logsArr.length; i++) {
				logs.put(logsArr[i], logsArr[i]);
			}				
		}
		
		String[] modsArr = null;
		String modsList = request.getParameter("mods");
		if ((modsList != null) && (modsList.length() > 0)) {
			modsArr = modsList.split(",");
		}				
		
		// Plain module ids go in first, so every one of them is already in mods before any starred
		// id is expanded in the next loop.
		if (modsArr != null) {
			for (int i = 0; i < modsArr.length; i++) {
				if (!modsArr[i].endsWith("*")) {
					mods.put(modsArr[i], modsArr[i]);
				}
			}
		}			
		
		if (modsArr != null) {
			for (int i = 0; i < modsArr.length; i++) {
				String id = modsArr[i];
				// A starred id such as "m1*" is cut to "m1" and handed with both the mods and logs
				// maps to ModuleMemberRenderer.addAllModuleChildren before being stored; plain ids
				// are stored again unchanged.
				if (modsArr[i].endsWith("*")) {
					id = id.substring(0, id.length() - 1);
					ModuleMemberRenderer.addAllModuleChildren(id, mods, logs);
				}
				mods.put(id, id);				
			}
		}
		// Setting the maps back matters when fresh maps were built; with a session image it stores
		// the same objects again.
		builder.setModsToExp(mods);
		builder.setLogsToExp(logs);
		
		
		// multiVerifiers always starts empty, even when a session image is used.
		HashMap verifiers = new HashMap();
		HashMap multiVerifiers = new HashMap();
		if (useSessionImage) {
			// With a session image the builder's verifier map is extended in place; it already
			// holds the multi-verifiers folded in earlier.
			verifiers = builder.getVerifiersMap(); 
		}
		String[] verifiersArr = null;
		String verifiersList = request.getParameter("verifiers");
		if ((verifiersList != null) && (verifiersList.length() > 0)) {
			verifiersArr = verifiersList.split(",");
		}	
		if (verifiersArr != null) {
			for (int i = 0; i < verifiersArr.length; i++) {
				verifiers.put(verifiersArr[i], verifiersArr[i]);
			}				
		}
		
		String[] multiVerifiersArr = null;
		String multiVerifiersList = request.getParameter("multiVerifiers");
		if ((multiVerifiersList != null) && (multiVerifiersList.length() > 0)) {
			multiVerifiersArr = multiVerifiersList.split(",");
		}				
		
		if (multiVerifiersArr != null) {
			for (int i = 0; i < multiVerifiersArr.length; i++) {
				if (!multiVerifiersArr[i].endsWith("*")) {
					multiVerifiers.put(multiVerifiersArr[i], multiVerifiersArr[i]);
				}
			}
		}			
		
		if (multiVerifiersArr != null) {
			for (int i = 0; i < multiVerifiersArr.length; i++) {
				String id = multiVerifiersArr[i];
				// Starred multi-verifier ids follow the same pattern as modules: "v1*" becomes
				// "v1" and goes to VerifierRenderer.addAllMultiVerifierChildren, which also
				// receives the verifiers map.
				if (multiVerifiersArr[i].endsWith("*")) {
					id = id.substring(0, id.length() - 1);
					VerifierRenderer.addAllMultiVerifierChildren(id, multiVerifiers, verifiers);
				}
				multiVerifiers.put(id, id);				
			}
		}
		// Merging here, before addAllVerParents, means the visited map is computed from both the
		// plain and the multi-verifier ids.
		verifiers.putAll(multiVerifiers);  
		
		HashMap visitedVerifiers = VerifierRenderer.addAllVerParents(verifiers);
		builder.setVisitedVerMap(visitedVerifiers);		
		builder.setVerifiersMap(verifiers);
		
		
		
		HashMap checkedAccounts = new HashMap();	
		HashMap overrideAccounts = new HashMap();
		// Accounts use repeated parameters, one value per selected id; the selection and the
		// override selection are kept as two separate maps.
		String[] accIdsList = request.getParameterValues("checkAccList");
		String[] accToOverrideIdsList = request.getParameterValues("checkOverrideAccList");
		if (accIdsList != null) {
			for (int i = 0; i < accIdsList.length; i++) {
				checkedAccounts.put(accIdsList[i], accIdsList[i]);	
			}
		}
		if (accToOverrideIdsList != null) {
			for (int i = 0; i < accToOverrideIdsList.length; i++) {
				overrideAccounts.put(accToOverrideIdsList[i], accToOverrideIdsList[i]);	
			}			
		}
		builder.setAccountsToExp(checkedAccounts);
		builder.setAccountsToOverride(overrideAccounts);

		
		// Tasks and schedulers below follow the same selection-plus-override pattern as accounts.
		HashMap checkedTasks = new HashMap();
		HashMap overrideTasks = new HashMap();
		String[] tasksIdsList = request.getParameterValues("checkTasksList");
		String[] tasksToOverrideIdsList = request.getParameterValues("checkOverrideTasksList");
		if (tasksIdsList != null) {
			for (int i = 0; i < tasksIdsList.length; i++) {
				checkedTasks.put(tasksIdsList[i], tasksIdsList[i]);
			}
		}
		if (tasksToOverrideIdsList != null) {
			for (int i = 0; i < tasksToOverrideIdsList.length; i++) {
				overrideTasks.put(tasksToOverrideIdsList[i], tasksToOverrideIdsList[i]);
			}
		}
		builder.setTasksToExp(checkedTasks);
		builder.setTasksToOverride(overrideTasks);

		
		HashMap checkedSchedulers = new HashMap();
		HashMap overrideSched = new HashMap();
		String[] schedIdsList = request.getParameterValues("checkSchedulersList");
		String[] schedToOverrideIdsList = request.getParameterValues("checkOverrideSchedulersList");		
		if (schedIdsList != null) {
			for (int i = 0; i < schedIdsList.length; i++) {
				checkedSchedulers.put(schedIdsList[i], schedIdsList[i]);
			}
		}
		if (schedToOverrideIdsList != null) {
			for (int i = 0; i < schedToOverrideIdsList.length; i++) {
				overrideSched.put(schedToOverrideIdsList[i], schedToOverrideIdsList[i]);
			}
		}
		builder.setSchedulersToExp(checkedSchedulers);
		builder.setSchedulersToOverride(overrideSched);
		
				
		HashMap checkedWizards = new HashMap();
		String[] userWizIds = request.getParameterValues("checkUserWizards");
		// User and system wizard ids share one map, so an id present in both lists is stored once.
		String[] sysWizIds = request.getParameterValues("checkSysWizards");
		if (userWizIds != null) { 
			for (int j = 0; j < userWizIds.length; j++) {
				checkedWizards.put(userWizIds[j], userWizIds[j]);
			}
		}
		if (sysWizIds != null) { 
			for (int j = 0; j < sysWizIds.length; j++) {
				checkedWizards.put(sysWizIds[j], sysWizIds[j]);
			}			
		} 
		builder.setWizardsToExp(checkedWizards);
	
		
		// tests are exported together with the reports
		String[] repIdsList = request.getParameterValues("checkReportList");		
		HashMap checkedReports = new HashMap();
		if (repIdsList != null) {
			for (int j = 0; j < repIdsList.length; j++) {
				checkedReports.put(repIdsList[j], repIdsList[j]);
			}
		}
		
		
		String[] testsIdsList = request.getParameterValues("checkTestList");
		if (testsIdsList != null) {
			for (int j = 0; j < testsIdsList.length; j++) {
				checkedReports.put(testsIdsList[j], testsIdsList[j]);
			}
		}
		// Report and test ids end up in one map, so an id in both lists is stored once.
		builder.setReportsToExp(checkedReports);		
		
		HashMap checkedTemplates = new HashMap();
		String[] userTemplatesIds = request.getParameterValues("checkUserTemplateList");
		String[] sysTemplatesIds = request.getParameterValues("checkSysTemplateList");
		if (userTemplatesIds != null) { 
			for (int j = 0; j < userTemplatesIds.length; j++) {
				checkedTemplates.put(userTemplatesIds[j], userTemplatesIds[j]);
			}
		}
		
		if (sysTemplatesIds != null) { 
			for (int j = 0; j < sysTemplatesIds.length; j++) {
				checkedTemplates.put(sysTemplatesIds[j], sysTemplatesIds[j]);				
			}			
		} 
		builder.setTemplatesToExp(checkedTemplates);
		
		
		String[] metaDataIdsList = request.getParameterValues("checkMetaDataList");		
		HashMap checkedMetaData = new HashMap();
		if (metaDataIdsList != null) {
			for (int j = 0; j < metaDataIdsList.length; j++) {
				checkedMetaData.put(metaDataIdsList[j], metaDataIdsList[j]);
			}
		}
		builder.setMetaDataToExp(checkedMetaData);
		
		
		HashMap checkedXplgNodes = new HashMap();	
		HashMap overrideXplgNodes = new HashMap();
		// Node selection and override lists are independent: an id may appear in either or both.
		String[] nodesIdsList = request.getParameterValues("checkNodesList");
		String[] nodesToOverrideIdsList = request.getParameterValues("checkOverrideNodesList");
		if (nodesIdsList != null) {
			for (int i = 0; i < nodesIdsList.length; i++) {
				checkedXplgNodes.put(nodesIdsList[i], nodesIdsList[i]);
			}
		}
		if (nodesToOverrideIdsList != null) {
			for (int i = 0; i < nodesToOverrideIdsList.length; i++) {
				overrideXplgNodes.put(nodesToOverrideIdsList[i], nodesToOverrideIdsList[i]);
			}
		}
		builder.setXplgNodesToExp(checkedXplgNodes);
		builder.setXplgNodesToOverride(overrideXplgNodes);	
	}

}
