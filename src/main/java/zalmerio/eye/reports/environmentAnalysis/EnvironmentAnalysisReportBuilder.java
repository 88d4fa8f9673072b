/*
 * Collects location infos and properties for an environmentAnalysis report and puts them into the
 * report the inherited buildReport produces. When built from an existing report, the builder
 * shares that report's list objects rather than copying them. Edits made here, including removal
 * by id, therefore change the report's lists directly.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zalmerio.eye.reports.AbstractReportBuilder;
import zalmerio.eye.reports.Report;

public class EnvironmentAnalysisReportBuilder extends AbstractReportBuilder {

	protected List environmentAnalysisLocationInfos = new ArrayList();

	protected List environmentAnalysisProperties = new ArrayList();

	protected EnvironmentAnalysisPropertyComparator environmentAnalysisPropertiesComparator = new EnvironmentAnalysisPropertyComparator();

	public EnvironmentAnalysisReportBuilder() {
		super();

	}

	public EnvironmentAnalysisReportBuilder(EnvironmentAnalysisReport report) {
		super(report);
		this.setEnvironmentAnalysisLocationInfos(report.getEnvironmentAnalysisLocationInfos());
		// setEnvironmentAnalysisProperties sorts the report's own list in place here.
		this.setEnvironmentAnalysisProperties(report.getEnvironmentAnalysisProperties());
	}

	/**
	 * Creates an empty report whose type is the value from getReportType.
	 */
	protected Report createDefaultReport() {
		EnvironmentAnalysisReport result = new EnvironmentAnalysisReport();
		result.setReportType(getReportType());
		return result;
	}

	public String getReportType() {
		return "environmentAnalysis";
	}

	public Report buildReport() {
		// The cast expects the inherited buildReport to return an EnvironmentAnalysisReport. The
		// report then receives the builder's lists themselves, so builder and report share them.
		EnvironmentAnalysisReport result = (EnvironmentAnalysisReport) super.buildReport();
		result.setEnvironmentAnalysisLocationInfos(getEnvironmentAnalysisLocationInfos());
		result.setEnvironmentAnalysisProperties(getEnvironmentAnalysisProperties());

		return result;
	}

	public EnvironmentAnalysisReport getEnvironmentAnalysisReport() {
		return (EnvironmentAnalysisReport) report;
	}

	public void setEnvironmentAnalysisLocationInfos(List environmentAnalysisLocationInfos) {
		this.environmentAnalysisLocationInfos = environmentAnalysisLocationInfos;
	}

	public List getEnvironmentAnalysisLocationInfos() {
		return environmentAnalysisLocationInfos;
	}

	/**
	 * A null or empty id returns null at once. Otherwise a linear search returns the first info
	 * with an equal id, or null when none matches.
	 */
	public EnvironmentAnalysisLocationInfo getEnvironmentAnalysisLocationInfo(String environmentAnalysisLocationInfoId) {

		if ((environmentAnalysisLocationInfoId == null) || (environmentAnalysisLocationInfoId.length() == 0)) {
			return null;
		} else {
			EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo = null;
			for (int i = 0; i < environmentAnalysisLocationInfos.size(); i++) {
				environmentAnalysisLocationInfo = (EnvironmentAnalysisLocationInfo) environmentAnalysisLocationInfos.get(i);
				if (environmentAnalysisLocationInfo.getId().equals(environmentAnalysisLocationInfoId)) {
					return environmentAnalysisLocationInfo;
				}
			}
			return null;
		}
	}

	/**
	 * Removes only the first info with an equal id; a null, empty or unknown id leaves the list
	 * unchanged.
	 */
	public void removeEnvironmentAnalysisLocationInfo(String environmentAnalysisLocationInfoId) {

		if ((environmentAnalysisLocationInfoId == null) || (environmentAnalysisLocationInfoId.length() == 0)) {
			return;
		} else {
			EnvironmentAnalysisLocationInfo environmentAnalysisLocationInfo = null;
			for (int i = 0; i < environmentAnalysisLocationInfos.size(); i++) {
				environmentAnalysisLocationInfo = (EnvironmentAnalysisLocationInfo) environmentAnalysisLocationInfos.get(i);
				if (environmentAnalysisLocationInfo.getId().equals(environmentAnalysisLocationInfoId)) {
					environmentAnalysisLocationInfos.remove(environmentAnalysisLocationInfo);
					return;
				}
			}
		}
	}

	public void setEnvironmentAnalysisProperties(List environmentAnalysisProperties) {
		this.environmentAnalysisProperties = environmentAnalysisProperties;
		// The list is sorted in place, so a caller's list comes back in comparator order.
		Collections.sort(environmentAnalysisProperties, environmentAnalysisPropertiesComparator);
	}

	public List getEnvironmentAnalysisProperties() {
		return environmentAnalysisProperties;
	}

}
