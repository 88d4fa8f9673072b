/*
 * Holds the inputs for formatting one graph tooltip: a root event total, the multi-member
 * computation results to describe and a color. Each member is a plain getter or setter.
 */
package zalmerio.eye.reports.health.ui;

import java.awt.Color;

import zalmerio.eye.computation.MultiComputationResults;

/**
 * A helper class to format the tooltip (in the graphs) of the healthview.
 *
 */
public class HealthViewGraphTooltip 
{
	/**
	 * -1 marks that no total has been set yet.
	 */
	protected long rootTotalEvents = -1;
	protected MultiComputationResults computationResults;
	protected Color color;
		
	public long getRootTotalEvents() {
		return rootTotalEvents;
	}
	public void setRootTotalEvents(long rootTotalEvents) {
		this.rootTotalEvents = rootTotalEvents;
	}
	public MultiComputationResults getComputationResults() {
		return computationResults;
	}
	public void setComputationResults(MultiComputationResults computationResults) {
		this.computationResults = computationResults;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}
}
