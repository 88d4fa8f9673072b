package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.MultiTermQueryWrapperFilter;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.Bits;

import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;

/**
 * Filter over the terms of a MultiTermQuery (wildcard, prefix, range...) that, unlike Lucene's
 * MultiTermQueryWrapperFilter, also keeps the positions of the matching terms in each document, in a
 * RecordOpenBitSet, so that the record scorers can tell which records of a document matched. The
 * collector set before getDocIdSet is checked for cancellation while the terms are walked.
 */
public class RecordMultiTermQueryWrapperFilter<Q extends MultiTermQuery> extends MultiTermQueryWrapperFilter<Q> {

	protected Collector collector;

	/**
	 * Gives access to the query's TermsEnum, which MultiTermQuery keeps for its rewrite methods.
	 */
	protected static class TermsEnumAccess extends MultiTermQuery.RewriteMethod {
		@Override
		public Query rewrite(IndexReader reader, MultiTermQuery query) throws IOException {
			return query;
		}

		protected TermsEnum termsEnum(MultiTermQuery query, Terms terms) throws IOException {
			return getTermsEnum(query, terms, new AttributeSource());
		}
	}

	protected static final TermsEnumAccess termsEnumAccess = new TermsEnumAccess();

	public RecordMultiTermQueryWrapperFilter(Q query) {
		super(query);
	}

	@Override
	public DocIdSet getDocIdSet(AtomicReaderContext context, Bits acceptDocs) throws IOException {
		final AtomicReader reader = context.reader();
		final Fields fields = reader.fields();
		if (fields == null) {
			// reader has no fields
			return DocIdSet.EMPTY_DOCIDSET;
		}

		final Terms terms = fields.terms(query.getField());
		if (terms == null) {
			// field does not exist
			return DocIdSet.EMPTY_DOCIDSET;
		}

		final TermsEnum termsEnum = termsEnumAccess.termsEnum(query, terms);
		if (termsEnum == null || termsEnum.next() == null) {
			return DocIdSet.EMPTY_DOCIDSET;
		}

		final RecordOpenBitSet bitSet = new RecordOpenBitSet(reader.maxDoc());
		DocsAndPositionsEnum positionsEnum = null;
		DocsEnum docsEnum = null;
		int[] positions = new int[16];
		do {
			if (isCanceled()) {
				break;
			}
			positionsEnum = termsEnum.docsAndPositions(acceptDocs, positionsEnum, 0);
			if (positionsEnum != null) {
				int docid;
				while ((docid = positionsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
					int freq = positionsEnum.freq();
					if (positions.length < freq) {
						positions = new int[freq];
					}
					for (int i = 0; i < freq; i++) {
						positions[i] = positionsEnum.nextPosition();
					}
					int[] docPositions = new int[freq];
					System.arraycopy(positions, 0, docPositions, 0, freq);
					bitSet.addDocPositions(docid, docPositions);
				}
			} else {
				// The field was indexed without positions: only the documents are known.
				docsEnum = termsEnum.docs(acceptDocs, docsEnum, 0);
				int docid;
				while ((docid = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
					bitSet.set(docid);
				}
			}
		} while (termsEnum.next() != null);

		return bitSet;
	}

	protected boolean isCanceled() {
		return (collector instanceof DefaultSearcher.DefaultHitCollector) && ((DefaultSearcher.DefaultHitCollector)collector).isCanceled();
	}

	public void setCollector(Collector collector) {
		this.collector = collector;
	}
}
