/*
 * Extends the transaction-repository fill handler for the complex-event search. initDefaults first
 * takes the parent's defaults, then overrides each fill setting from a
 * "complexQuery.computation.search.complex.repository.fill" property, falling back to the parent's
 * value when that property is absent. The other overrides hook into the parent's fill flow: they
 * skip updates to read-only repositories and cap the segments read when a request leaves the cap
 * at -1. After the parent's fill completes, a repository summary can be printed.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.util.Date;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.transactions.repository.simple.AddTransactionRepositoryWrapperPolicy;
import zalmerio.eye.search.computation.function.transactions.repository.simple.DefaultTransactionRepositoryFillEventsHandler;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionRepository;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionWrapper;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionsRepositoryReadRequest;

public class DefaultComplexFillEventsHandler extends DefaultTransactionRepositoryFillEventsHandler {

	@Override
	protected void initDefaults() {
		// The parent must run first because every lookup below passes the field value the parent
		// just set as its fallback.
		super.initDefaults();
		// -2 is a sentinel for "not configured". If the property is missing, getPropertyAsLong
		// returns -2 and checkForDefaultFromParent keeps the parent's value. Any other number
		// replaces it.
		this.minCloseSegmentsStartTime = checkForDefaultFromParent(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.complex.repository.fill.minCloseSegmentsStartTime", -2), minCloseSegmentsStartTime);
		this.minCloseSegmentsAccessTime = checkForDefaultFromParent(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.complex.repository.fill.minCloseSegmentsAccessTime", -2), minCloseSegmentsAccessTime);
		
		// Boolean and double settings need no sentinel: the current field value, already set by
		// super.initDefaults, is passed directly as the lookup default.
		this.addAll = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.addAll",addAll);
		this.overrideExistingTransaction = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.overrideExistingTransaction",overrideExistingTransaction);
		this.updateTransactionsBasicOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.closeTransactions.updateTransactionsBasicOnly",updateTransactionsBasicOnly);
		this.updateCloseTransactionsBasicOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.closeTransactions.updateCloseTransactionsBasicOnly",updateCloseTransactionsBasicOnly);
		this.updateTransactionsBasicOnlyPercent = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.computation.search.complex.repository.fill.closeTransactions.updateTransactionsBasicOnlyPercent",updateTransactionsBasicOnlyPercent);
		this.prinMemory = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.printMemory",prinMemory);
		this.updateDataSourceBasicOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.closeTransactions.updateDataSourceBasicOnly",updateDataSourceBasicOnly);
		this.allowReadBasicOnlyPerSegment = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.closeTransactions.allowReadBasicOnlyPerSegment",allowReadBasicOnlyPerSegment);
		
	}
	
	/**
	 * Returns parent only when current is exactly -2, otherwise current unchanged. A configured
	 * value of -2 therefore cannot be set and always means "inherit"; for example, a current of 0
	 * stays 0.
	 */
	protected long checkForDefaultFromParent(long current,long parent) {
		if (current==-2) {
			return parent;
		}
		
		return current;
	}
	
	@Override
	public void fillTransactionsInRepository(SimpleTransactionRepository repository,SimpleTransactionsRepositoryReadRequest request) throws Exception {
		super.fillTransactionsInRepository(repository, request);
		// The flag is read on every call with default false. When it is on, the summary is printed
		// to standard output after the parent's fill returns, with the date, epoch milliseconds
		// and current thread.
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.printRepositorySummary", false)) {
			System.out.println(new Date()+" ("+System.currentTimeMillis()+") completed init "+repository.summary()+" ,  , "+Thread.currentThread());
		}
	}
	
	@Override
	protected boolean shouldUpdateRepository(SimpleTransactionRepository repository,
			SimpleTransactionsRepositoryReadRequest request) {
		// Read-only repositories are never updated; the parent's decision is consulted only for
		// writable ones.
		if (repository.isReadOnly()) {
			return false;
		}
		return super.shouldUpdateRepository(repository, request);
	}

	@Override
	protected void updateRequest(SimpleTransactionsRepositoryReadRequest request) {
		// The caller's cap is captured before super.updateRequest because the parent may change
		// it. Only an original -1 triggers the configured cap. With a request of -1 and no
		// property, the cap becomes 10, overriding whatever the parent set. A request of 5 keeps
		// the parent's result, and a negative property disables the cap.
		int reqMaxSegments = request.getMaxSegments();
		super.updateRequest(request);
		int maxReadSegments = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.complex.repository.fill.maxReadSegments", 10);
		if (maxReadSegments>=0 &&  reqMaxSegments==-1) {
			request.setMaxSegments(maxReadSegments);
		}
		
		
	}

	@Override
	protected void addTransactionWrapperToRepository(SimpleTransactionRepository repository,
			AddTransactionRepositoryWrapperPolicy addTransactionWrapperRequest,
			SimpleTransactionWrapper wrapper) {
		
        super.addTransactionWrapperToRepository(repository, addTransactionWrapperRequest, wrapper);
	}
	
}
