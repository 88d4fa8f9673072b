package com.zalmerio.logcollection.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of running a command through Executable: the operating system it ran on (0 Windows,
 * 1 Unix; -1 when unknown), the output lines and the exit status (-1 until set).
 */
public class ExecutionResult {

	protected int os = -1;
	protected List output = new ArrayList();
	protected int executionStatus = -1;

	public ExecutionResult() {
	}

	public ExecutionResult(int os) {
		this.os = os;
	}

	public int getOs() {
		return os;
	}

	public void setOs(int os) {
		this.os = os;
	}

	public List getOutput() {
		return output;
	}

	public void setOutput(List output) {
		this.output = output;
	}

	public int getExecutionStatus() {
		return executionStatus;
	}

	public void setExecutionStatus(int executionStatus) {
		this.executionStatus = executionStatus;
	}
}
