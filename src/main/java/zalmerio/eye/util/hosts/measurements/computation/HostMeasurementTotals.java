/*
 * Aggregates one host measurement into a type, an optional id, a mean value, a min, a max and a
 * sample count. Instances are filled from a HostMeasurementInfo, or parsed back from the
 * semicolon-separated text that getAsString writes. udpate merges another totals of the same type
 * by count-weighted mean and by widening min and max. A static factory maps a measurement type to
 * a class name and builds it through Configurator. postReadSerializable swaps the type and id
 * strings for the objects the memory cache returns for them.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.ZalmeRioMemoryCache;

public class HostMeasurementTotals implements Serializable ,Cloneable {
	
	private static final long serialVersionUID = 8374364975418240705L;
	
	public static final String SEP = ";";
	
	protected String measurementType;
	protected String measurementId;
	/**
	 * NaN means no value yet; udpate treats a NaN min or max here as unset and takes the other
	 * side's value.
	 */
	protected double value = Double.NaN;
	protected double minValue = Double.NaN;
	protected double maxValue = Double.NaN;
	protected int count;
	
	/**
	 * Maps a measurement type to the class built for it: "cpu" and "memory" use this class,
	 * "diskSpace" uses HostDiskSpaceTotals; any other type gets null from the factory.
	 */
	protected static final HashMap classesMap = new HashMap();
	
	static {
		classesMap.put("cpu","zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals");
		classesMap.put("memory","zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals");
		classesMap.put("diskSpace","zalmerio.eye.util.hosts.measurements.computation.HostDiskSpaceTotals");
	}
	
	protected static final Logger log = Logger.getLogger(HostMeasurementTotals.class);

	public HostMeasurementTotals() {
	}

	public HostMeasurementTotals(String measurementType, String measurementId, double value, double minValue,
			double maxValue, int count) {
		super();
		this.measurementType = measurementType;
		this.measurementId = measurementId;
		this.value = value;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.count = count;
	}
	
	/**
	 * A non-null measurementId overrides the info's own id. With useValues false, value, min and
	 * max become -1 but the count is still copied.
	 */
	public void updateFromComputationInfo(HostMeasurementInfo info,String measurementId,boolean useValues) {
		
		setMeasurementType(info.getMeasurementType());
		setMeasurementId(measurementId !=null ? measurementId : info.getId());
		
		setValue(useValues ? info.getValue() : -1);
		setMinValue(useValues ? info.getMinValue() : -1);
		setMaxValue(useValues ? info.getMaxValue() : -1);
		setCount(info.getCount());
	
	}
	
	/**
	 * Produces "type;id;value;min;max;count", e.g. "cpu;-;12.5;3.0;40.0;4"; a null id is written
	 * as "-" so updateFromString can read it back as unset.
	 */
	public String getAsString() {
		final String measurementId = getMeasurementId() != null ? getMeasurementId() : "-";
		return getMeasurementType() + SEP + measurementId + SEP 
		+ getValue() + SEP + getMinValue() + SEP + getMaxValue() + 
		SEP + getCount(); 
	}	
	
	/**
	 * The key is the type alone when there is no id, else "type:id", e.g. "diskSpace:C".
	 */
	public String getKey() {
		String id = getMeasurementId();
		String type = getMeasurementType();
		if (id == null)
			return type;
		
		return type + ":" + id;
	}
	
	/**
	 * Null, empty or fewer than six fields leave the object unchanged; fields past the sixth are
	 * ignored.
	 */
	public void updateFromString(String data) {
		if (data != null && data.length() > 0) {
			String[] values = data.split(SEP);
			if (values.length >= 6) {
				String measurementType = values[0];
				// Interning lets equal type and id strings from many parsed lines share one
				// instance.
				if (measurementType != null) measurementType = measurementType.intern();
				String measurementId = values[1];
				if (measurementId != null) measurementId = measurementId.intern();
				String valueStr = values[2];
				String minValueStr = values[3];
				String maxValueStr = values[4];
				String countStr = values[5];
				// Setters run in order, so a parse failure part-way keeps the fields already set;
				// e.g. a bad min keeps the new type, id and value. The failure is logged, not
				// thrown.
				try {
					setMeasurementType(measurementType);
					// "-" leaves the current id as it is rather than clearing it.
					if (measurementId != null && !measurementId.equals("-"))
						setMeasurementId(measurementId);
					setValue(Double.parseDouble(valueStr));
					setMinValue(Double.parseDouble(minValueStr));
					setMaxValue(Double.parseDouble(maxValueStr));
					setCount(Integer.parseInt(countStr));
					
				} catch (Exception e) {
					log.error("Failed to update host measurement totals from string " + data,e);
				}
				
				
			}
		}
	}
	
	/**
	 * Merges totals of the same type only; null or a different type is ignored. E.g. count 2 with
	 * value 10 and count 3 with value 20 give (20+60)/5 = 16 and count 5.
	 */
	public void udpate(HostMeasurementTotals totals) {
		if (totals !=null && totals.getMeasurementType().equals(getMeasurementType())) {
			int c = getCount();
			int c1 = totals.getCount();
			double value;
			// A zero count contributes 0, so a NaN value on an empty side does not spread into the
			// mean.
			double v = (c == 0 ? 0 : c*getValue());
			double v1 = (c1 == 0 ? 0 : c1*totals.getValue());
			// When both counts are zero the value stays as it was, avoiding 0/0.
			if ((c+c1)>0) {
				value = ((v + v1)/(c+c1));
				setValue(value);
			}
			
			setCount(c+c1);
			
			v = getMinValue();
			v1 = totals.getMinValue();
			// A NaN min here is replaced by the other's min, even if that is NaN too; a NaN from
			// the other side never replaces a set min.
			if (Double.isNaN(v) || (!Double.isNaN(v1) && v1 < v)) 
				setMinValue(v1);
			
			v = getMaxValue();
			v1 = totals.getMaxValue();
			if (Double.isNaN(v) || (!Double.isNaN(v1) && v1 > v))
				setMaxValue(v1);
		}
			
	}
	
	/**
	 * Object.clone gives a field-by-field copy; on CloneNotSupportedException the error is logged
	 * and null returned.
	 */
	public Object clone() {
		HostMeasurementTotals totals = null;
		try {
			totals = (HostMeasurementTotals) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone HostMeasurementTotals", e);
		}
		
		return totals;
	} 
	
	public String toString() {
		return getAsString();
	}
	
	/**
	 * Returns null for a type missing from classesMap; otherwise the class is built by name
	 * through Configurator.createInstance.
	 */
	public static HostMeasurementTotals getHostMeasurementTotals(String measurementType) {
		HostMeasurementTotals hostMeasurementTotals = null;
		final String clsName = (String) classesMap.get(measurementType);
		if (clsName != null) {
			hostMeasurementTotals = (HostMeasurementTotals) Configurator.createInstance(clsName);
		}
		
		return hostMeasurementTotals;
	}

	public String getMeasurementType() {
		return measurementType;
	}


	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}


	public String getMeasurementId() {
		return measurementId;
	}


	public void setMeasurementId(String measurementId) {
		this.measurementId = measurementId;
	}


	public double getValue() {
		return value;
	}


	public void setValue(double value) {
		this.value = value;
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


	public int getCount() {
		return count;
	}


	public void setCount(int count) {
		this.count = count;
	}
	
	public void postReadSerializable() {
		updateMemoryCache();
	}
	
	/**
	 * Replaces each string with the object the cache returns when that string is passed as both
	 * key and value.
	 */
	protected void updateMemoryCache() {
		final ZalmeRioMemoryCache memory = ZalmeRioMemoryCache.getInstance();
		measurementType = (String)memory.getObject(measurementType,measurementType,1,true);
		measurementId = (String)memory.getObject(measurementId,measurementId,1,true);
	}

}
