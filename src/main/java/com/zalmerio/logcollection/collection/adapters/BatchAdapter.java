/*
 * Runs an external program as a collection task. setConfiguration reads the program path,
 * arguments, working directory and environment string from element attributes, plus an optional
 * StreamInteractorFlow child, and getConfiguration writes the same values back. collect hands off
 * to executeExe, which builds the command and environment arrays, starts the process, drives its
 * streams through an IOStreamInteractor using the flow, and blocks until the process exits.
 * connect, close and stop do nothing; the metadata, builder and collection-info accessors return
 * null and commit returns false.
 */
package com.zalmerio.logcollection.collection.adapters;

import com.zalmerio.logcollection.admin.builders.CollectionAdapterBuilder;
import com.zalmerio.logcollection.collection.AdapterCollectionInfo;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionAdapterStatus;
import com.zalmerio.logcollection.collection.meta.AdapterMetaData;
import com.zalmerio.logcollection.data.writers.WriterInfo;
import com.zalmerio.logcollection.util.streams.IOStreamInteractor;
import com.zalmerio.logcollection.util.streams.StreamInteractorFlow;

import java.io.File;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class BatchAdapter extends CollectionAdapter {

	/**
	 * Value returned by getType for this adapter kind.
	 */
	public static final String 	BATCH_TYPE = "batch";
	
	/**
	 * Attribute names shared by setConfiguration and getConfiguration, so a written element reads
	 * back into the same fields.
	 */
	public static final String 	EXE_PTH_ATT = "exePath";
	public static final String 	EXE_ARG_ATT = "exeArgs";
	public static final String 	EXE_ENVP_ATT = "exeEnvp";
	public static final String 	EXE_DIR_ATT = "exeDir";
	public static final String 	ACCOUNT_ID_ATT = "accountId";
	public static final String	OUTPUT_TARGET_FILE_ATT = "exeOutputTargetFile";
	public static final String 	ADD_OPTIONAL_PARAMS_ATT = "addOptionalParams";

	/**
	 * These fields start as empty strings, and the setters for arguments, directory and
	 * environment turn null into an empty string, so executeExe can tokenize them and compare them
	 * without null checks.
	 */
	protected String exePath = "";			// exe path
	protected String exeArguments = "";		// exe arguments
	protected String exeDir = "";			// exe directory where to execute
	protected String exeEnvp = "";			// exe environment variables
	protected String accountId = null;		// exe account to run under
	protected String exeOutputTargetFile = null; // only if stdout represent an actual file

	protected boolean addOptionalParams;

	// execution flow
	protected StreamInteractorFlow 	flow;

	public CollectionAdapterStatus init() {
		return new CollectionAdapterStatus();
	}

	public void connect() {		
	}

/**
 * collect task from source  
 */
	public void collect() {
		executeExe();
	}
	
	/**
	 * Any failure while starting or waiting on the process is logged and swallowed, so collect
	 * never throws; the call returns only after the child process has exited.
	 */
	public void executeExe() {
		try{
			Runtime run = Runtime.getRuntime();
			// Each space-separated token becomes one environment entry in the form Runtime.exec
			// expects, so a value cannot itself contain a space; for example "A=1 B=2" gives
			// {"A=1", "B=2"}.
			StringTokenizer token = new StringTokenizer(getExeEnvp(), " ");
 			String[] envp = new String[token.countTokens()]; 
 			int i = 0;
 			while (token.hasMoreTokens()) {
 				envp[i] = token.nextToken();
 				i++;
 			}
			File f = null;
			// An empty directory leaves f null, which makes the child run in this process's
			// working directory; otherwise the path goes through
			// ZalmerioUtil.replaceWithEnvVariables first.
			if (getExeDir().equals("")) {
				f = null;
			}
			else {
				f = new File(ZalmerioUtil.replaceWithEnvVariables(getExeDir()));
			}
 			// A null envp makes Runtime.exec pass on the current environment, whereas an empty
 			// array would start the child with no variables at all.
 			if (envp.length == 0)
 				envp = null;
			// The path is passed as a single token and the arguments are split on whitespace, so
			// a path containing spaces stays whole.
			String cmd = exePath + " " + exeArguments;
			StringTokenizer argToken = new StringTokenizer(exeArguments);
			// For example, exePath "/opt/tool" with arguments "-a  x" gives {"/opt/tool", "-a",
			// "x"}; the default delimiters also split on tabs and newlines.
			String[] cmdArray = new String[argToken.countTokens() + 1];
			cmdArray[0] = exePath;
			for (int j = 1; j < cmdArray.length; j++) {
				cmdArray[j] = argToken.nextToken();
			}
			if (log.isDebugEnabled()) {
				log.debug("running task execute command -" + cmd);
			}
			Process proc = run.exec(cmdArray, envp, f);
			if (proc != null) {
		         IOStreamInteractor streamInteractor =  new IOStreamInteractor(proc.getInputStream(), proc.getErrorStream(), proc.getOutputStream());
		 	 	// The configured flow is used when one exists; the fallback is built afresh on
		 	 	// each run and is never stored in the field.
		 	 	StreamInteractorFlow flow = this.flow;
		 	 	// Without a configured flow, any output matching "overwrite...?" is answered
		 	 	// with "y".
		 	 	if (flow == null) {
		 	 		flow = new StreamInteractorFlow();
		 	 		flow.addInputFlow("overwrite.*\\?.*","y");
		 	 	}
		 	 	streamInteractor.setFlow(flow);
		 	 	// run is called on this thread, and waitFor comes after it, so the method returns
		 	 	// only once the interaction has ended and the process has exited.
		 	 	streamInteractor.run();
		 	 	proc.waitFor();
			}
		}  
		catch(Exception exc) {
			log.error("failed to execute batch collection adapter",exc);
		}
	}

	public void close() {}

/**
 * stop processing of task  
 */
	public void stop() {}
	
	public AdapterCollectionInfo getAdapterCollectionInfo() {
		return null;
	}

	/**
	 * Calls the base configuration first. Per the DOM API, a missing attribute reads as an empty
	 * string. The flow is replaced only when a StreamInteractorFlow child is present, so a
	 * configuration without one keeps any flow that was set earlier.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setExePath(elem.getAttribute(EXE_PTH_ATT));
		setExeArgs(elem.getAttribute(EXE_ARG_ATT));
		setExeDir(elem.getAttribute(EXE_DIR_ATT));
		setExeEnvp(elem.getAttribute(EXE_ENVP_ATT));
		setAccountId(elem.getAttribute(ACCOUNT_ID_ATT));
		setExeOutputTargetFile(elem.getAttribute(OUTPUT_TARGET_FILE_ATT));
		setAddOptionalParams(XMLUtil.getAttribute(elem, ADD_OPTIONAL_PARAMS_ATT, true));
		
		Element flowElem = XMLUtil.getFirstElementByTagName(elem,"StreamInteractorFlow");
		if (flowElem != null) {
			flow = new StreamInteractorFlow();
			flow.setConfiguration(flowElem);
		}
	}
/**
 * return task XML configuration object 
 */
	public Element getConfiguration(Document doc) {
		// Mirrors setConfiguration. classKey is set to this class's fully qualified name, a null
		// account id or output target file is left out, and the flow's element is nested as a
		// child when it produces one.
		Element elem = super.getConfiguration(doc);

		elem.setAttribute("classKey",BatchAdapter.class.getName());
		elem.setAttribute(EXE_PTH_ATT,getExePath());
		elem.setAttribute(EXE_ARG_ATT,getExeArgs());
		if (getExeDir() != null)
			elem.setAttribute(EXE_DIR_ATT,getExeDir());
		elem.setAttribute(EXE_ENVP_ATT,getExeEnvp());
		if (getAccountId() != null)
			elem.setAttribute(ACCOUNT_ID_ATT,getAccountId());
		if (getExeOutputTargetFile() != null)
			elem.setAttribute(OUTPUT_TARGET_FILE_ATT,getExeOutputTargetFile());
		
		elem.setAttribute(ADD_OPTIONAL_PARAMS_ATT,String.valueOf(isAddOptionalParams()));

		if (flow != null) {
			Element flowElem = flow.getConfiguration(doc);
			if (flowElem != null) {
				elem.appendChild(flowElem);
			}
			
		}
		
		return elem;
	}

	public String getType() {
		return BATCH_TYPE;
	}

	public String getExeArgs() {
		return exeArguments;
	}

	public void setExeArgs(String _exeArguments) {
		if (_exeArguments == null) {
			_exeArguments = "";
		}
		this.exeArguments = _exeArguments;
	}

	public String getExePath() {
		return exePath;
	}

	public void setExePath(String exePath) {
		this.exePath = exePath;
	}

	public String getExeDir() {
		return exeDir;
	}

	public void setExeDir(String _exeDir) {
		if (_exeDir == null) {
			_exeDir = "";
		}
		this.exeDir = _exeDir;
	}
	
	public String getExeEnvp() {
		return exeEnvp;
	}

	public void setExeEnvp(String _exeEnvp) {
		if (_exeEnvp == null) {
			_exeEnvp = "";
		}
		this.exeEnvp = _exeEnvp;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getExeOutputTargetFile() {
		return exeOutputTargetFile;
	}
	
	public boolean isAddOptionalParams() {
		return addOptionalParams;
	}

	public void setAddOptionalParams(boolean addOptionalParams) {
		this.addOptionalParams = addOptionalParams;
	}

	public void setExeOutputTargetFile(String exeOutputTargetFile) {
		this.exeOutputTargetFile = exeOutputTargetFile;
	}
	public AdapterMetaData createMetaData() {
		return null;
	}
	public  CollectionAdapterBuilder getBuilder() {
		return null;
	}
		public boolean commit(WriterInfo info) {
			return false;
		}	
}
