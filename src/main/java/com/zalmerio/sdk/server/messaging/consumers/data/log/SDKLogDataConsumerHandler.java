/*
 * Turns the records of the current browsing result into a LogClientResultSet, a two-dimensional
 * array with one row per log record. The response data is only set when both the model and its
 * RecordsResult are non-null. Otherwise the response is left without data.
 */
package com.zalmerio.sdk.server.messaging.consumers.data.log;

import com.zalmerio.sdk.client.log.LogClientResultSet;

import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.messaging.consumers.data.log.LogDataConsumerHandler;

public class SDKLogDataConsumerHandler extends LogDataConsumerHandler {

	protected void updateResponse(ZalmeRioMessage message, LogBrowsingManager lbm,
			RecordsMaskTableModel model) {

		if (model != null) {
			RecordsResult result = model.getRecResult();
			if (result != null) {
				LogClientResultSet r = transformData(lbm, result);
				responseMessage.setData(r);
			}
		}
	}

	protected LogClientResultSet transformData(LogBrowsingManager lbm, RecordsResult result) {
		List list = result.getRecords();
		int colNumber = lbm.getRecordMask().getCulomnsNumber();
		
		// Each inner array allocated here is replaced below by the record's own field array. A
		// row's length is therefore that of getAllFields, not necessarily colNumber. For example,
		// with 3 records and 5 columns a 3×5 array is created, and then each of the 3 rows is
		// swapped out.
		Object[][] data = new Object[list.size()][colNumber];

		for (int i = 0; i < list.size(); i++) {
			LogRecord rec = (LogRecord) list.get(i);
			data[i] = rec.getAllFields();
		}

		// The column count is passed separately because the rows themselves do not guarantee it.
		return new LogClientResultSet(data, colNumber);
	}

}
