/*
 * Tunes the inherited repository fill behaviour with properties under the
 * "complexQuery.computation.search.complex.repository.fill" prefix. initDefaults first lets the
 * parent set every field and then replaces each field with its configured value, keeping the
 * parent's value when the property is absent. fillTransactionsInRepository delegates and can print
 * a summary afterwards. shouldUpdateRepository refuses read-only repositories. updateRequest
 * applies configured segment caps only to requests that left them at -1.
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
		// The parent must run first, because every lookup below uses the field's current value as
		// its fallback.
		super.initDefaults();
		// The lookup default is the sentinel -2, which checkForDefaultFromParent turns back into
		// the parent's value. With a parent value of 5000, no property gives 5000 and a property
		// of 0 gives 0.
		minCloseSegmentsStartTime = checkForDefaultFromParent(Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsLong("complexQuery.computation.search.complex.repository.fill.minCloseSegmentsStartTime", -2), 
				minCloseSegmentsStartTime);
		
		minCloseSegmentsAccessTime = checkForDefaultFromParent(Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsLong("complexQuery.computation.search.complex.repository.fill.minCloseSegmentsAccessTime", -2), 
				minCloseSegmentsAccessTime);
		
		// Boolean and double lookups pass the current field as their default, so a missing key
		// leaves the parent's value unchanged without needing a sentinel.
		addAll =  Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.addAll", addAll);
		
		overrideExistingTransaction =  Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.overrideExistingTransaction", overrideExistingTransaction);

		
		updateTransactionsBasicOnly =  Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.closeTransactions.updateTransactionsBasicOnly", updateTransactionsBasicOnly);
		
		updateCloseTransactionsBasicOnly =  Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.closeTransactions.updateCloseTransactionsBasicOnly", updateCloseTransactionsBasicOnly);
		
		updateTransactionsBasicOnlyPercent =  Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsDouble("complexQuery.computation.search.complex.repository.fill.closeTransactions.updateTransactionsBasicOnlyPercent", updateTransactionsBasicOnlyPercent);

		prinMemory =  Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.printMemory", prinMemory);
		
		
		updateDataSourceBasicOnly=  Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.closeTransactions.updateDataSourceBasicOnly", updateDataSourceBasicOnly);
		
		allowReadBasicOnlyPerSegment=  Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.closeTransactions.allowReadBasicOnlyPerSegment", allowReadBasicOnlyPerSegment);
		
		
		printLog=  Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.printLog", printLog);
		
	}
	
	
	/**
	 * Only the exact value -2 means inherit. Any other value, including -1 or 0, replaces the
	 * parent's value.
	 */
	protected long checkForDefaultFromParent(long current, long parent) {
		if (current == -2) {
			return parent;
		}
		return current;
	}

	@Override
	public void fillTransactionsInRepository(SimpleTransactionRepository repository, SimpleTransactionsRepositoryReadRequest request) throws Exception {
	
		super.fillTransactionsInRepository(repository, request);
		
		// The summary is printed only after the parent has finished filling, and it is off unless
		// the property is set to true.
		if (Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.printRepositorySummary", false)) {
			System.out.println(new Date() + " ("  + System.currentTimeMillis() + ") completed init " + repository.summary() + " ,  , " + Thread.currentThread());
		}
	
	}
	
	@Override
	protected boolean shouldUpdateRepository(SimpleTransactionRepository repository, SimpleTransactionsRepositoryReadRequest request) {
		// A read-only repository is refused before the parent is asked, so the parent's rules
		// decide only for writable repositories.
		if (repository.isReadOnly()) {
			return false;
		}
		return super.shouldUpdateRepository(repository, request);
	}

	
	@Override
	protected void updateRequest(SimpleTransactionsRepositoryReadRequest request) {
		// These are captured before super.updateRequest so the checks below test the values the
		// caller supplied.
		int reqMaxSegments = request.getMaxSegments();
		int reqSegmentsLimit = request.getSegmentsLimit();
		
		super.updateRequest(request);
		
		int maxReadSegments =  Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsInt("complexQuery.computation.search.complex.repository.fill.maxReadSegments", 10);
		// The default cap is 10 and applies only when the caller left -1. A request with -1 gets
		// 10, a request with 3 keeps 3, and a negative property disables the override.
		if (maxReadSegments >= 0 && reqMaxSegments == -1) {
			request.setMaxSegments(maxReadSegments);
		}
		
		int segmentsLimit =  Configuration.getInstance()
				.getPropertiesManager()
				.getPropertyAsInt("complexQuery.computation.search.complex.repository.fill.segmentsLimit", -1);
		// The property defaults to -1, so the limit is left untouched unless a non-negative value
		// is configured.
		if (segmentsLimit >= 0 && reqSegmentsLimit == -1) {
			request.setSegmentsLimit(segmentsLimit);
		}
	}
	
	
	@Override
	protected void addTransactionWrapperToRepository(SimpleTransactionRepository repository, AddTransactionRepositoryWrapperPolicy addTransactionWrapperRequest, SimpleTransactionWrapper wrapper) {
		// Pure delegation, kept as an override point.
		super.addTransactionWrapperToRepository(repository, addTransactionWrapperRequest, wrapper);
	}
	
}
