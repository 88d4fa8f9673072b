/*
 * Turns rows from an online database source into log records, splitting each raw column with its
 * own pattern parser into a wider row of fields. Configuration comes from XML: the parent settings
 * first, then a DataSource child, then the PatternsParser children in document order, then the
 * pattern attribute. setParsers derives totalColumns from the parsers, and transformData relies on
 * that width. buildNextRecord and buildPrevRecord pull one result from the source and pass it
 * through createRecord, which calls transformData.
 */
package zalmerio.eye.data.log.db;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.PatternsParser;
import zalmerio.eye.data.util.SubPatternParser;
import zalmerio.eye.util.XMLUtil;

public class OnlineDBRecordBuilder extends LinearRecordBuilder {

	public final static String ZALMERIO_PATTERN_ATT = "zalmerioPattern";

	protected OnlineDBDataSource ds;

	protected PatternsParser[] parsers;

	/**
	 * Sum of every parser's getTotalFieldsCount, recomputed by setParsers; -1 when there are no
	 * parsers, which makes transformData return rows unchanged.
	 */
	protected int totalColumns = -1;

	protected String zalmerioPattern = "";

	@Override
	public void setConfiguration(Element elem) {
		// Delegates with a fresh default LbmRequest.
		setConfiguration(elem, new LbmRequest());
	}

	@Override
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem);

		Element dataElem = XMLUtil.getFirstElementByTagName(elem, "DataSource");
		if (dataElem != null) {
			// The source is created by its classKey from the DATA_SOURCE group, and the cast means
			// that key must yield an OnlineDBDataSource.
			OnlineDBDataSource ds = (OnlineDBDataSource) Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_SOURCE", dataElem.getAttribute("classKey"));
			if (ds != null) {
				ds.setConfiguration(dataElem, lbmRequest);
				ds.setTransformDataToString(false);

				setDataSource(ds);
			} else {
				log.error("Can't find log data source for element " + dataElem);
			}
		}

		// Parser i is applied to column i of each row in transformData, so the element order must
		// match the query's column order; with no elements the empty array sets totalColumns to
		// -1.
		List list = XMLUtil.getChildsElementsByTagName(elem, "PatternsParser");

		PatternsParser[] newParsers = new PatternsParser[list.size()];
		for (int i = 0; i < newParsers.length; i++) {
			newParsers[i] = new PatternsParser();
			newParsers[i].setConfiguration((Element) list.get(i));
		}

		setParsers(newParsers);
		setZalmerioPattern(XMLUtil.getAttribute(elem, ZALMERIO_PATTERN_ATT, ""));
	}

	/**
	 * get configuration
	 * 
	 * @param doc
	 * @return
	 */
	public Element getConfiguration(Document doc) {
		// Writes the data source element, each parser element and the pattern attribute, matching
		// what setConfiguration reads back.
		Element elem = super.getConfiguration(doc);

		if (ds != null) {
			Element dsElem = ds.getConfiguration(doc);
			if (dsElem != null)
				elem.appendChild(dsElem);
		}
		if (parsers != null) {
			for (int i = 0; i < parsers.length; i++) {
				elem.appendChild(parsers[i].getConfiguration(doc));
			}
		}
		if (zalmerioPattern != null)
			elem.setAttribute(ZALMERIO_PATTERN_ATT, zalmerioPattern);
		return elem;
	}

	public Record buildRecordFromStringData(String data) {
		throw new UnsupportedOperationException();
	}

	public LinearDataSource getLinearDataSource() {
		return ds;
	}

	/**
	 * Returns null both at the end of the data and after any exception, so callers cannot tell the
	 * two apart.
	 */
	public Record buildNextRecord() {
		try {
			LogDataSourceResult data = ds.nextLogResult();
			if (data == null)
				return null;
			return createRecord(data);
		} catch (Exception e) {
			log.error("Error on build Next record", e);
			return null;
		}
	}

	public Record buildPrevRecord() {
		try {
			LogDataSourceResult data = ds.prevLogResult();
			if (data == null)
				return null;
			return createRecord(data);

		} catch (Exception e) {
			log.error("Error on build Next record", e);
			return null;
		}
	}

	protected LogRecord createRecord(LogDataSourceResult data) {
		// The source value is treated as one Object per database column.
		Object[] newData = (Object[]) data.getValue();
		newData = transformData(newData);
		LogRecord rec = new LogRecord(newData);
		rec.setDataReference(data.getDataReference());
		rec.setLineNumber(data.getLineNumber());
		rec.setPercent(data.getPercent());
		rec.setTotalLength(data.getTotalLength());
		rec.setTotalPosition(data.getTotalPosition());
		rec.setTotalPercent(data.getTotalPrecent());
		rec.setSourceID(data.getID());

		if (this.isAddOrigDataToResult()) {
			PatternsParser[] parsers = this.getParsers();
			// The original text is built only when the transformed width equals the parser count,
			// e.g. three parsers of one field each give totalColumns 3.
			if (parsers != null && parsers.length == newData.length) {
				String colSeparator = "*;*";
				StringBuffer sb = new StringBuffer();
				// Formatted columns are joined with "*;*" between @XPLG@ markers, and only parsers
				// with exactly one sub-pattern contribute a column.
				sb.append("@XPLG@");
				for (int i = 0; i < parsers.length; i++) {
					PatternsParser parser = parsers[i];
					String formatedData = "";

					int len = parser.getSubPatternsCount();
					if (len == 1) {
						SubPatternParser subPatternParser = parser.getSubPatternAt(0);
						MessageFormat mf = subPatternParser.getPattern();
						if (newData[i] instanceof Date)
							newData[i] = String.valueOf(((Date) newData[i]).getTime());
						formatedData = mf != null ? mf.format(newData) : "";
						if (i > 0)
							sb.append(colSeparator);
						sb.append(formatedData);
					}
				}
				sb.append("@XPLG@");

				rec.setOriginalData(sb.toString());
			}
		}

		return rec;
	}

	protected Object[] transformData(Object[] data) {
		if (totalColumns <= 0)
			return data;

		Object[] newData = new Object[totalColumns];
		// Slots that no parser fills stay "" rather than null.
		Arrays.fill(newData, "");

		// Start offset of column i's fields, the sum of the field counts of earlier parsers with 1
		// for a null parser; parsers of 2, 3 and 1 fields give offsets 0, 2 and 5 in a row of 6.
		int count = 0;
		for (int i = 0; i < parsers.length; i++) {
			String text = data[i] == null ? "" : data[i].toString();

			if (text.length() == 0) {
				// An empty or null column still advances the offset, so its fields stay "" and
				// later columns keep their positions.
				count += parsers[i] == null ? 1 : parsers[i].getTotalFieldsCount();
				continue;
			}

			if (parsers[i] != null) {
				// Sub-patterns are tried in order and the first that returns non-null wins; if
				// none match, this column's fields stay "".
				for (int j = 0; j < parsers[i].getSubPatternsCount(); j++) {
					Object[] tmpData = parsers[i].getSubPatternAt(j).parseForPattern(text);
					if (tmpData != null) {

						if (parsers[i].getTransformer() != null) {
							int extraCol = parsers[i].getTransformer().getExtraColumns();
							if (extraCol > 0) {
								// Widened by the transformer's extra columns but capped at the row
								// width; 4 parsed values with 2 extra in a 10-column row give
								// length 6.
								Object[] extended = new Object[tmpData.length + extraCol > totalColumns ? totalColumns : tmpData.length + extraCol];
								System.arraycopy(tmpData, 0, extended, 0, tmpData.length);
								tmpData = extended;
							}

							tmpData = parsers[i].getTransformer().transformDataPattern(tmpData);
						}

						// Parsed values are written from count, so each parser's fields land
						// at its own offset in the row.
						for (int k = 0; k < tmpData.length && count + k < newData.length; k++) {
							// Null values leave the "" default in place.
							if (tmpData[k] != null)
								newData[count + k] = tmpData[k];
						}
						break;
					}
				}
			} else {
				// Without a parser the raw text fills the single slot counted for this column.
				newData[count] = text;
			}
			count += parsers[i] == null ? 1 : parsers[i].getTotalFieldsCount();
		}
		return newData;
	}

	public OnlineDBDataSource getDataSource() {
		return ds;
	}

	public void setDataSource(OnlineDBDataSource ds) {
		this.ds = ds;
	}

	public PatternsParser[] getParsers() {
		return parsers;
	}

	public void setParsers(PatternsParser[] parsers) {
		this.parsers = parsers;
		// Each call recomputes the width, so parsers must be set through here for transformData to
		// stay consistent.
		if (parsers == null || parsers.length == 0) {
			totalColumns = -1;
			return;
		}

		totalColumns = 0;
		for (int i = 0; i < parsers.length; i++) {
			totalColumns += parsers[i].getTotalFieldsCount();
		}
	}

	public String getZalmerioPattern() {
		return zalmerioPattern;
	}

	public void setZalmerioPattern(String zalmerioPattern) {
		this.zalmerioPattern = zalmerioPattern;
	}

}
