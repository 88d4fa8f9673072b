/*
 * Computes a value from an expression over event columns instead of from the incoming value. init
 * takes the expression from argument 0, derives the columns it references and builds an evaluator.
 * format gathers each column's value from the event in column order and hands that array to the
 * evaluator.
 */
package zalmerio.eye.search.data.format;

import java.util.List;

import zalmerio.eye.data.util.functions.impl.ZalmeRioFunctionConstants;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.expression.SearchDataExpressionEveluator;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.query.ComplexSearchHelper;

public class ExpressionSearchDataFormat extends SearchDataFormat {

	private static final long serialVersionUID = -8159499115399030581L;
	
	/**
	 * Transient, so it is null after deserialization and format rebuilds it on first use.
	 */
	protected transient SearchDataExpressionEveluator expEveluator = null;
	/**
	 * Set before the lazy init attempt so that a failed init is not retried on every call; the
	 * value is then returned unchanged.
	 */
	protected transient boolean isSerInitalized = false;

	public ExpressionSearchDataFormat() {
	}

	public ExpressionSearchDataFormat(String format) {
		super(format);
	}

	public void init() throws Exception {
		parseArgs();
		if (getArgsCount() == 0) {
			throw new Exception("No argument was supplied to expression format");
		}
		String expression = getArgAt(0);
		List list = ComplexSearchHelper.getSearchComputationColumns(expression);
		setColumns((SearchComputationColumnInfo[]) list.toArray(new SearchComputationColumnInfo[list.size()]));

		// A backslash followed by a space becomes _SPACE_ only after the columns are extracted, so
		// only the evaluator sees the replacement.
		expression = expression.replaceAll("(\\\\ )", "_SPACE_");
		expEveluator = new SearchDataExpressionEveluator(getColumns(), expression);
	}

	public Object format(Object data, SearchDataModelEvent event) {
		if (expEveluator == null) {
			if (isSerInitalized)
				return data;
			try {
				isSerInitalized = true;
				init();
			} catch (Exception e) {
				log.error("Failed to initialize with format " + format, e);
				return data;
			}
		}
		Object[] dataArr = new Object[columns == null ? 0 : columns.length]; 
		if (columns != null) {
			for (int i = 0; i < dataArr.length; i++) {
				SearchDataMetaQuery metaQuery = columns[i].getMetaQuery();
				dataArr[i] = event.getDataByMeta(metaQuery);
				// Missing column values are passed as the NULL_VAR constant rather than as null.
				if (dataArr[i] == null) {
					dataArr[i] = ZalmeRioFunctionConstants.NULL_VAR;
				}
			}
		}

		if (expEveluator != null) {
			Object result = expEveluator.eveluate(dataArr);
			// A null result or the "XPLG_NULL" marker becomes an empty string.
			if (result == null || "XPLG_NULL".equals(result)) {
				result = "";
			}
			return result;
		}
		return data;
	}
}
