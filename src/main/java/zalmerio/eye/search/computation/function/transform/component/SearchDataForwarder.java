/*
 * Receives forwarded data-flow messages and, when configured for table output, turns each
 * message's event into a row appended to a shared search result table model. Messages with no
 * apply request or no event, and any target other than TABLE, are acknowledged without changing
 * the model. When transformTo is TABLE, the result model must be a SearchResultTableDataModel,
 * since it is cast without a check. Whenever the converter reports that the table's current meta
 * needs creating, the converted row's meta is installed as the table meta before the row is added.
 */
package zalmerio.eye.search.computation.function.transform.component;

import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.forwarders.AbstractDataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwardedDataResponse;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;

import org.json.simple.JSONObject;

import zalmerio.eye.data.dataflow.util.complex.DataFlowEventConverter;
import zalmerio.eye.search.computation.function.transform.TransformTo;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchDataForwarder extends AbstractDataForwarder {

	/**
	 * Model that converted rows are appended to; callers holding the same instance see rows as
	 * they arrive.
	 */
	protected SearchResultDataModel resultModel;
	
	/**
	 * Selects the output form; only TABLE leads to any change in the result model.
	 */
	protected TransformTo transformTo;

	public SearchResultDataModel getResultModel() {
		return resultModel;
	}

	public void setResultModel(SearchResultDataModel resultModel) {
		this.resultModel = resultModel;
	}

	public SearchDataForwarder(SearchResultDataModel resultModel, TransformTo transformTo) {
		this.resultModel = resultModel;
		this.transformTo = transformTo;
	}
	
	@Override
	public ForwarderInitResponse init(JSONObject initRequest) throws Exception {
		return new ForwarderInitResponse();
	}

	@Override
	public ForwarderInitResponse verify(JSONObject configuration) throws Exception {
		return null;
	}

	/**
	 * Always returns ok when it returns normally, including when nothing was added. Conversion
	 * errors and a wrong model type propagate as exceptions to the caller.
	 */
	protected ForwardedDataResponse internalForwardData(DataMessage dataMessage)
			throws Exception {
		DataFlowApplyRequest applyRequest = dataMessage.getApplyRequest();
		// A message without an apply request is treated like one without an event and skipped.
		DataFlowEvent dataFlowEvent = applyRequest != null ? applyRequest.getEvent() : null;
		if (dataFlowEvent != null) {
			if (TransformTo.TABLE.equals(transformTo)) {
				// Throws ClassCastException if the model supplied for TABLE output is not a table
				// model.
				SearchResultTableDataModel resultTableModel = (SearchResultTableDataModel) resultModel;
				SearchDataModelMeta resultModelMetaData = resultTableModel.getMetaData();
				DataFlowContext context = applyRequest.getContext();
				SearchResultTableDataRow tableDataRow = DataFlowEventConverter.convertToTableRowEvent(dataFlowEvent, context, resultModelMetaData);
				// Meta is checked after conversion, so the row built against the old meta can
				// still supply the new one.
				if (DataFlowEventConverter.isNeedToCreateMeta(resultTableModel.getMetaData())) {
					resultTableModel.setMeta((SearchDataModelTableMeta) tableDataRow.getMeta());
				}

				resultTableModel.addRow(tableDataRow);
			}
		}
		return ForwardedDataResponse.ok();
	}

	@Override
	public boolean close() throws Exception {
		return false;
	}

	@Override
	public String getName() {
		return "search";
	}

}
