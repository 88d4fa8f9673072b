/*
 * A log data source that reads transactions one row at a time through a TransactionInput. Each row
 * is paired with a TransactionDataReference holding the transaction id and the input's line
 * number. Moving forward or back, to the start or end, or to a reference is passed on to the
 * input, and references are ordered by their transaction ids as strings. The input must exist, set
 * by the model constructor or setInput, before any other call; dispose clears it.
 */
package zalmerio.logic.ui.log.data.transactions;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.logic.ui.TransactionTypeViewModel;

public class TransactionDataSource extends LogDataSource{


    private static final long serialVersionUID = 3513608649639196299L;

    protected TransactionInput input = null;
    protected String helperClass;

    private FilterCollection filterCol = null;
    protected String transactionParadigmId;

    public TransactionDataSource(){}

    public TransactionDataSource(TransactionTypeViewModel model){
        input = new TransactionInput(model);
    }

    public String getID() {
        return "TransactionDataSource";
    }


    public String getName() {
        return "Transaction data source";
    }

    /**
     * The reference is built from the id and line number read before nextTransaction moves the
     * input. The result's position and line number are read after the move. Returns null when no
     * more data comes back.
     */
    public LogDataSourceResult nextLogResult() throws Exception {
        LogDataSourceResult result = null;

        String transId = input.getTransId();
        input.getCurrentPos();

        DataReference ref = createDataReference(transId);

        Object[] data = input.nextTransaction();
        if(data != null){
          result = new LogDataSourceResult();
          result.setValue(data);
          result.setDataReference(ref);
          result.setPosition(input.getLineNumber());
          result.setLineNumber(input.getLineNumber());
        }
        return result;
    }

    /**
     * Reports a fixed size of 200.
     */
    public long getSize() {
        return 200;
    }

    /**
     * Unlike nextLogResult, the row is fetched first, so id, position and reference all reflect
     * the input after the move. Position here comes from getCurrentPos.
     */
    public LogDataSourceResult prevLogResult() throws Exception {
        Object[] data = input.prevTransaction();
        LogDataSourceResult result = null;

        String transId = input.getTransId();
        int pos = input.getCurrentPos();

        DataReference ref = createDataReference(transId);

        if(data != null){
          result = new LogDataSourceResult();
          result.setValue(data);
          result.setDataReference(ref);
          result.setPosition(pos);
          result.setLineNumber(input.getLineNumber());
        }
        return result;
    }

    protected DataReference createDataReference() throws Exception {
        return createDataReference(input.getTransId());
    }

    /**
     * The position always comes from the input's current line number, whatever id is given.
     */
    protected DataReference createDataReference(String transId) throws Exception {
        TransactionDataReference ref = new TransactionDataReference();
        ref.setTransId(transId);
        ref.setPosition(input.getLineNumber());
        return ref;
    }

    public File[] getDataAsFiles() {
        return new File[0];
    }

    public Comparator getDataRefComparator() {
       return TransactionDataSourceComparator;
    }

    public DataReferenceBuilder getDataReferenceBuilder() {
       return null;
    }

    public JobStatus getJobStatus() {
       return null;
    }

    /**
     * Picks the numeric midpoint of the two ids, in either order. Example: "10" and "15" give 10 +
     * 5/2 = 12, a new reference for "12"; "10" and "11" give 10, equal to the lower id, so that
     * reference is returned. A null from returns to, which may itself be null. Both ids must parse
     * as int.
     */
    public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
        TransactionDataReference transRefFrom = (TransactionDataReference)from;
        TransactionDataReference transRefTo = (TransactionDataReference)to;
        if(transRefFrom == null) {
            if(transRefTo == null) return null;
            else return transRefTo;
        }
        String transIdFromStr = transRefFrom.getTransId();
        String transIdToStr = transRefTo.getTransId();
        int transIdMiddle;
        int transIdFrom = Integer.parseInt(transIdFromStr);
        int transIdTo = Integer.parseInt(transIdToStr);
        if(transIdTo >= transIdFrom){
          transIdMiddle = transIdFrom + (transIdTo - transIdFrom)/2;
          if(transIdMiddle == transIdFrom){return from;}
          return createDataReference(String.valueOf(transIdMiddle));
        }
        transIdMiddle = transIdTo + (transIdFrom - transIdTo)/2;
        if(transIdMiddle == transIdTo){return to;}
        return createDataReference(String.valueOf(transIdMiddle));
    }

    public DataReference getRef() throws Exception {
        return createDataReference();
    }

    @Override
    public void goEnd() throws Exception {
        input.goToEnd();
    }

    @Override
    public void goStart() throws Exception {
        input.goToStart();
    }

    /**
     * The reference must be a TransactionDataReference; the input jumps to its transaction id and
     * stored position.
     */
    public void goToByRef(DataReference ref) throws Exception {
        TransactionDataReference tRef = (TransactionDataReference)ref;
        String tid = tRef.getTransId();
        input.goToTransId(tid, tRef.getPosition());
    }

    public void dispose() {
        input = null;
    }

    public void setInputTransParadigmId(String paradigmId) {
      this.input.setParadigmId(paradigmId);
    }

    /**
     * Replaces the input with a fresh TransactionInput built without a model, for the given
     * paradigm.
     */
    public void setInput(String paradigmId) {
        this.input = new TransactionInput();
        this.input.setParadigmId(paradigmId);
    }

    /**
     * Forwarded to the input, so the input must already exist.
     */
    public void setHelperClass(String helperClass){
      this.input.setHelperClass(helperClass);
    }

    public void setTransParadigmId(String paradigmId){
      this.input.setParadigmId(paradigmId);
    }

    public void setUsedRoutineParadigms(HashMap usedRoutineParadigms){
      input.setUsedRoutineParadigms(usedRoutineParadigms);
    }

        /**
         * After the superclass filtering, the stored paradigm id is passed to the input again.
         */
        @Override
        public void filterDataSource(FilterCollection filterCol)
        {
            super.filterDataSource(filterCol);
            setInputTransParadigmId(this.getTransactionParadigmId());
		}

    /**
     * Nulls sort first. Non-null references compare by transaction id as strings and ignore
     * position, so "9" sorts after "10", unlike the numeric midpoint in getMedianRef.
     */
    protected static final Comparator TransactionDataSourceComparator = new Comparator(){
      @Override
      public int compare(Object o1, Object o2)
      {
        if(o1 == o2) return 0;//for the case when both of ojects are null

        if(o2 == null) return 1;
        if(o1 == null) return -1;

        TransactionDataReference ref1 = (TransactionDataReference)o1;
        TransactionDataReference ref2 = (TransactionDataReference)o2;
        return ref1.getTransId().compareTo(ref2.getTransId());
      }
    };

    public FilterCollection getFilterCol() {
      return filterCol;
    }

    public void setFilterCol(FilterCollection filterCol) {
      this.filterCol = filterCol;
    }

    public String getTransactionParadigmId() {
      return transactionParadigmId;
    }

    public void setTransactionParadigmId(String transactionParadigmId) {
      this.transactionParadigmId = transactionParadigmId;
    }
}
