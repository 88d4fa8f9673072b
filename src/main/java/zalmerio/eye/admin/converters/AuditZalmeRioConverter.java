/*
 * Converter for the audit type that contributes one hidden string column per audit property
 * definition read from EventEnrichmentEngine. The property list is fetched once and cached;
 * setData advances column_index past those columns. getDataTransformer walks the prev links to the
 * head converter, maps each field type found on the head's mask columns to its position, passes
 * that map to the shared engine, and builds an AuditDataTransformer. It adds a GeoIP transformer
 * for each property whose mask type is geoip.
 */
package zalmerio.eye.admin.converters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.builders.virtual.AuditDataRequest;
import zalmerio.eye.data.enrichment.EventEnrichmentEngine;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.AuditPropertiesDataObject;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.AuditDataTransformer;
import zalmerio.eye.data.util.transformers.GeoIPDataTransformer;

public class AuditZalmeRioConverter extends ZalmerioConverter {
	
	List<AuditPropertiesDataObject>  listOfProperties = null;

	protected Logger log = Logger.getLogger(getClass());

	private  String logTypes = null;

	private int numOfColums = 0;
	

	public AuditZalmeRioConverter() {

	}
	
	@Override
	public void setData(String data) {
		// The data argument is not read; each call adds the property count to column_index again,
		// so calling it twice advances the index twice.
		listOfProperties = getListFromProperties();
		column_index += listOfProperties.size();
	}
	
	
	private List<AuditPropertiesDataObject> getListFromProperties() {
		// Once a list is cached it is returned without refetching; if the fetch throws, the list
		// stays null and numOfColums stays 0.
		if (listOfProperties != null) return listOfProperties;
		try {
		   listOfProperties=EventEnrichmentEngine.getListFromProperties();
		   if (listOfProperties == null) listOfProperties = new ArrayList();
		   numOfColums = listOfProperties.size();
		} catch (Throwable e)
		{
			log.error("unabale to get list of properties", e);
		}
		return listOfProperties;
		
	}

	@Override
	public MaskColumn getMaskColumn() {
		MaskColumn result = new StringMask();
		result.setVisible(false);
		updateColumnName(result);
		return result;
	}
	
	@Override
	public MaskColumn[] getMaskColumns() {
		if (listOfProperties == null) getListFromProperties();
		MaskColumn[] columns = new MaskColumn[listOfProperties.size()];
		
		try
		{
			if (listOfProperties != null) {
				int i = 0;
		        // One hidden string column per property in list order, carrying the property's
		        // name and field types under the audit category.
		        for (AuditPropertiesDataObject entry : listOfProperties) {		        	
			            String name = entry.getName();
			            String ftypes = entry.getFtype();

			    		MaskColumn column = new StringMask();
			    		column.setName(name);
			    		column.setFieldTypes(ftypes);
			    		column.setCategory(MaskColumn.AUDIT_CATEGORY);
			    		column.setVisible(false);
			    		columns[i] = column;
			    		i++;		            
			    }
			}
		} catch (Throwable t) {
			log.error("unable to get mask columns", t);
		}
		
		return columns;
	}

	@Override
	public String getPattern() {
		return "";
	}

	@Override
	public String getType() {
		return "audit";
	}

	@Override
	public DataPatternTransformer getDataTransformer() {

		AuditDataTransformer auditTransformer = null;
		try {

			HashMap<String, Integer> map = new HashMap<String, Integer>();

			// walk back to the first converter in the chain
			ZalmerioConverter converter = prev;
			ZalmerioConverter tmp = null;
			// Stops at the converter whose prev is null; if this converter has no prev, converter
			// stays null and the field-type map is left empty.
			while (converter != null) {
				tmp = converter.prev;
				if (tmp == null) {
					break;
				} else {
					converter = tmp;
				}
			}
			
			List list = new ArrayList();

			if (converter != null) {

				List<MaskColumn> columns = ConvertersHelper
						.getZalmerioMaskColumns(converter);

				if (columns != null) {
					for (int i = 0; i < columns.size(); i++) {

						MaskColumn col = columns.get(i);
						if (col != null) {
							String fType = col.getFieldTypes();

							if (fType != null && fType.length() > 0) {
								// Maps field type to position in the head's mask column list; a
								// repeated field type keeps the last position, e.g. "ip" at 2 and
								// at 7 maps to 7.
								map.put(fType, i);
							}
						}
					}
				}

			}

			AuditDataRequest request = new AuditDataRequest();
			request.setMap(map);
			
			EventEnrichmentEngine engine = EventEnrichmentEngine.getInstance();
			
            // The engine is a singleton, so this mapping is shared with every other user of the
            // engine and replaces whatever was set before.
            engine.setFtypeMapping(map);

			request.setLogTypes(logTypes);
			int counter = 1;
			auditTransformer = new AuditDataTransformer(request, numOfColums);			
			
			// column_index here already includes the property count added by setData.
			auditTransformer.setColIndex(column_index);
			
	        for (AuditPropertiesDataObject obj : getListFromProperties()) {
	            if (obj.getMaskType()!=null && obj.getMaskType().equalsIgnoreCase("geoip")) {
	            	// The GeoIP target column is this converter's column index plus the property's
	            	// place, e.g. index 10 and place 3 give column 13.
	            	GeoIPDataTransformer  transformer = new GeoIPDataTransformer(getColumnIndex()+obj.getPlace(), getRefIndex(), 0);
	            	for (int i=0;i<EventEnrichmentEngine.listOfAuditGeoIp.length;i++) {
	            		// Trims the static array in place, so the trimmed values persist for later
	            		// calls; blank entries are not added as masks.
	            		EventEnrichmentEngine.listOfAuditGeoIp[i] = EventEnrichmentEngine.listOfAuditGeoIp[i].trim();
	            		if (EventEnrichmentEngine.listOfAuditGeoIp[i].length()>0)
	            		transformer.addMask(EventEnrichmentEngine.listOfAuditGeoIp[i]);
	            	}
	        		list.add(transformer);
	        		counter+=EventEnrichmentEngine.listOfAuditGeoIp.length;
	            }
	            counter++;
	        }
	        
	        auditTransformer.setTransformers(list);
	        
			return auditTransformer;
		} catch (Throwable t) {
			log.error("unable to return data tansformer", t);
		}
		// Reached only after a logged failure; returns the transformer if it was already created,
		// otherwise null.
		return auditTransformer;
	}
	
	
	public String getLogTypes() {
		return logTypes;
	}

	public void setLogTypes(String logTypes) {
		this.logTypes = logTypes;
	}

	public String getZalmerioPattern() {
		return "";
	}
	
	public boolean isUseRefName() {
		return true;
	}
	
}
