/*
 * Stores memory samples in parallel circular arrays (totals, frees, times), with pos marking the
 * newest slot. It also keeps a precomputed average percentage and per-window statistics. From
 * these it renders a summary line, a text block, and an HTML grid followed by a usage-history
 * chart. Used memory for a slot is total minus free, and the free figure shown is maxMemory minus
 * used. The chart walks backward from pos, wrapping to the array end. It averages groups of
 * samples into roughly 60 points, which are added to the chart oldest first. A pos of -1 means
 * nothing has been recorded, and the text and HTML renderers then print nothing or a placeholder.
 */
package zalmerio.eye.system.monitor;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.site.ui.charts.models.OverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.view.ChartsUIHelper;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthStatus;
import zalmerio.eye.system.health.ui.SystemHealthChartInfo;
import zalmerio.eye.system.health.ui.SystemHealthUIRequest;
import zalmerio.eye.system.health.ui.SystemHealthUIWidgetTableData;
import zalmerio.eye.system.health.ui.SystemHealthViewHelper;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthRepositoryMemoryData extends
		SystemHealthRepositoryData {
	private static final long serialVersionUID = -5571075668469458984L;
	
	/**
	 * Positions within each row of lastMinutesResults. They follow the same order that the text
	 * renderer reads with literal indexes 0 to 4.
	 */
	public static final int NUMBER_OF_MINUTES_INDEX = 0;
	public static final int AVERAGE_INDEX = 1;
	public static final int MAX_INDEX = 2;
	public static final int MIN_INDEX = 3;
	public static final int LOAD_AVERAGE_INDEX = 4;

	/**
	 * All three arrays are indexed by the same slot. A zero in times marks a slot that has never
	 * been filled, and the chart stops walking when it reaches one.
	 */
	protected long[] totals = null;
	protected long[] frees = null;
	protected long[] times = null;
	/**
	 * Measured in bytes, since the chart divides it by 1048576 to plot megabytes.
	 */
	protected long maxMemory = -1;
	/**
	 * Index of the newest sample in the circular arrays; -1 means no sample exists yet.
	 */
	protected int pos = -1;
	/**
	 * A percentage of maxMemory, converted to a volume as (average/100)*maxMemory. For example,
	 * average 25 with maxMemory 800 MB gives 200 MB. Values of zero or below hide the average
	 * everywhere.
	 */
	protected double average = -1;
	protected double currentAverage = -1;
	protected double currentTotal = -1;
	protected long averageTimeToCheck = -1;
	/**
	 * Passed to DateUtil to describe the averaging window. When it is null, or DateUtil returns
	 * null, the "in the last ..." text is left out.
	 */
	protected String averageSamplingTimeProp = null;
	/**
	 * Each row holds window minutes, average, maximum, minimum and load average. Rows whose first
	 * value is zero are skipped when printing.
	 */
	protected double[][] lastMinutesResults = null;
	/**
	 * Time between consecutive samples, in the same units as times. The chart multiplies it by
	 * samplesPerStep to get its x-axis step.
	 */
	protected long samplingStep = 0;
	/**
	 * Shown next to the average in the grid only when severity is above 1.
	 */
	protected String severityDescription = "";
 
	public SystemHealthRepositoryMemoryData() {
	}
	public SystemHealthRepositoryMemoryData(String key) {
		super(key);
	}
		
	public long[] getTotals() {
		return totals;
	}

	public void setTotals(long[] totals) {
		this.totals = totals;
	}

	public long[] getFrees() {
		return frees;
	}

	public void setFrees(long[] frees) {
		this.frees = frees;
	}

	public long[] getTimes() {
		return times;
	}

	public void setTimes(long[] times) {
		this.times = times;
	}

	public long getMaxMemory() {
		return maxMemory;
	}

	public void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}
	
	@Override
	public String getSummary() {
		StringBuilder buffer = new StringBuilder();
		int index = pos;
		// Output appears only when pos is inside totals and the newest slot has a positive total;
		// otherwise the summary is empty.
		if (index >= 0 && index < totals.length && totals[index] > 0) {
			buffer.append("Used: ").append(
					formatVolume(totals[index] - frees[index], maxMemory));
			if(average > 0) {
				String averageStr = formatVolume((long)((average/100)*maxMemory), maxMemory);
				buffer.append(", Average: ").append(averageStr);
			}
			buffer
					.append(", Allocated: ").append(
							formatVolume(totals[index])).append(" out of ").append(
							formatVolume(maxMemory)).append(" (").append(
							formatPercentage(totals[index], maxMemory)).append("%)");
		}
		return buffer.toString();
	}
	
	@Override
	protected void updateTextDescriptionData(SystemHealthDataDescriptionRequest request) {
		String prefix = request.getPrefix();
		StringBuilder buffer = request.getBuffer();
		// With no samples, even the per-window statistics and the closing end-of-line are skipped.
		if(pos == -1) {
			return;
		}
		int index = pos;
		if (index >= 0 && index < totals.length && totals[index] > 0) {
			if (prefix != null) {
				buffer.append(prefix);
				buffer.append("\t");
			}
			buffer.append("Current Memory Details - Total: ");
			buffer.append(formatVolume(totals[index]));
			buffer.append(" , Free: ");
			// Free is derived from maxMemory rather than read from frees. For example, max 1000,
			// total 600 and free 200 give usage 400 and a displayed free of 600.
			buffer.append(formatVolume(maxMemory - (totals[index] - frees[index])));
			buffer.append(" , Usage: ");
			buffer.append(formatVolume(totals[index] - frees[index]));
			buffer.append(" , Usage Percent: ");
			buffer.append(formatVolume(totals[index] - frees[index], maxMemory));
			buffer.append(" , Allocated:").append(formatVolume(totals[index])).append(" out of ").append(
					formatVolume(maxMemory)).append(" (").append(
					formatPercentage(totals[index], maxMemory));
			buffer.append("%)");
			buffer.append(" \n");
		}
		
		if(average > 0) {
			if (prefix != null) {
				buffer.append(prefix);
				buffer.append("\t");
			}
			buffer.append("Average Memory: "+formatDecimal(average));
			buffer.append("%");
			if(averageSamplingTimeProp != null) {
				String timeIntervalDisplay = DateUtil.getDescriptiveTimeIntervalDisplay(averageSamplingTimeProp);
				if(timeIntervalDisplay != null) {
					buffer.append(" in the last "+timeIntervalDisplay);
				}
			}
			// A severity of -1 is treated as unset and is left out.
			if(getSeverity() != -1) { 
				buffer.append(" , Severity: ");
				buffer.append(SystemHealthStatus.getStatusAsString(getSeverity()));
			}
			appendEndOfLine(buffer, request);
		}
		
		for (int i = 0; lastMinutesResults != null && i < lastMinutesResults.length; i++) {
			if (i == 0) {
				buffer.append("\n");
			}
			double[] params = lastMinutesResults[i];
			// Empty rows, and rows with a zero window length, are skipped before any prefix is
			// written, so they leave no blank indented line.
			if (params.length == 0 || params[0] == 0) {
				continue;
			}
			if (prefix != null) {
				buffer.append(prefix);
				buffer.append("\t");
			}
			if (!(params.length > 0)) {
				continue;
			}
			// Each later value appears only when it is positive; load average also appears at
			// zero. The "%" written before each label closes the previous value.
			buffer.append((long) params[0]);
			buffer.append(" minutes -");
			if (params.length > 1) {
				if (params[1] > 0) {
					buffer.append(" Average: ");
					buffer.append(formatDecimal(params[1]));
				}
			}
			if (params.length > 2) {
				if (params[2] > 0) {
					buffer.append("% , Maximum: ");
					buffer.append(formatDecimal(params[2]));
				}
			}
			if (params.length > 3) {
				if (params[3] > 0) {
					buffer.append("% , Minimum: ");
					buffer.append(formatDecimal(params[3]));
				}
			}
			if (params.length > 4) {
				if (params[4] >= 0) {
					buffer.append("% , Load Average: ");
					buffer.append(formatDecimal(params[4]));
				}
			}
			appendEndOfLine(buffer, request);
		}
		// Always ends the block with one more line break, even when no window rows were printed.
		appendEndOfLine(buffer, request);
	}
	
	@Override
	public void updateHtmlDescriptionData(SystemHealthDataDescriptionRequest request, SystemHealthUIRequest uiRequest) {
		StringBuilder buffer = request.getBuffer();
		buffer.append("<tr>");
		buffer.append("<td style=\"padding-top:15px;\">");
		buffer
				.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\" cellpadding=\"0\">");
		buffer.append("<tr height=\"20px\">");
		// The placeholder sits inside the same nested table that the data path fills, so the
		// markup stays balanced either way.
		if (pos == -1) {
			buffer.append("<td class=\"SYSTEM_HEALTH_TEXT\">No memory usage information is available</td>");
		} else {
			updateMemoryHtmlDescriptionData(request, uiRequest);
		}
		buffer.append("</tr>");
		buffer.append("</table>");
		buffer.append("</td>");
		buffer.append("</tr>");
	}
	
	protected void updateMemoryHtmlDescriptionData(SystemHealthDataDescriptionRequest request,
			SystemHealthUIRequest uiRequest) {
		StringBuilder buffer = request.getBuffer();
		buffer.append("<td>");
		buffer
				.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" height=\"100%\" cellpadding=\"0\">");
		updateCurrentMemoryUsageHtmlDescriptionData(request, uiRequest);
		buffer.append("</table>");
		buffer.append("</td>");
	}

	private void updateCurrentMemoryUsageHtmlDescriptionData(SystemHealthDataDescriptionRequest request,
			SystemHealthUIRequest uiRequest) {
		int index = pos;
		// Same guard as the summary. If it fails, the enclosing table is written with no rows.
		if (index >= 0 && index < totals.length && totals[index] > 0) {

			StringBuilder buffer = request.getBuffer();
			buffer.append("<tr height=\"30px\">");
			buffer
					.append("<td class=\"SYSTEM_HEALTH_HEADER\">Current Memory Usage</td>");
			buffer.append("</tr>");

			// add widget table data
			buffer.append("<tr>");
			buffer.append("<td>");

			String widgetTableIdSuffix = uiRequest.getMachineNameUid();
			// The current time in the id keeps ids distinct across repeated renders for the same
			// machine; dots in the uid become underscores.
			widgetTableIdSuffix = System.currentTimeMillis()+"_memory_"+ZalmerioUtil.replaceAll(widgetTableIdSuffix,".","_");
			uiRequest.setWidgetTableIdSuffix(widgetTableIdSuffix);
			SystemHealthUIWidgetTableData widgetTableData = new SystemHealthUIWidgetTableData();
			widgetTableData.setWidgetTableId("widgetTable_"+uiRequest.getWidgetTableIdSuffix());
			widgetTableData.setShowNumberOfResults(false);
			request.addWidgetTableData(widgetTableData);

			GridTableModel gridTableModel = new GridTableModel();
			updateGridTableModelColumns(request, gridTableModel);

			List<GridValue[]> gridTableRows = new ArrayList<GridValue[]>();
			addGridTableModelRow(gridTableModel,gridTableRows);

			SystemHealthViewHelper.initGridTableModelData(gridTableModel, gridTableRows);
			SystemHealthViewHelper.updateGridTableModelHtmlDescriptionData(request.getBuffer(), uiRequest, gridTableModel,
					widgetTableData);

			// The history chart is skipped when exporting to PDF; only the grid is written.
			if(!uiRequest.isExportToPDF()){
				updateMemoryChartHtmlDescriptionData(request, uiRequest);
			}
			
			
		}
	}
	
	@Override
	protected void updateGridTableModelColumns(SystemHealthDataDescriptionRequest request, GridTableModel gridTableModel) {
		String averageColumnName = "Average Used";
		// The column title names the averaging window only when an average exists and DateUtil can
		// describe the configured window.
		if(average >0 && averageSamplingTimeProp != null) {
			String timeIntervalDisplay = DateUtil.getDescriptiveTimeIntervalDisplay(averageSamplingTimeProp);
			if(timeIntervalDisplay != null) {
				averageColumnName = averageColumnName + " (last "+timeIntervalDisplay+")";
			}
		}
		String[] columnNames = new String[] {"Used", averageColumnName , "Free", "Allocated"};
		String[] columnWidths = new String[] {"130px", "180px", "100px" , "220px"};
		SystemHealthViewHelper.updateGridTableModelColumns(gridTableModel,columnNames,columnWidths);
	}
	
	@Override
	public void addGridTableModelRow(GridTableModel gridTableModel, List<GridValue[]> gridTableRows) {
		// Reads pos without a range check, so pos must already be a valid filled slot. The
		// current-usage renderer only calls this after its own guard.
		int index = pos;
		String[] strings = new String[gridTableModel.getColumnsCount()];
		String[] styles = new String[gridTableModel.getColumnsCount()];
		strings[0] = formatVolume(totals[index] - frees[index] , maxMemory);
		String averageStr = "N/A";
		if (average > 0) {
			int severity = getSeverity();
			String severityDescription = "";
			// Severity 0 or 1 leaves the average cell unstyled and with no description. Higher
			// severities color the cell and append the description in parentheses.
			if (severity > 1) {
				String severityColor = SystemHealthRepositoryData
						.getSeverityHtmlColor(severity, false);
				styles[1] = "color:"
						+ severityColor + ";";
				severityDescription = getSeverityDescription();
				if(severityDescription == null) {
					severityDescription = "";
				}
			}
			averageStr = formatVolume((long) ((average / 100) * maxMemory), maxMemory);
			if(severityDescription.length() > 0) {
				averageStr += " ("+severityDescription+")";
			}
		}
		strings[1] = averageStr;
		strings[2] = formatVolume(maxMemory - (totals[index] - frees[index]));
		strings[3] = formatVolume(totals[index])+" out of "+formatVolume(maxMemory)+" ("+formatPercentage(totals[index],maxMemory)+"%)";
		SystemHealthViewHelper.addGridTableModelRow(gridTableRows, strings, styles);
	}
	
	protected void updateMemoryChartHtmlDescriptionData(SystemHealthDataDescriptionRequest request,
			SystemHealthUIRequest uiRequest) {
		if(pos == -1) {
			return;
		}
		
		XYChartDataSet totalDataSet = new XYChartDataSet("Maximum Memory (MB)");
		totalDataSet.setChartType("line");
		XYChartDataSet allocatedDataSet = new XYChartDataSet("Allocated Memory (MB)");
		allocatedDataSet.setChartType("line");
		XYChartDataSet usedDataSet = new XYChartDataSet("Used Memory (MB)");
		usedDataSet.setChartType("line");
		long startTime = -1;
		long endTime = -1;

		// total memory is for all the series the same (current max memory)
				
		int currPos = pos;

		// use at most 180 samples, averaged in steps so that about 60 points are charted
		int samples = currPos < times.length - 1 ? (times[currPos + 1] == 0 ? currPos : times.length) : times.length;
		// The count is the full array length when the slot after pos is already filled (the buffer
		// has wrapped); otherwise it comes from pos. It is then capped at 180.
		if(samples > 180) {
			samples = 180;
		}
		// samplesPerStep is the ceiling of samples/60, so at most 60 points are charted. For
		// example, 180 gives 3, 100 gives 2 and 45 gives 1.
		int samplesPerStep = 1;
		int divider = 60;
		if(samples % divider == 0) {
			samplesPerStep = samples / divider;
		} else {
			samplesPerStep = samples / divider + 1;
		}
		// Time covered by one charted point; it is also used for the x-axis label format and is
		// passed to the chart renderer.
		long step = samplingStep * samplesPerStep;

		long totalInCurrentStep = 0;
		long usedInCurrentStep = 0;
		long samplesInCurrentStep = 0;

		List<Long> timeList = new ArrayList<Long>();
		List<Double> totalList = new ArrayList<Double>();
		List<Double> allocatedList = new ArrayList<Double>();
		List<Double> usedList = new ArrayList<Double>();
		
		// Walks from the newest sample backward; stepping past slot 0 wraps to the last slot of
		// the circular arrays.
		for (int i = 0; i < samples; i++) {
			if (currPos == -1) {
				currPos = times.length - 1;
			}
			
			// A zero timestamp marks an unfilled slot, so older data cannot exist beyond it.
			if(times[currPos] == 0) {
				// no more data recorded
				break;
			}
			
			// Tracks the earliest and latest sample times to give the chart its time range.
			long time = times[currPos];
			if (startTime == -1 || time < startTime) {
				startTime = time;
			}
			if (time > endTime) {
				endTime = time;
			}
			
			long total = totals[currPos];
			long used = totals[currPos] - frees[currPos]; 

			totalInCurrentStep += total; 
			usedInCurrentStep += used;
			samplesInCurrentStep++;
			
			// A point is emitted after every samplesPerStep samples and is stamped with the oldest
			// sample in its group. A trailing partial group is not emitted; for example, 170
			// samples in steps of 3 chart 56 points and leave 2 samples out.
			if(samplesInCurrentStep % samplesPerStep == 0 || samplesInCurrentStep == samples) {
				timeList.add(new Long(time));
				// Long division truncates to whole megabytes. For example, an average of 3,000,000
				// bytes plots as 2 MB.
				totalList.add(new Double(maxMemory/1048576L));
				allocatedList.add(new Double(totalInCurrentStep/samplesInCurrentStep/1048576L));
				usedList.add(new Double(usedInCurrentStep/samplesInCurrentStep/1048576L));
				totalInCurrentStep = 0;
				usedInCurrentStep = 0;
				samplesInCurrentStep = 0;
			}
			
			currPos--;
		}

		// The lists were filled newest first, so reading them in reverse adds the data oldest
		// first.
		for(int i=timeList.size()-1;i>= 0;i--) {
			OverTimeXYChartModel.addTimeData(totalDataSet, timeList.get(i), totalList.get(i));
			OverTimeXYChartModel.addTimeData(allocatedDataSet, timeList.get(i), allocatedList.get(i));
			OverTimeXYChartModel.addTimeData(usedDataSet, timeList.get(i), usedList.get(i));
		}
		
		 List<XYChartDataSet> dataSets = new ArrayList<XYChartDataSet>();
		 dataSets.add(totalDataSet);
		 dataSets.add(allocatedDataSet);
		 dataSets.add(usedDataSet);
		
		// Built the same way as the table id but with its own infix, so the chart div id does not
		// clash with the table id.
		String chartId = uiRequest.getMachineNameUid();
		chartId = System.currentTimeMillis()+"_memory_chart_"+ZalmerioUtil.replaceAll(chartId,".","_");
		
		SystemHealthChartInfo chartInfo = new SystemHealthChartInfo();
		chartInfo.setDivId(chartId);
		chartInfo.setChartTitle("Memory Usage History");
		chartInfo.setChartWidth(720);
		chartInfo.setChartHeight(250);
		chartInfo.setChartViewType("js");
		chartInfo.setLineWidth(2);
		chartInfo.setMarkerEnabled(false);
		chartInfo.setTooltipXDateFormat("%H:%M:%S");
		chartInfo.setTooltipCrosshairs(true);
		chartInfo.setTooltipShared(true);
		chartInfo.setTooltipFormatterType(1);
		chartInfo.setXAxisLabelsFormatter(ChartsUIHelper.getXAxisLabelsFormatter(step));
		chartInfo.setxAxisTickPixelInterval(100);
		chartInfo.setCalculateXAxisTickPositions(false);
		chartInfo.setAdjustTimestampsToGMT(true);
		
		// Passes the time range and step, so the shared renderer can lay out the x-axis for these
		// points.
		updateChartHtmlDescriptionData(request, uiRequest, chartInfo, dataSets, startTime, endTime, step);
	}
	
	public double getAverage() {
		return average;
	}

	public void setAverage(double average) {
		this.average = average;
	}

	public double[][] getLastMinutesResults() {
		return lastMinutesResults;
	}

	public void setLastMinutesResults(double[][] lastMinutesResults) {
		this.lastMinutesResults = lastMinutesResults;
	}

	public long getAverageTimeToCheck() {
		return averageTimeToCheck;
	}

	public void setAverageTimeToCheck(long averageTimeToCheck) {
		this.averageTimeToCheck = averageTimeToCheck;
	}

	public double getCurrentTotal() {
		return currentTotal;
	}

	public void setCurrentTotal(double currentTotal) {
		this.currentTotal = currentTotal;
	}
	
	@Override
	public String getSeverityDescription() {
		return severityDescription;
	}
	
	public void setSeverityDescription(String severityDescription) {
		this.severityDescription = severityDescription;
	}
	public double getCurrentAverage() {
		return currentAverage;
	}
	public void setCurrentAverage(double currentAverage) {
		this.currentAverage = currentAverage;
	}
}
