package com.zalmerio.sdk.ext.mercury.pr.client;

import java.io.Serializable;

/**
 * Aggregated health result sent to the PR client: the time range it covers, its weight, and the
 * link that opens the matching dashboard.
 */
public class PRAggResult implements Serializable {

	private static final long serialVersionUID = -1843205946316127583L;

	protected long startTime;
	protected long endTime;
	protected double weight;
	protected String returnLink;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public String getReturnLink() {
		return returnLink;
	}

	public void setReturnLink(String returnLink) {
		this.returnLink = returnLink;
	}

	public String toString() {
		return "PRAggResult [startTime=" + startTime + ", endTime=" + endTime + ", weight=" + weight + ", returnLink=" + returnLink + "]";
	}
}
