/*
 * Describes one analyzer field read from XML: its key, whether it is required, the log columns it
 * can come from, optional regex and separator settings, a computation id, a set of statistics and
 * nested dimension fields. setConfiguration reads attributes first, then the Statistics, Columns
 * and Dimensions children; dimension fields are configured recursively, built reflectively when
 * they carry a classKey attribute and as plain AnalyzerField otherwise. clone gives the copy its
 * own columns and dimensions but keeps the statistics map shared with the original. The static
 * comparator moves RatioAnalyzerField instances after all other fields.
 */
package zalmerio.eye.analytics.conf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.analytics.analyzer.impl.columnstatistics.RatioAnalyzerField;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class AnalyzerField implements XmlCofingFile, Cloneable {
	protected static final Logger log = Logger.getLogger(AnalyzerField.class);

	public static final String ANALYZER_FIELD_TAG = "AnalyzerField";
	public static final String KEY_ATT = "key";
	public static final String REQUIRED_ATT = "required";
	public static final String COLUMNS_TAG = "Columns";
	public static final String COLUMN_TAG = "Column";
	public static final String REG_EXP_ATT = "regExp";
	public static final String MATCHER_GROUPS_ATT = "matcherGroups";
	public static final String DO_MATCH_ATT = "doMatch";
	public static final String SEP_ATT = "sep";
	public static final String COMPUTATION_LOGIC_ID_ATT = "computationLogicId";
	public static final String FIELD_DIMENSIONS_TAG = "Dimensions";
	public static final String STATISTICS_TAG = "Statistics";
	public static final String FIELD_STATISTICS_TAG = "FieldStatistics";
	public static final String FIELD_STATISTICS_KEY_ATT = "key";

	protected String key;
	protected boolean required;
	/**
	 * Keeps insertion order; addColumn skips a column equal to one already present.
	 */
	protected List columns = new ArrayList();
	protected String regExp;
	protected String regExpMatcherGroups;
	protected boolean regExpDoMatch = false;
	protected String sep;
	protected String computationLogicId;
	/**
	 * Dimension fields keyed by their own key; a later field with the same key replaces the
	 * earlier one.
	 */
	protected HashMap fieldDimensions = new HashMap();
	/**
	 * Statistics keyed by their getKey value, so each statistics kind is held at most once.
	 */
	protected HashMap fieldStatistics = new HashMap();

	/**
	 * One shared comparator instance, usable for sorting field lists and arrays.
	 */
	public static final AnalyzerFieldComparator analyzerFieldComp = new AnalyzerFieldComparator();

	@Override
	public Element getConfiguration(final Document doc) {
		return null;
	}

	@Override
	public void setConfiguration(final Element elem) {
		if (elem == null) {
			return;
		}

		setKey(elem.getAttribute(KEY_ATT));
		// Unlike key, these attributes go through XMLUtil with a fallback argument per attribute:
		// true for required, false for doMatch and null for the string settings.
		setRequired(XMLUtil.getAttribute(elem, REQUIRED_ATT, true));
		setRegExp(XMLUtil.getAttribute(elem, REG_EXP_ATT, null));
		setRegExpMatcherGroups(XMLUtil.getAttribute(elem, MATCHER_GROUPS_ATT, null));
		setRegExpDoMatch(XMLUtil.getAttribute(elem, DO_MATCH_ATT, false));
		setSep(XMLUtil.getAttribute(elem, SEP_ATT, null));
		setComputationLogicId(XMLUtil.getAttribute(elem, COMPUTATION_LOGIC_ID_ATT, null));

		// Statistics entries with an empty or missing key, or a key AnalyzerFieldStatistics does
		// not know, are skipped.
		Element statisticsElem = XMLUtil.getFirstElementByTagName(elem, STATISTICS_TAG);
		if (statisticsElem != null) {
			List statisticsElements = XMLUtil.getChildsElementsByTagName(statisticsElem, FIELD_STATISTICS_TAG);
			if (statisticsElements != null && statisticsElements.size() > 0) {
				String statisticsKey = null;
				Element fieldStatisticsElem = null;
				AnalyzerFieldStatistics stat = null;
				for (int i=0; i<statisticsElements.size(); i++) {
					fieldStatisticsElem = (Element)statisticsElements.get(i);
					statisticsKey = XMLUtil.getAttribute(fieldStatisticsElem, FIELD_STATISTICS_KEY_ATT, null);
					if (statisticsKey != null && statisticsKey.length() > 0) {
						// Each call builds a fresh statistics instance, so fields never share one.
						stat = AnalyzerFieldStatistics.getAnalyzerFieldStatistics(statisticsKey);
						if (stat != null) {
							addFieldStatistics(stat);
						}
					}
				}
			}
		}

		// Each Column configures itself from its own element before being added.
		Element columnsElem = XMLUtil.getFirstElementByTagName(elem, COLUMNS_TAG);
		if (columnsElem != null) {
			List columnElements = XMLUtil.getChildsElementsByTagName(columnsElem, COLUMN_TAG);
			if (columnElements != null && columnElements.size() > 0) {
				Element columnElement = null;
				Column column = null;
				for (int i=0; i<columnElements.size(); i++) {
					columnElement = (Element)columnElements.get(i);
					column = new Column();
					column.setConfiguration(columnElement);
					addColumn(column);
				}
			}
		}

		// Each nested field is configured through this same method, so dimensions can themselves
		// hold dimensions.
		Element dimensionsElem = XMLUtil.getElementByTagName(elem, FIELD_DIMENSIONS_TAG);
		if (dimensionsElem != null) {
			List dimensionFieldElements = XMLUtil.getChildsElementsByTagName(dimensionsElem, ANALYZER_FIELD_TAG);
			if (dimensionFieldElements != null && dimensionFieldElements.size() > 0) {
				Element analyzerFieldElement = null;
				AnalyzerField field = null;
				for (int i=0; i<dimensionFieldElements.size(); i++) {
					analyzerFieldElement = (Element)dimensionFieldElements.get(i);
					// A classKey attribute lets the XML choose the subclass, for example
					// RatioAnalyzerField, which Configurator then instantiates from the element.
					if (analyzerFieldElement.hasAttribute("classKey")) {
						Object o = Configurator.createInstance(analyzerFieldElement);
						if (o instanceof AnalyzerField) {
							field = (AnalyzerField)o;
						}
					} else {
						field = new AnalyzerField();
					}
					field.setConfiguration(analyzerFieldElement);
					// Stored under the dimension's own key, so two dimensions with the same key
					// leave only the later one.
					addDimensionField(field);
				}
			}
		}
	}

	@Override
	public String toString() {
		// Shows key, required flag, columns and dimensions; regex, separator and statistics
		// settings are not printed.
		StringBuffer buffer = new StringBuffer();
		buffer.append("AnalyzerField: key = ");
		buffer.append(key);
		buffer.append(", required = ");
		buffer.append(required);
		buffer.append(", ");
		for (int i=0; i<columns.size(); i++) {
			buffer.append(columns.get(i));
			if (i < columns.size() - 1) {
				buffer.append(", ");
			}
		}

		if (fieldDimensions != null && fieldDimensions.size() > 0) {
			buffer.append(", Dimensions = " + fieldDimensions);
		}

		return buffer.toString();
	}

	@Override
	public Object clone() {
		AnalyzerField field = null;
		try {
			// super.clone copies all fields by reference; columns and dimensions are then replaced
			// with fresh containers so edits to the copy do not reach the original, while
			// fieldStatistics stays shared.
			field = (AnalyzerField)super.clone();
			field.setColumns(new ArrayList());
			for (int i=0; i<columns.size(); i++) {
				Column col = (Column)columns.get(i);
				field.addColumn((Column)col.clone());
			}

			AnalyzerField[] dimsArr = getFieldDimensions();
			field.setFieldDimensions(new HashMap());
			// Each dimension is cloned through this same method, so nested dimensions are copied
			// at every depth.
			for (int i=0; i<dimsArr.length; i++) {
				AnalyzerField dim = (AnalyzerField)dimsArr[i].clone();
				field.addDimensionField(dim);
			}
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone AnalyzerField " + toString(), e);
		}
		return field;
	}

	/**
	 * Nulls sort first, a RatioAnalyzerField sorts after a field of another class, and other pairs
	 * compare equal. Example: sorting [ratio A, plain B] gives compare(A, B) = 1, so B comes
	 * first; a stable sort keeps the remaining order.
	 */
	static class AnalyzerFieldComparator implements Comparator, Serializable {
		private static final long serialVersionUID = 2636775736620475161L;
		@Override
		public int compare(Object arg0, Object arg1) {
			if (arg0 == arg1) {
				return 0;
			}
			if (arg0 == null) {
				return -1;
			}
			if (arg1 == null) {
				return 1;
			}

			if (arg0 instanceof RatioAnalyzerField) {
				return 1;
			}
			if (arg1 instanceof RatioAnalyzerField) {
				return -1;
			}

			return 0;
		}
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public List getColumns() {
		return columns;
	}

	public void setColumns(List columns) {
		this.columns = columns;
	}

	public void addColumn(Column column) {
		// contains compares with equals.
		if (!columns.contains(column)) {
			columns.add(column);
		}
	}

	public void addDimensionField(AnalyzerField field) {
		// A field with a null key is stored under the null key.
		fieldDimensions.put(field.getKey(), field);
	}

	public AnalyzerField getDimensionField(final String key) {
		return (AnalyzerField)fieldDimensions.get(key);
	}

	public AnalyzerField[] getFieldDimensions() {
		// Order follows HashMap iteration and is not specified.
		return (AnalyzerField[])fieldDimensions.values().toArray(new AnalyzerField[fieldDimensions.size()]);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap getFieldDimensionsMap() {
		return fieldDimensions;
	}

	public void setFieldDimensions(HashMap fieldDimensions) {
		this.fieldDimensions = fieldDimensions;
	}

	public void addFieldStatistics(AnalyzerFieldStatistics stat) {
		fieldStatistics.put(stat.getKey(), stat);
	}

	public AnalyzerFieldStatistics getFieldStatistics(final String key) {
		return (AnalyzerFieldStatistics)fieldStatistics.get(key);
	}

	public AnalyzerFieldStatistics[] getFieldStatistics() {
		return (AnalyzerFieldStatistics[])fieldStatistics.values().toArray(new AnalyzerFieldStatistics[fieldStatistics.size()]);
	}

	public void setFieldStatistics(HashMap fieldStatistics) {
		this.fieldStatistics = fieldStatistics;
	}

	public String getRegExp() {
		return regExp;
	}

	public void setRegExp(String regExp) {
		this.regExp = regExp;
	}

	public String getRegExpMatcherGroups() {
		return regExpMatcherGroups;
	}

	public void setRegExpMatcherGroups(String regExpMatcherGroups) {
		this.regExpMatcherGroups = regExpMatcherGroups;
	}

	public boolean isRegExpDoMatch() {
		return regExpDoMatch;
	}

	public void setRegExpDoMatch(boolean regExpDoMatch) {
		this.regExpDoMatch = regExpDoMatch;
	}

	public String getSep() {
		return sep;
	}

	public void setSep(String sep) {
		this.sep = sep;
	}

	public String getComputationLogicId() {
		return computationLogicId;
	}

	public void setComputationLogicId(String computationLogicId) {
		this.computationLogicId = computationLogicId;
	}
}
