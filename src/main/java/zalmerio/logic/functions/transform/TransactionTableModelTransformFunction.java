/*
 * Extends the table transform so that each conversion also accepts a transaction model. An
 * AtomicTableDataModel goes straight to the parent; any other input is cast to
 * DefaultTransactionDataModel, and the atomic model stored under a paradigm id is used instead.
 * Source-side reads (getDataFromSource and getTargetResult) look up sourceRoutineParadigmId, while
 * target-side reads (getDataFromTarget and getSourceResult) look up targetRoutineParadigmId. When
 * no model is stored under that id, the method returns null instead of calling the parent.
 */
package zalmerio.logic.functions.transform;

import zalmerio.logic.atomic.model.AtomicTableDataModel;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.transaction.data.DefaultTransactionDataModel;

public class TransactionTableModelTransformFunction extends TableModelTransformFunction {

	public final static String TRANSACTION_TABLE_TRANSFORM_TYPE = "transactionTableTransform";
	/**
	 * Keys into the transaction model that select the source and target tables; both stay null
	 * until set.
	 */
	protected String sourceRoutineParadigmId = null;
	protected String targetRoutineParadigmId = null;
	
	public String getSourceRoutineParadigmId() {
		return sourceRoutineParadigmId;
	}

	public void setSourceRoutineParadigmId(String sourceRoutineParadigmId) {
		this.sourceRoutineParadigmId = sourceRoutineParadigmId;
	}

	public String getTargetRoutineParadigmId() {
		return targetRoutineParadigmId;
	}

	public void setTargetRoutineParadigmId(String targetRoutineParadigmId) {
		this.targetRoutineParadigmId = targetRoutineParadigmId;
	}

	/**
	 * Reached only from the non-table branches, so any input that is neither a table model nor a
	 * DefaultTransactionDataModel fails here with ClassCastException.
	 */
	protected DefaultTransactionDataModel getTransactionDataModel(Object data) {
		return (DefaultTransactionDataModel)data;
	}

	@Override
	public DataModel getDataFromSource(DataModel data){
		if (data instanceof AtomicTableDataModel) {
			return super.getDataFromSource(data);
		} else {
			DefaultTransactionDataModel tranDataModel = getTransactionDataModel(data);
			DataModel routineDataModel = tranDataModel.getAtomicDataModel(this.getSourceRoutineParadigmId());
			if (routineDataModel == null) {
				return null;
			} else {
				return super.getDataFromSource(routineDataModel);
			}			
		}
	}

	@Override
	public DataModel getDataFromTarget(DataModel data){
		if (data instanceof AtomicTableDataModel) {
			return super.getDataFromTarget(data);
		} else {
			DefaultTransactionDataModel tranDataModel = getTransactionDataModel(data);
			DataModel routineDataModel = tranDataModel.getAtomicDataModel(this.getTargetRoutineParadigmId());
			if (routineDataModel == null) {
				return null;
			} else {
				return super.getDataFromTarget(routineDataModel);
			}			
		}
	}

	@Override
	public DataModel getSourceResult(DataModel data){
		if (data instanceof AtomicTableDataModel) {
			return super.getSourceResult(data);
		} else {
			DefaultTransactionDataModel tranDataModel = getTransactionDataModel(data);
			// The reverse transform consumes target-side data, hence the target id here.
			DataModel routineDataModel = tranDataModel.getAtomicDataModel(this.getTargetRoutineParadigmId());
			if (routineDataModel == null) {
				return null;
			} else {
				return super.getSourceResult(routineDataModel);
			}			
		}
	}

	@Override
	public DataModel getTargetResult(DataModel data){
		if (data instanceof AtomicTableDataModel) {
			return super.getTargetResult(data);
		} else {
			DefaultTransactionDataModel tranDataModel = getTransactionDataModel(data);
			// The forward transform consumes source-side data, hence the source id here.
			DataModel routineDataModel = tranDataModel.getAtomicDataModel(this.getSourceRoutineParadigmId());
			if (routineDataModel == null) {
				return null;
			} else {
				return super.getTargetResult(routineDataModel);
			}			
		}
	}

	@Override
	public String getType() {
		return TRANSACTION_TABLE_TRANSFORM_TYPE;
	}

	@Override
	public void set(TableModelTransformFunction func) {
		if (func != null) {
			super.set(func);
			if (func instanceof TransactionTableModelTransformFunction) {
				this.setSourceRoutineParadigmId(((TransactionTableModelTransformFunction)func).getSourceRoutineParadigmId());
				this.setTargetRoutineParadigmId(((TransactionTableModelTransformFunction)func).getTargetRoutineParadigmId());
			}
		}
	}

}
