/*
 * Serializable holder for memory and CPU-load average arrays, each with a status value that stays
 * -1 until set.
 */
package zalmerio.eye.system.health;

import java.io.Serializable;

public class SystemHealthProcessingStatus implements Serializable {
	
	private static final long serialVersionUID = 7788344944808640935L;
	/**
	 * The setters store the arrays as passed and the getters return them as stored, so the caller
	 * and this object share the same arrays.
	 */
	protected double[] memoryAvg;
	protected double[] cpuLoadAvg;
	protected int memoryStatus = -1;
	protected int cpuLoadStatus = -1;
	
	public double[] getMemoryAvg() {
		return memoryAvg;
	}
	public void setMemoryAvg(double[] memoryAvg) {
		this.memoryAvg = memoryAvg;
	}
	public double[] getCpuLoadAvg() {
		return cpuLoadAvg;
	}
	public void setCpuLoadAvg(double[] cpuLoadAvg) {
		this.cpuLoadAvg = cpuLoadAvg;
	}
	public int getMemoryStatus() {
		return memoryStatus;
	}
	public void setMemoryStatus(int memoryStatus) {
		this.memoryStatus = memoryStatus;
	}
	public int getCpuLoadStatus() {
		return cpuLoadStatus;
	}
	public void setCpuLoadStatus(int cpuLoadStatus) {
		this.cpuLoadStatus = cpuLoadStatus;
	}
	
	

}
