/*
 * Base type for measurement writers, with a static factory that maps a writer type string to a
 * class name and creates that class through Configurator. Only the file writer's type is
 * registered.
 */
package zalmerio.eye.util.hosts.measurements;

import java.util.HashMap;

import zalmerio.eye.util.Configurator;

public abstract class HostMeasurementWriter {

	private static final HashMap writersMap = new HashMap();
	
	static {
		
		writersMap.put(HostMeasurementsFileWriter.HOST_MEASUREMENT_FILE_WRITER_TYPE, 
				HostMeasurementsFileWriter.class.getName());
	}
	
	/**
	 * Returns null for a null or unknown type, and also when the created object is not a
	 * HostMeasurementWriter.
	 */
	public static HostMeasurementWriter getHostMeasurementWriterByType(String writerType) {
		
		if (writerType != null) {
			
			String clsName = (String)writersMap.get(writerType);
		
			if (clsName != null) {
				
				Object instance = Configurator.createInstance(clsName);
				
				if (instance instanceof HostMeasurementWriter)
					return (HostMeasurementWriter)instance;
			}
		}
		return null;
	}

	
	public abstract String getType();
	
	public abstract void writeHostMeasurement(String host, HostMeasurement hostMeasurement);
}
