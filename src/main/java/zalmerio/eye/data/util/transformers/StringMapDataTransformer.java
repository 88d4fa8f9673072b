package zalmerio.eye.data.util.transformers;

import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.mapping.ZalmerioMessageMapping;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * The <code>StringMapDataTransformer</code> replaces one of the
 * <code>DataSource</code> columns with provided text that is calculated using 
 * mapping of another column text (if is provided).
 */
public class StringMapDataTransformer extends DataPatternTransformer {
	/**
	 * constant
	 */
	public static final String COL_INDEX_ATT = "colIndex";
	/**
	 * constant
	 */
	public static final String REF_INDEX_ATT = "refIndex";
	/**
	 * constant
	 */
	public static final String DATA_COLS_ATT = "dataCols";

	/**
	 * message mapping used for transformation
	 */
	protected ZalmerioMessageMapping messageMapping;
	/**
	 * column index to transform, -1 if none
	 */
	protected int colIndex;
	/**
	 * index of the column with reference data (optional, i.e. if not defined
	 * then column referenced by colIndex uses)
	 */
	protected int refIndex;
	/**
	 * indexes of the columns passed as additional data to the message mapping
	 */
	protected int[] dataCols = new int[0];

	/**
	 * constructor
	 */
	public StringMapDataTransformer() {
		// Without a mapping and with column -1, transformDataPattern returns data unchanged until
		// configured.
		this(null, -1, -1, null);
	}

	/**
	 * constructor
	 * 
	 * @param messageMapping
	 *            message mapping used for transformation
	 * @param colIndex
	 *            column index to transform
	 * @param refIndex
	 *            index of the column with reference data
	 * @param dataCols
	 *            comma separated 1-based indexes of the additional data columns
	 */
	public StringMapDataTransformer(ZalmerioMessageMapping messageMapping,
			int colIndex, int refIndex, String dataCols) {
		super();
		this.setMessageMapping(messageMapping);
		this.colIndex = colIndex;
		this.refIndex = refIndex;
		this.setDataColumns(dataCols);
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		this.setColIndex(XMLUtil.getAttribute(elem, COL_INDEX_ATT, -1));
		this.setRefIndex(XMLUtil.getAttribute(elem, REF_INDEX_ATT, -1));
		// An absent attribute passes null, which clears dataCols to an empty array.
		this.setDataColumns(XMLUtil.getAttribute(elem, DATA_COLS_ATT,
				(String) null));
		Element mappingElem = XMLUtil.getElementByTagName(elem,
				"MessageMapping");
		// Without a MessageMapping child, the current mapping is kept. The created instance must
		// be a ZalmerioMessageMapping or the cast fails.
		if (mappingElem != null) {
			ZalmerioMessageMapping mapping = (ZalmerioMessageMapping) Configurator
					.createInstance(mappingElem);
			mapping.setConfiguration(mappingElem);
			this.setMessageMapping(mapping);
		}
	}

	/**
	 * Sets data columns from the string with comma separated 1-based columns
	 * indexes
	 * 
	 * @param dataColsStr
	 */
	public void setDataColumns(String dataColsStr) {
		if (dataColsStr != null) {
			// StringTokenizer skips empty tokens, so "1,,3" gives two entries.
			StringTokenizer tokens = new StringTokenizer(dataColsStr, ",");
			this.dataCols = new int[tokens.countTokens()];
			for (int i = 0; i < this.dataCols.length; i++) {
				try {
					// 1-based indexes become 0-based, e.g. "1,3" gives {0, 2}. " 2" with a space
					// fails to parse.
					this.dataCols[i] = Integer.parseInt(tokens.nextToken()) - 1;
				} catch (Exception e) {
					// An unparsable token becomes -1, which transformDataPattern skips.
					this.dataCols[i] = -1;
				}
			}
		} else {
			this.dataCols = new int[0];
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		e.setAttribute(COL_INDEX_ATT, String.valueOf(this.getColIndex()));
		e.setAttribute(REF_INDEX_ATT, String.valueOf(this.getRefIndex()));
		if (this.messageMapping != null) {
			e.appendChild(this.messageMapping.getConfiguration(doc));
		}
		// An empty array writes "", which reloads as no columns.
		StringBuffer dataColsStr = new StringBuffer();
		for (int i = 0; i < this.dataCols.length; i++) {
			if (i > 0) {
				dataColsStr.append(",");
			}
			// Indexes are written back 1-based. A -1 entry is written as 0, which reloads as -1.
			dataColsStr.append(this.dataCols[i] + 1);
		}
		e.setAttribute(DATA_COLS_ATT, dataColsStr.toString());
		return e;
	}

	@Override
	public Object[] transformDataPattern(Object[] data) {
		// Unlike ReplaceAllDataTransformer, the target column is left untouched when no mapping is
		// set.
		if (this.messageMapping == null || data == null || this.colIndex < 0) {
			return data;
		}
		// A refIndex of -1 means the column's own text is the mapping key.
		Object key = data[this.refIndex == -1 ? this.colIndex : this.refIndex];
		if (key == null) {
			return data;
		}
		// refData keeps the order of dataCols. Entries of -1 stay null.
		Object[] refData = new Object[this.dataCols.length];
		for (int i = 0; i < this.dataCols.length; i++) {
			if (this.dataCols[i] >= 0) {
				refData[i] = data[this.dataCols[i]];
			}
		}
		String value = this.messageMapping.getMessage(key.toString(), refData);
		// A null result from the mapping keeps the original column value.
		if (value != null) {
			data[this.colIndex] = value;
		}
		return data;
	}

	@Override
	public int getExtraColumns() {
		// One extra column is counted only when a distinct reference column supplies the key.
		return this.refIndex != -1 && this.refIndex != this.colIndex ? 1
				: 0;
	}

	/**
	 * 
	 * @return What column index is transformed
	 */
	public int getColIndex() {
		return this.colIndex;
	}

	/**
	 * Sets column index to transform
	 * 
	 * @param colIndex
	 *            What column index is transformed
	 */
	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}

	/**
	 * 
	 * @return reference index of the column with source text to match
	 */
	public int getRefIndex() {
		return this.refIndex;
	}

	/**
	 * Sets reference column index from which message is parsed
	 * 
	 * @param refIndex
	 *            reference index of the column with source text to match
	 */
	public void setRefIndex(int refIndex) {
		this.refIndex = refIndex;
	}

	/**
	 * 
	 * @return message mapping used for transformation
	 */
	public ZalmerioMessageMapping getMessageMapping() {
		return this.messageMapping;
	}

	/**
	 * Sets message mapping used for transformation
	 * @param messageMapping
	 *            message mapping used for transformation
	 */
	public void setMessageMapping(ZalmerioMessageMapping messageMapping) {
		this.messageMapping = messageMapping;
	}

}
