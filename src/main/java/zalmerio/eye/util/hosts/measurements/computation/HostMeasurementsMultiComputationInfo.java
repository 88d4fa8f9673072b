/*
 * Collects HostMeasurementComputationInfo samples for one measurement type and id, kept sorted by
 * execResultComp. It tracks their earliest and latest measurement time, min and max value and the
 * largest step time. A duration of -1 keeps only the newest step's infos; a set duration trims the
 * oldest infos to a sliding time window. hasEnoughData tells when the window spans the duration,
 * and createAlert turns the collection into a HostMeasurementInfo. reset clears all tracked state
 * but keeps the type, id and duration.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import java.util.Collections;
import java.util.LinkedList;

public class HostMeasurementsMultiComputationInfo {
	
	protected String measurementType;
	protected String id;
	/**
	 * -1 selects step mode; any other value is a window length in the same units as measurement
	 * times.
	 */
	protected long duration = -1;
	
	protected long startTime = -1;
	protected long endTime = -1;
	
	protected double minValue = Double.NaN;
	protected double maxValue = Double.NaN;
	
	protected LinkedList computationInfos = new LinkedList();
	
	/**
	 * Running maximum of getMeasurementTimeByStep over added infos; starts at 0 and reset sets it
	 * to -1.
	 */
	protected long lastMeasurementTimeByStep;
	
	
	public HostMeasurementsMultiComputationInfo(String measurementType,String id,long duration) {
		super();
		this.measurementType = measurementType;
		this.id = id;
		this.duration = duration;
	}
	
	public void addComputationInfo(HostMeasurementComputationInfo info) {
		addComputationInfo(info,true);
	}
	
	// without a duration, infos of older steps are dropped once a newer step arrives;
	// with a duration, the oldest infos are dropped while the time span exceeds it
	public void addComputationInfo(HostMeasurementComputationInfo info,boolean clearInfosFromPreviousSteps) {
		
		if (info != null) {
			// A newer step in step mode clears first: the kept infos must have a step at least the
			// new one's, and since this field holds the largest step added so far, none of the old
			// infos qualify.
			if (getDuration() == -1  && info.getMeasurementTimeByStep() > getLastMeasurementTimeByStep()) {
				clearInfosFromPreviousSteps(info);
			}
			computationInfos.addLast(info);
			// The list is re-sorted after every add, so its first element, the one trimming
			// removes, is whatever execResultComp orders first.
			Collections.sort(computationInfos, HostMeasurementComputationInfo.execResultComp);
			
			if (getStartTime() ==-1 || info.getMeasurementTime() < getStartTime()) 
				setStartTime(info.getMeasurementTime());
			// endTime starts at -1, so the first info always sets it.
			if (info.getMeasurementTime() > getEndTime()) 
				setEndTime(info.getMeasurementTime());	
			if (Double.isNaN(getMinValue()) || info.getMeasurementValue() < getMinValue()) 
				setMinValue(info.getMeasurementValue());
			if (Double.isNaN(getMaxValue()) || info.getMeasurementValue() > getMaxValue()) 
				setMaxValue(info.getMeasurementValue());
			if (info.getMeasurementTimeByStep() > getLastMeasurementTimeByStep()) {
				setLastMeasurementTimeByStep(info.getMeasurementTimeByStep());
			}
			
			
			// Trims while the span exceeds the duration. E.g. duration 60000 with infos at 0,
			// 30000, 70000: span 70000, and 70000-0 is not below 60000, so the first is removed;
			// start moves to 30000, span 40000, and the loop ends.
			if (getDuration() != -1) {
				while (getTimeSpan() > getDuration()) {
					HostMeasurementComputationInfo compInfo = getFirstComputationInfo();
					if (compInfo != null) {
						if (getEndTime() - compInfo.getMeasurementTime() < getDuration())
							break;
					}
					removeFirstAlertInfo();
				}
			}
			
		}
	}
	
	protected HostMeasurementComputationInfo getFirstComputationInfo() {
		if (computationInfos.size()>0) 
			return (HostMeasurementComputationInfo)computationInfos.get(0);
		return null;
	}
	
	protected HostMeasurementComputationInfo getNextComputationInfo() {
		if (computationInfos.size()>1) 
			return (HostMeasurementComputationInfo)computationInfos.get(1);
		return null;
	}
	
	/**
	 * Only startTime follows the new first element, and only forward; min and max are left as they
	 * were.
	 */
	void removeFirstAlertInfo() {
		computationInfos.removeFirst();
		if (computationInfos.size() > 0) {
			HostMeasurementComputationInfo info = (HostMeasurementComputationInfo) computationInfos.get(0);
			if (info.getMeasurementTime() > getStartTime()) 
				setStartTime(info.getMeasurementTime());
		}
		
	}
	
	/**
	 * Builds the info class registered for this type and lets it read its values from this
	 * collection.
	 */
	public HostMeasurementInfo createAlert() {
		final HostMeasurementInfo alert = HostMeasurementInfo.getHostMeasurementInfo(getMeasurementType());
		alert.updateValues(this);
		
		return alert;
	}
	
	public boolean hasEnoughData() {
		
		// Always true in step mode; otherwise true once end minus start reaches the duration, e.g.
		// 60000 apart with duration 60000.
		return (getDuration()==-1 || getTimeSpan() >= getDuration()); 
	}
	
	public long getTimeSpan() {
		// With no infos both times are -1, so the span is 0.
		return getEndTime()-getStartTime();
	}
	
	public void reset() {
		startTime = -1;
		endTime = -1;
		minValue = Double.NaN;
		maxValue = Double.NaN;
		computationInfos.clear();
		lastMeasurementTimeByStep = -1;
	}
	
	/**
	 * Rebuilds the state from the infos whose step is at least the given info's step, re-adding
	 * each through the normal add path so the times and min and max are recomputed.
	 */
	public void  clearInfosFromPreviousSteps(HostMeasurementComputationInfo info) {
		final long timeByStep = info.getMeasurementTimeByStep();
		final LinkedList infos = new LinkedList();
		for (int i=0;i< computationInfos.size();i++) {
			final HostMeasurementComputationInfo compInfo = (HostMeasurementComputationInfo) computationInfos.get(i);
			if (compInfo.getMeasurementTimeByStep() >= timeByStep) {
				infos.add(compInfo);
			}
		}
		
		// reset values
		reset();
		// re-add all infos
		for (int i=0;i< infos.size();i++) {
			final HostMeasurementComputationInfo compInfo = (HostMeasurementComputationInfo) infos.get(i);
			addComputationInfo(compInfo,false);
		}
	}

	public String getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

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

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public long getLastMeasurementTimeByStep() {
		return lastMeasurementTimeByStep;
	}

	public void setLastMeasurementTimeByStep(long lastMeasurementTimeByStep) {
		this.lastMeasurementTimeByStep = lastMeasurementTimeByStep;
	}

	public LinkedList getComputationInfos() {
		return computationInfos;
	}

	public void setComputationInfos(LinkedList computationInfos) {
		this.computationInfos = computationInfos;
	}

}
