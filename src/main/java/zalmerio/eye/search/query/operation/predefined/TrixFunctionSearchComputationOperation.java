/*
 * Configures a trix complex-event function from the operator text and declares the columns it
 * outputs. updateData first lets the parent process the text. ComplexEventConfigHelper then fills
 * complexEventInfo from operationData and the parse request, and the result is updated with the
 * user context. createSearchDataComputationFunction passes that same object to the new function.
 * Output columns are reported as unknown, and validateQueryOperarion adds prefixed names for fixed
 * fields and enrichment display names.
 */
package zalmerio.eye.search.query.operation.predefined;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.complexevent.trix.SearchDataComputationTrixFunction;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.trixconfig.helpers.ComplexEventConfigHelper;

public class TrixFunctionSearchComputationOperation extends PredefinedFunctionSearchComputationOperation {

	/**
	 * Suffix for count columns, ".count" unless configured. Its lower-case form is what
	 * validateQueryOperarion appends.
	 */
	public static final String COUNT_KEY_SUFFIX = Configuration.getInstance().getPropertiesManager().getProperty(
			"complexQuery.computation.search.complex.trix.countSuffix", ".count");

	public static final String COUNT_KEY_SUFFIX_LOWER_CASE = COUNT_KEY_SUFFIX.toLowerCase();

	/**
	 * Lower-case names that are each added after the complex-event prefix, both with and without
	 * the count suffix.
	 */
	protected static final String[] transactionExtNames = new String[] { "EndTime".toLowerCase(), "StartTime".toLowerCase(),
			"EventsCount".toLowerCase(), "EventsCount".toLowerCase(), "Time".toLowerCase(), "TimeDiff".toLowerCase(), "State".toLowerCase(),
			"FullState".toLowerCase(), "key".toLowerCase(), "ID".toLowerCase(), "avgTime".toLowerCase(), "startEvent".toLowerCase(),
			"endEvent".toLowerCase() };

	private static final long serialVersionUID = 8849739224531602383L;
	/**
	 * Created with the operation and filled in place by updateData; getComplexEventInfo returns
	 * this same instance.
	 */
	protected ComplexEventInfo complexEventInfo = new ComplexEventInfo();

	@Override
	public void updateData() throws Exception {
		super.updateData();
		ComplexEventConfigHelper.updateComplexEventInfoFromOperationalData(complexEventInfo, operationData, parseOperationRequest);
		// The update runs only after the helper has filled in the values from the operator text.
		complexEventInfo.update(getUserConxtet());

	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		SearchDataComputationTrixFunction tranFunction = new SearchDataComputationTrixFunction();
		tranFunction.setTrixInfo(complexEventInfo);
		return tranFunction;
	}

	@Override
	public String getType() {
		return "trix";
	}

	public ComplexEventInfo getComplexEventInfo() {
		return complexEventInfo;
	}

	@Override
	public boolean isUnknownOutputColumns() {
		return true;
	}

	@Override
	public boolean isExternalUseSupported() {
		return false;
	}

	@Override
	public void validateQueryOperarion(Set<String> inputColumnNames, Set<String> outputColumnNames) throws Exception {

		boolean useInput = false;
		// With explicit operation columns, the parent validates them; otherwise every input column
		// passes through unchanged.
		if (getOperationColumns() != null && getOperationColumns().length > 0) {
			super.validateQueryOperarion(inputColumnNames, outputColumnNames);
		} else {
			useInput = true;
			outputColumnNames.addAll(inputColumnNames);
		}

		// Example with the default suffix: name endtime adds "<prefix>.endtime" and
		// "<prefix>.endtime.count", where the prefix is
		// SearchDataModelComplexEvent.CEP_PREFIX_NAME.
		for (int i = 0; i < transactionExtNames.length; i++) {

			String name = transactionExtNames[i];

			outputColumnNames.add(SearchDataModelComplexEvent.CEP_PREFIX_NAME + "." + name);
			outputColumnNames.add(SearchDataModelComplexEvent.CEP_PREFIX_NAME + "." + name + COUNT_KEY_SUFFIX_LOWER_CASE);

		}

		// Enrichment display names are lower-cased and get the same plain and count forms as the
		// fixed names.
		if (complexEventInfo != null && complexEventInfo.getMetaDataEnrichment() != null) {
			Collection<String> displayNames = complexEventInfo.getMetaDataEnrichment().getListOfAllDisplayNames();
			for (String displayName : displayNames) {
				outputColumnNames.add(SearchDataModelComplexEvent.CEP_PREFIX_NAME + "." + displayName.toLowerCase());
				outputColumnNames.add(SearchDataModelComplexEvent.CEP_PREFIX_NAME + "." + displayName.toLowerCase() + COUNT_KEY_SUFFIX_LOWER_CASE);
			}
		}
	}

	@Override
	public boolean isSupportTimeFrames() {
		return true;
	}
}
