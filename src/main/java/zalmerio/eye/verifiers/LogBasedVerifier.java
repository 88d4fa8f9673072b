/*
 * Adds a record-count rule and event-firing policies to Verifier, plus persistence of its working
 * configuration and latest result under a per-verifier temp directory. The rule fields round-trip
 * through getConfiguration and setConfiguration, each extending the superclass element.
 * saveVerifierData writes the configuration first and then the result, after which an error marker
 * file is kept in step with the result. getBaseProperties adds an [APPTAGS] entry built from
 * metadata linked to this verifier's id.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

public abstract class LogBasedVerifier extends Verifier {
	private static final long serialVersionUID = -7013851776096178304L;
	public static final String RULE_TYPE_ATT = "ruleType";
	public static final String RULE_RECORDS_AMOUNT_ATT = "ruleRecordsAmount";
	/**
	 * The stored attribute text must stay exactly as written, or setConfiguration could no longer
	 * read the flag from XML already saved with it.
	 */
	public static final String RUN_FROM_LAST_LOCATION_ATT = "runFromLastLocaton";
	public static final String RUN_TIME_FRAME_ATT = "runTimeFrame";
	public static final String LOCATION_DATA_REF_ATT = "dataRef";
	public static final String PREVIOUS_DATA_REF_ATT = "prevDataRef";
	public static final String FAIL_TASK_EXEC_POLICY_ATT = "failTaskExecPolicy";
	public static final String POSITIVE_ALERT_POLICY_ATT = "posAlertPolicy";

    public static final String LOG_MONITOR_TYPE_FILTER_RULES = "rules";
    public static final String LOG_MONITOR_TYPE_AUTO = "auto";

	/**
	 * Codes for ruleType; each one also indexes rulesNames, so 0 maps to "more than".
	 */
	public static final int MORE_THAN_RULE = 0;
	public static final int LESS_THAN_RULE = 1;

	/**
	 * Codes for failTaskExecPolicy and positiveAlertPolicy.
	 */
	public static final int NO_EVENT = 0;
	public static final int FIRST_EVENT_ONLY = 1;
	public static final int EACH_EVENT = 2;
	public static final int LAST_EVENT_ONLY = 3;
	
	public static final int UNDEFINED = 0;
	public static final int ONCE = 1;
	public static final int FOR_EACH_EVENT = 2;

	
	private static final String[] rulesNames = new String[] { "more than", " less than" };

	protected int ruleType = MORE_THAN_RULE;
	protected int recordsAmount = 0;
	protected boolean runFromLastLocation = true;
	protected int failTaskExecPolicy = LAST_EVENT_ONLY;
	protected int positiveAlertPolicy = NO_EVENT;
	protected String runTimeFrame = "";



	public int getRecordsAmount() {
		return recordsAmount;
	}

	public int getRuleType() {
		return ruleType;
	}

	public void setRecordsAmount(int i) {
		recordsAmount = i;
	}

	public void setRuleType(int type) {
		ruleType = type;
	}

	public static String[] getRulesNames() {
		return rulesNames;
	}
	

	public boolean isRunFromLastLocation() {
		return runFromLastLocation;
	}

	public void setRunFromLastLocation(boolean runFromLastLocation) {
		this.runFromLastLocation = runFromLastLocation;
	}

	public int getFailTaskExecPolicy() {
		return failTaskExecPolicy;
	}

	public void setFailTaskExecPolicy(int failTaskExecPolicy) {
		this.failTaskExecPolicy = failTaskExecPolicy;
	}

	public int getPositiveAlertPolicy() {
		return positiveAlertPolicy;
	}

	public void setPositiveAlertPolicy(int positiveAlertPolicy) {
		this.positiveAlertPolicy = positiveAlertPolicy;
	}
	
    /**
     * Joins the names of the metadata attached to this verifier, using the configured delimiter
     * (backslash by default). Names A and B give "A\B", with no delimiter after the last one; no
     * linked ids give "".
     */
    private Object getApptagsList() {
        MetaDataManager mngr = SiteManagment.getInstance().getMetaDataMgr();
        String[] appIds = mngr.getMetaDataIdsByXplgObjectAndType("Verifier", this.id);
        String result = "";
        if (appIds != null) {
            String delimiter = Configuration.getInstance().getPropertiesManager().getProperty("monitor.apptags.string.delimiter", "\\");
            for (int i = 0; i < appIds.length; i++) {
                MetaData md = mngr.getMetaData(appIds[i]);
                result += md.getName() + (i < appIds.length - 1 ? delimiter : "");
            }
        }
        return result;
    }
    
    @Override
    protected Properties getBaseProperties(VerifierResult result) {
        // super runs first so the base entries stay and [APPTAGS] is added on top. The metadata
        // lookup repeats on every call.
        Properties baseProperties = super.getBaseProperties(result);
        baseProperties.put("[APPTAGS]", getApptagsList());
        return baseProperties;
    }

	/**
	 * Wraps the properties and result in one VerifierEvent and passes it to fireEvent.
	 */
	protected void executeEventTasks(Properties prop, VerifierResult result) {
		fireEvent(new VerifierEvent(this, result, prop));
	}
	
	public void saveVerifierData(UserContext userContext, VerifierResult result) throws Exception{
	    // The configuration is saved before the result; an exception from the first step stops the
	    // result from being saved.
	    saveVerifierTempConfiguration(userContext);
	    saveVerifierResult(result);
	}
	
	public void saveVerifierTempConfiguration(UserContext userContext) throws Exception {
	    String file = null;
        // For id "v1" this resolves to VERIFIERS_TEMP_DIR + "v1/conf/v1.xml".
        file = VerifierManager.VERIFIERS_TEMP_DIR + this.getId() + "/conf/" + this.getId() + ".xml" ;
	    File f = new File(file);
	    boolean parentExists = f.getParentFile().exists();
	    if (!parentExists){
	        parentExists = f.getParentFile().mkdirs();
	    }
	    // If the directory can't be created, the save is skipped without an exception.
	    if (!parentExists){
	        return;
	    }
	    SiteManagment.getInstance().getVerifierManager().addVerifier(this, file, userContext, false, false, false);
	}
	   
    public void saveVerifierResult(VerifierResult result) throws Exception {
        String file = null;
        file = VerifierManager.VERIFIERS_TEMP_DIR + this.getId() + "/results/" + this.getId() + ".xml";
        
        File f = new File(file);
        boolean parentExists = f.getParentFile().exists();
        if (!parentExists){
            parentExists = f.getParentFile().mkdirs();
        }
        if (!parentExists){
            return;
        }
        SiteManagment.getInstance().getVerifierManager().saveVerifierResult(result, this.getId(), file);
        // Reached only after the result file is written, so the marker is not touched when the
        // results directory is missing.
        checkForError(result);
    }
    
    
    /**
     * Keeps an empty results/error marker file matching result.isError(): it is removed once a
     * result has no error and created when one does. In every other case nothing is done. The
     * return value of delete is ignored.
     */
    public void checkForError(VerifierResult result) throws Exception {
        String file = null;
        file = VerifierManager.VERIFIERS_TEMP_DIR + this.getId() + "/results/error";
        File f = new File(file);
        boolean exists = f.exists();
        if (exists && !result.isError()){
            f.delete();
        } else if (!exists && result.isError()){
            // The directories are created first, because createNewFile fails when the parent is
            // missing.
            Files.createDirectories(f.getParentFile().toPath());
            f.createNewFile();
        }
    }

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(LogBasedVerifier.RULE_TYPE_ATT, String
				.valueOf(getRuleType()));
		elem.setAttribute(LogBasedVerifier.RULE_RECORDS_AMOUNT_ATT,
				String.valueOf(getRecordsAmount()));
		elem.setAttribute(LogBasedVerifier.RUN_FROM_LAST_LOCATION_ATT, String
				.valueOf(isRunFromLastLocation()));
		elem.setAttribute(LogBasedVerifier.FAIL_TASK_EXEC_POLICY_ATT, String
				.valueOf(getFailTaskExecPolicy()));
		elem.setAttribute(LogBasedVerifier.POSITIVE_ALERT_POLICY_ATT, String
				.valueOf(getPositiveAlertPolicy()));
		elem.setAttribute(LogBasedVerifier.RUN_TIME_FRAME_ATT, String
				.valueOf(getRunTimeFrame() == null ? "" : getRunTimeFrame()));
		return elem;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// DOM getAttribute returns "" for an absent attribute, so a missing rule type or record
		// amount makes parseInt throw NumberFormatException.
		setRuleType(Integer.parseInt(elem
				.getAttribute(LogBasedVerifier.RULE_TYPE_ATT)));
		setRecordsAmount(Integer.parseInt(elem
				.getAttribute(LogBasedVerifier.RULE_RECORDS_AMOUNT_ATT)));
		String isLastLoc = elem
				.getAttribute(LogBasedVerifier.RUN_FROM_LAST_LOCATION_ATT);
		try {
			// Boolean.valueOf gives true only for "true" (ignoring case), so an absent or other
			// value sets false.
			setRunFromLastLocation(Boolean.valueOf(isLastLoc).booleanValue());
		} catch (Exception e) {
		}

		// When an attribute is absent, the fallbacks passed are LAST_EVENT_ONLY for fail tasks and
		// FIRST_EVENT_ONLY for positive alerts.
		setFailTaskExecPolicy(XMLUtil
				.getAttribute(elem, FAIL_TASK_EXEC_POLICY_ATT,
						LAST_EVENT_ONLY));
		setPositiveAlertPolicy(XMLUtil
				.getAttribute(elem, POSITIVE_ALERT_POLICY_ATT,
						FIRST_EVENT_ONLY));
		// The current value is the fallback, so an absent attribute keeps "" or whatever was set
		// before.
		setRunTimeFrame(XMLUtil.getAttribute(elem, RUN_TIME_FRAME_ATT, getRunTimeFrame()));
	}


	public String getRunTimeFrame() {
		return runTimeFrame;
	}

	public void setRunTimeFrame(String runTimeFrame) {
		this.runTimeFrame = runTimeFrame;
	}


}
