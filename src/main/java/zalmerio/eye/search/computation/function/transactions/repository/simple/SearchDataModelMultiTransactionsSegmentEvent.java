/*
 * Represents a group of transactions that belong to one segment, and loads that transaction list
 * from a repository only when it is first asked for. getTransactions calls updateTransactions,
 * which rebuilds the transient repository from repositoryPersistency if needed and reads the
 * segment's events with this event's basic-only flag. resetMultiEvents discards only a list that
 * was loaded this way. For Java serialization, writeObject records the persistency descriptors and
 * readObject uses them to refresh the segment.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.search.data.impl.transactions.SearchDataModelMultiTransactionsEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class SearchDataModelMultiTransactionsSegmentEvent extends SearchDataModelMultiTransactionsEvent   {
	
	private static final long serialVersionUID = 4922726112540045451L;
	private static final Logger log = Logger.getLogger(SearchDataModelMultiTransactionsSegmentEvent.class.getName());

	protected SimpleTransactionsSegment  	segment = null;
	protected SimpleTransactionsSegmentPersistency segmentRepositoryPersistency = null;
	
	protected transient SimpleTransactionRepository repository = null;
	protected SimpleTransactionRepositoryPersistency  repositoryPersistency = null;

	protected boolean createdWithTransactions = true;
	
	protected boolean transactionBasicOnly = false;		// flag whether to load only the basic transaction data, without statements data

	public int getTransactionsCount() {
		// Counts without loading anything: before the list is loaded it asks the segment, and
		// gives 0 when there is no segment.
		return transactions==null?(segment==null?0:segment.getTransactionsCount()):transactions.size();
	}
	
	public List< SearchDataModelTransactionEvent> getTransactions() {
		if (transactions == null) updateTransactions();
		return transactions;
	}

	/**
	 * Loads the list and is the only place that clears createdWithTransactions, so
	 * resetMultiEvents may later drop the list again.
	 */
	protected void updateTransactions() {
		createdWithTransactions = false;
		// The repository field is transient, so after deserialization it is null and has to be
		// rebuilt from its persistency.
		if (repository == null && repositoryPersistency != null) {
			repository = repositoryPersistency.createRepository();
		}
		if (repository != null && segment != null) {	
			// Applies this event's basic-only flag to a clone of the repository's default read
			// policy.
			transactions = repository.getTransactionEventsForSegment(segment, repository.getDefaultReadTransactionPolicy().clone().setBasicTransactionOnly(isTransactionBasicOnly()));
		}
		// With no repository, no segment, or a null result, an empty list is stored, so
		// getTransactions does not try to load again.
		if (transactions == null) {
			transactions = new ArrayList< SearchDataModelTransactionEvent>();
		} else {
			for (SearchDataModelTransactionEvent transaction : transactions) {
				// Loaded transactions take this event's meta.
				transaction.setMeta(getMeta());
			}
		}
	}

	public SimpleTransactionsSegment getSegment() {
		return segment;
	}

	public void setSegment(SimpleTransactionsSegment segment) {
		this.segment = segment;
	}

	public SimpleTransactionRepository getRepository() {
		return repository;
	}

	public void setRepository(SimpleTransactionRepository repository) {
		this.repository = repository;
	}

	@Override
	public void resetMultiEvents() {
		// Only a list loaded lazily is dropped; a list present from creation is kept because
		// createdWithTransactions is still true.
		if (!createdWithTransactions) {
			transactions = null;
			if (isTransactionBasicOnly()) {
				// reset also the transaction wrapper so the transactions are loaded again in full mode
				segment.setTransactionsWrapper(null);
			}
		}
	}

	@Override
	public int getTransactionsCloseCount() {
		// Returns -1 when there is no segment, whereas getTotalTransactionsTime returns 0 in that
		// case.
		int total = -1;
		if (segment != null) total = segment.getTransactionsCloseCount();
		return total;
	}

	@Override
	public long getTotalTransactionsTime() {
		long total = 0L;
		if (segment != null) total = segment.getTotalTransactionsTime();
		return total;
	}

	@Override
	public long getTotalCloseTransactionsTime() {
		long total = -1L;
		if (segment != null) total = segment.getTotalCloseTransactionsTime();
		return total;
	}

	public boolean isTransactionBasicOnly() {
		return transactionBasicOnly;
	}

	public void setTransactionBasicOnly(boolean transactionBasicOnly) {
		this.transactionBasicOnly = transactionBasicOnly;
	}
	
	/**
	 * segmentRepositoryPersistency is taken from the segment only if it is still unset, while
	 * repositoryPersistency is refreshed whenever a repository exists. Errors raised here are
	 * ignored, so the default write still runs.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			if (segmentRepositoryPersistency == null && segment != null) {
				segmentRepositoryPersistency = segment.getPersistency();
			}
			if (repository != null) {
				repositoryPersistency = repository.getRepositoryPersistency();
			}
		} catch (Throwable e) {
		}
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Refreshes the deserialized segment from its persistency. A failure is logged rather than
		// thrown, so the object is still returned.
		if (segment != null && segmentRepositoryPersistency != null) {
			try {
				segmentRepositoryPersistency.updateSegmentFromPersistency(segment);
			} catch (Exception e) {
				log.error("Failed to segment peristency " + segmentRepositoryPersistency , e);
			}
		}
	}	
}
