/*
 * Applies a pattern chosen in the wizard to a log. In the persistent mode,
 * PatternUpdateLogDataBEExecuter rebuilds and verifies the pattern views, and the result is
 * returned with the log params in a PatternWizardUpdateResult. In the temporary mode, only the
 * in-memory string builder is updated and the call returns null. setTemporary must be called
 * before init, because init creates the view executer only when temporary is false, and the
 * persistent path depends on that executer.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.addata.executers.pattern.AddLogPatternHandler;
import zalmerio.middleware.bl.manager.addata.executers.pattern.AddLogPatternView;
import zalmerio.middleware.bl.manager.addata.executers.pattern.PatternFieldsView;
import zalmerio.middleware.bl.manager.addata.executers.pattern.PatternUpdateLogDataBEExecuter;
import zalmerio.middleware.bl.manager.addata.executers.pattern.PatternsViewUpdater;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardLog;

public class PatternWizardLogUpdateBEExecuter extends AddLogDataBEExecuter {

	protected String pattern = null;
	protected PatternWizardLog wizardLog = null;
	
	protected PatternUpdateLogDataBEExecuter viewExecuter = null;
	
	protected boolean temporary = false;
	
	@Override
	public void init(BERequest request) throws Exception {
		super.init(request);
		
		// In temporary mode viewExecuter stays null, so executeSimpleProcess must not be reached
		// in that mode.
		if (isTemporary() == false) {
			viewExecuter = new PatternUpdateLogDataBEExecuter();
			viewExecuter.setVerifyUnfitPattern(true);
			viewExecuter.init(request);
		}
	}
	
	
	@Override
	public AuditMessage getAuditMessage() {
		
		return new AuditMessage("Update log pattern, logId = "+getLogId(), AuditActionType.CHANGE, AuditActionContext.ADD_DATA);
	}
	
	@Override
	protected Object executeProcess(AddLogModel logModel) throws Exception {

		// An empty or missing pattern fails with MiddlewareMissingArgumentException before any
		// state is touched.
		if (getPattern() == null || getPattern().length() == 0) {
			throw new MiddlewareMissingArgumentException("Pattern was not defined");
		}
		
		// Null is returned when the model has no builder or no wizard log has been set.
		if (logModel.getBuilder() != null && wizardLog != null) {
			if (isTemporary() == false) {
				return executeSimpleProcess(logModel);
			}
			else {
				return executeTemporaryProcess(logModel);
			}
		}
		
		return null;
	}
	

	protected Object executeSimpleProcess(AddLogModel logModel) throws Exception {
		// The new pattern is put in front of the existing record pattern only when the pattern
		// changed and the model is not in no-patterns mode; otherwise it replaces the existing
		// pattern. For example, "A" with existing "B\nC" gives "A\nB\nC", which becomes three
		// PatternFieldsView entries.
		boolean addPattern = logModel.isPatternChanged() && !logModel.isNoPatternsMode();
		String recordPattern = logModel.getBuilder().getRecordPattern();
		if (recordPattern != null && recordPattern.length() !=0 && addPattern) 
			recordPattern = getPattern()+"\n"+recordPattern;
		else
			recordPattern = getPattern();
		List<PatternFieldsView> patternsList = new ArrayList<>();
		// Each line becomes its own pattern view, so a pattern that contains a newline is split
		// into several entries.
		String[] patterns = recordPattern.split("\n");
		for (String pattern : patterns) {
			PatternFieldsView field = new PatternFieldsView();
			field.setZalmerioPattern(pattern);
			patternsList.add(field);
		}
		PatternsViewUpdater updater = new PatternsViewUpdater();
		updater.setPatterns(patternsList);
		
		viewExecuter.setUpdater(updater);

		PatternWizardUpdateResult result = new PatternWizardUpdateResult();
		
		//this execution will also verifies the patterns
		Object obj = viewExecuter.execute();
		// If the view executer returns anything other than an AddLogPatternView, the result
		// carries no patterns view.
		if (obj instanceof AddLogPatternView) {
			AddLogPatternView addLogView = (AddLogPatternView) obj;
			result.setPatternsView(addLogView);
		}
		
		// Log types are updated against the wizard log only when the model has log params; the
		// params, possibly null, are returned either way.
		if (logModel.getLogParams()!=null) {
			updateLogTypes(logModel, wizardLog);
		}
		
		result.setLogParams(logModel.getLogParams());
		
		return result;
	}

	protected Object executeTemporaryProcess(AddLogModel logModel) throws Exception {
		// Uses the same prepend-or-replace rule as the persistent path, but writes only to the
		// string builder and rebuilds it.
		if (logModel.getStringBuilder() != null) {
			boolean addPattern = logModel.isPatternChanged() && !logModel.isNoPatternsMode();
			String recordPattern = logModel.getBuilder().getRecordPattern();
			if (recordPattern != null && recordPattern.length() !=0 && addPattern) 
				recordPattern = getPattern()+"\n"+recordPattern;
			else
				recordPattern = getPattern();
			logModel.getStringBuilder().setRecordPattern(recordPattern);
			logModel.getStringBuilder().updateBuilder();
		}
		
		//if not persist - no result is needed
		return null;
	}
	
	/**
	 * update the log types to this record structure
	 * @param logModel
	 * @param wizardLog
	 * @throws Exception
	 */
	protected void updateLogTypes(AddLogModel logModel, PatternWizardLog wizardLog) throws Exception {
		AddLogPatternHandler addLogPatternForm = new AddLogPatternHandler();
		addLogPatternForm.updateLogTypes(logModel, wizardLog);
	}

	/**
	 * @return the pattern
	 */
	public String getPattern() {
		return pattern;
	}
	
	/**
	 * @param pattern the pattern to set
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}


	/**
	 * @return the wizardLog
	 */
	public PatternWizardLog getWizardLog() {
		return wizardLog;
	}


	/**
	 * @param wizardLog the wizardLog to set
	 */
	public void setWizardLog(PatternWizardLog wizardLog) {
		this.wizardLog = wizardLog;
	}

	/**
	 * @return the temporary
	 */
	public boolean isTemporary() {
		return temporary;
	}

	/**
	 * @param temporary the temporary to set
	 */
	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

}
