/*
 * Holds summary figures for a set of complex events for the UI: a count, event min and max, and
 * average, minimum and maximum durations, all starting at zero. An optional nested summary of the
 * same type carries the same figures for a parent result.
 */
package zalmerio.eye.search.ui.cep;

import com.fasterxml.jackson.annotation.JsonInclude;

import zalmerio.eye.search.ui.model.data.UIDataModel;

public class CEPSummaryUIDataModel extends UIDataModel {

	private static final long serialVersionUID = 7898713675087711560L;

	protected long complexEventsCount = 0;

	/**
	 * May hold -1, which CEPModelSummaryUpdater copies through from the metadata.
	 */
	protected long complexEventMin = 0;

	/**
	 * Stays at its last value when the metadata reports a negative maximum.
	 */
	protected long complexEventMax = 0;

	protected double complexEventsAvgDuration = 0;

	protected float complexEventsMinDuration = 0;

	protected float complexEventsMaxDuration = 0;

	/**
	 * Null by default; the getter's annotation then leaves this property out of JSON output.
	 */
	protected CEPSummaryUIDataModel parentCepSummary = null;

	public long getComplexEventsCount() {
		return complexEventsCount;
	}

	public void setComplexEventsCount(long complexEventsCount) {
		this.complexEventsCount = complexEventsCount;
	}

	public double getComplexEventsAvgDuration() {
		return complexEventsAvgDuration;
	}

	public void setComplexEventsAvgDuration(double complexEventsAvgDuration) {
		this.complexEventsAvgDuration = complexEventsAvgDuration;
	}

	public float getComplexEventsMinDuration() {
		return complexEventsMinDuration;
	}

	public void setComplexEventsMinDuration(float complexEventsMinDuration) {
		this.complexEventsMinDuration = complexEventsMinDuration;
	}

	public float getComplexEventsMaxDuration() {
		return complexEventsMaxDuration;
	}

	public void setComplexEventsMaxDuration(float complexEventsMaxDuration) {
		this.complexEventsMaxDuration = complexEventsMaxDuration;
	}

	public long getComplexEventMin() {
		return complexEventMin;
	}

	public void setComplexEventMin(long complexEventMin) {
		this.complexEventMin = complexEventMin;
	}

	public long getComplexEventMax() {
		return complexEventMax;
	}

	public void setComplexEventMax(long complexEventMax) {
		this.complexEventMax = complexEventMax;
	}

	/**
	 * The annotation sits on this getter only, so the null-skipping rule covers just the parent
	 * summary.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	public CEPSummaryUIDataModel getParentCepSummary() {
		return parentCepSummary;
	}

	public void setParentCepSummary(CEPSummaryUIDataModel parentCepSummary) {
		this.parentCepSummary = parentCepSummary;
	}

}
