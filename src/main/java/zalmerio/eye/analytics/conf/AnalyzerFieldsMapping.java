/*
 * Records, per analyzer field key, the log fields matched to it, together with required fields
 * that were not found and a satisfied flag. addAnalyzerFieldMapping creates the log field class
 * paired with the analyzer field's exact class, sets its column index and name, attaches the log
 * fields of an optional dimension mapping, and lets it copy settings from the analyzer field and
 * the other mapping. getAllFields flattens every list into one array.
 */
package zalmerio.eye.analytics.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zalmerio.eye.analytics.analyzer.impl.columnstatistics.RatioAnalyzerField;
import zalmerio.eye.util.Configurator;

public class AnalyzerFieldsMapping {
	/**
	 * Only set from outside; nothing in this class computes it.
	 */
	protected boolean isAnalyzerMappingSatisfied;

	/**
	 * Analyzer field key to a list of AnalyzerLogField, so one key can map to several log columns.
	 */
	protected HashMap analyzerFieldsMapping = new HashMap();
	protected ArrayList missingRequiredFields = new ArrayList();

	/**
	 * Looked up by exact class name, so a subclass not listed here gets no log field.
	 */
	protected static final HashMap analyzerFieldsToLogFields = new HashMap();
	static {
		analyzerFieldsToLogFields.put(AnalyzerField.class.getName(), AnalyzerLogField.class.getName());
		analyzerFieldsToLogFields.put(RatioAnalyzerField.class.getName(), RatioAnalyzerLogField.class.getName());
	}

	public boolean isAnalyzerMappingSatisfied() {
		return isAnalyzerMappingSatisfied;
	}

	public void setAnalyzerMappingSatisfied(boolean isAnalyzerMappingSatisfied) {
		this.isAnalyzerMappingSatisfied = isAnalyzerMappingSatisfied;
	}

	public HashMap getAnalyzerFieldsMapping() {
		return analyzerFieldsMapping;
	}

	public void addAnalyzerFieldMapping(
			AnalyzerField analyzerField,
			int index,
			String name,
			AnalyzerFieldsMapping fieldsMapping,
			AnalyzerFieldsMapping dimensionFieldsMapping) {
		List analyzerFieldToIndex = (List)analyzerFieldsMapping.get(analyzerField.getKey());
		if (analyzerFieldToIndex == null) {
			analyzerFieldToIndex = new ArrayList();
			analyzerFieldsMapping.put(analyzerField.getKey(), analyzerFieldToIndex);
		}

		// Flattens the log fields under every key of the dimension mapping into one list; without
		// a dimension mapping the list stays null, not empty.
		List dimensionLogFields = null;
		if (dimensionFieldsMapping != null) {
			dimensionLogFields = new ArrayList();
			HashMap map = dimensionFieldsMapping.getAnalyzerFieldsMapping();
			Iterator it = map.values().iterator();
			while(it.hasNext()) {
				List l = (List)it.next();
				for (int i=0; i<l.size(); i++) {
					AnalyzerLogField f = (AnalyzerLogField)l.get(i);
					dimensionLogFields.add(f);
				}
			}
		}
		HashMap filedsMappingMap = null;
		if (fieldsMapping != null) {
			filedsMappingMap = fieldsMapping.getAnalyzerFieldsMapping();
		}
		// Example: a RatioAnalyzerField yields RatioAnalyzerLogField; an unlisted class yields
		// null and nothing is added, though the key's list created above stays in the map, empty.
		String analyzerLogFieldCls = getAnalyzerLogFieldClass(analyzerField);
		if (analyzerLogFieldCls != null && analyzerLogFieldCls.length() > 0) {
			Object o = Configurator.createInstance(analyzerLogFieldCls);
			if (o instanceof AnalyzerLogField) {
				AnalyzerLogField f = (AnalyzerLogField)o;
				f.setLogColumnIndex(index);
				f.setLogColumnName(name);
				f.setDimensionLogFields(dimensionLogFields);
				f.updateFromAnalyzerField(analyzerField, filedsMappingMap);
				// A log field equal to one already in the list is not added again.
				if (!analyzerFieldToIndex.contains(f)) {
					analyzerFieldToIndex.add(f);
				}
			}
		}
	}

	protected String getAnalyzerLogFieldClass(final AnalyzerField field) {
		return (String)analyzerFieldsToLogFields.get(field.getClass().getName());
	}

	public AnalyzerLogField[] getAllFields() {
		// Order follows HashMap iteration and is not specified.
		ArrayList logFieldsList = new ArrayList();
		Iterator it = analyzerFieldsMapping.values().iterator();
		while(it.hasNext()) {
			// The lists are always created as ArrayList in addAnalyzerFieldMapping, so this cast
			// holds.
			ArrayList analyzerFieldsList = (ArrayList)it.next();
			for (int i=0; i<analyzerFieldsList.size(); i++) {
				AnalyzerLogField f = (AnalyzerLogField)analyzerFieldsList.get(i);
				logFieldsList.add(f);
			}
		}
		return (AnalyzerLogField[])logFieldsList.toArray(new AnalyzerLogField[logFieldsList.size()]);
	}

	public List getMissingRequiredFields() {
		return missingRequiredFields;
	}

	public void addMissingRequiredFields(AnalyzerField analyzerField) {
		// Duplicates are detected with equals.
		if (!missingRequiredFields.contains(analyzerField)) {
			missingRequiredFields.add(analyzerField);
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("AnalyzerFieldsMapping: isAnalyzerMappingSatisfied = ");
		buffer.append(isAnalyzerMappingSatisfied);
		buffer.append(", ");
		// The iterator advances once per index, so each key is printed once with its separators in
		// place.
		Set keys = analyzerFieldsMapping.keySet();
		if (keys.size() > 0) {
			buffer.append("Existing fields are: ");
			Iterator it = keys.iterator();
			String key = null;
			for (int i=0; i<keys.size(); i++) {
				if (i > 0) {
					buffer.append(", ");
				}
				key = (String)it.next();
				buffer.append(key);
				buffer.append("=");
				buffer.append(analyzerFieldsMapping.get(key));
			}
		} else {
			buffer.append("No fields exist");
		}

		if (missingRequiredFields.size() > 0) {
			buffer.append(", Missing fields are: ");
			AnalyzerField field = null;
			for (int i=0; i < missingRequiredFields.size(); i++) {
				field = (AnalyzerField)missingRequiredFields.get(i);
				buffer.append(field.getKey());
				if (i < missingRequiredFields.size() - 1) {
					buffer.append(", ");
				}
			}
		}

		return buffer.toString();
	}
}
