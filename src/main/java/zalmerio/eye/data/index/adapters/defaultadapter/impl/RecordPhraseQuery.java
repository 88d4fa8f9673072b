package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.IndexReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.index.TermState;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.ComplexExplanation;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.search.spans.TermSpans;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.Bits;

import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherHelper;

/**
 * Record-level exact phrase query (terms at consecutive positions, as PhraseQuery with slop 0),
 * scored by RecordPhraseScorer, which reports the records of each document the phrase stands in.
 * A term may carry encoded wildcard or regular expression chars: such a term is expanded over the
 * index terms through a RecordMultiTermQueryWrapperFilter, and a lone '*' stands for any one term.
 * In exact match mode every term is taken literally.
 */
public class RecordPhraseQuery extends MatchedRecordsQuery {
	
	protected static final Logger log = Logger.getLogger(RecordPhraseQuery.class);
	
	protected static final Pattern WILDCARD_PATTERN = Pattern.compile(DefaultSearcherHelper.XPLG_WILDCARD_PATTERN);
	protected static final Pattern REG_EXP_PATTERN = Pattern.compile(DefaultSearcherHelper.XPLG_REG_EXP_PATTERN);
	
	protected String field;
	protected ArrayList<Term> terms = new ArrayList<Term>(4);
	protected ArrayList<Integer> positions = new ArrayList<Integer>(4);
	protected int maxPosition = 0;
	
	/**
	 * The postings of one phrase term in a segment, with its doc frequency and its position in the
	 * phrase. A term that stands for any term (isAll) has no postings.
	 */
	public static class PostingsAndFreq implements Comparable<PostingsAndFreq> {
		final DocsAndPositionsEnum postings;
		final int docFreq;
		final int position;
		final Term term;
		final boolean isAll;
		
		public PostingsAndFreq(DocsAndPositionsEnum postings, int docFreq, int position, Term term, boolean isAll) {
			this.postings = postings;
			this.docFreq = docFreq;
			this.position = position;
			this.term = term;
			this.isAll = isAll;
		}
		
		public boolean isAll() {
			return isAll;
		}
		
		/**
		 * Rarest terms first, then by phrase position, so the scorer leads with the rarest term.
		 */
		@Override
		public int compareTo(PostingsAndFreq other) {
			if (docFreq != other.docFreq) {
				return docFreq - other.docFreq;
			}
			if (position != other.position) {
				return position - other.position;
			}
			return term.compareTo(other.term);
		}
	}
	
	/**
	 * The documents and positions of an expanded (wildcard or regular expression) phrase term in a
	 * segment: positions are kept per document, keyed by the document id as a Long.
	 */
	public static class MultiPostingsAndFreq extends PostingsAndFreq {
		final DocIdSetIterator docIdSetIterator;
		final HashMap positionsMap;
		
		public MultiPostingsAndFreq(DocIdSetIterator docIdSetIterator, HashMap positionsMap, int docFreq, int position, Term term) {
			super(null, docFreq, position, term, false);
			this.docIdSetIterator = docIdSetIterator;
			this.positionsMap = positionsMap;
		}
	}
	
	public RecordPhraseQuery() {
	}
	
	/**
	 * Adds a term at the position after the last one added.
	 */
	public void add(Term term) {
		int position = 0;
		if (positions.size() > 0) {
			position = positions.get(positions.size() - 1).intValue() + 1;
		}
		add(term, position);
	}
	
	/**
	 * Adds a term at the given phrase position; all terms must be of one field.
	 */
	public void add(Term term, int position) {
		if (terms.size() == 0) {
			field = term.field();
		} else if (!term.field().equals(field)) {
			throw new IllegalArgumentException("All phrase terms must be in the same field: " + term);
		}
		terms.add(term);
		positions.add(Integer.valueOf(position));
		if (position > maxPosition) {
			maxPosition = position;
		}
	}
	
	public Term[] getTerms() {
		return terms.toArray(new Term[terms.size()]);
	}
	
	public int[] getPositions() {
		int[] result = new int[positions.size()];
		for (int i = 0; i < positions.size(); i++) {
			result[i] = positions.get(i).intValue();
		}
		return result;
	}
	
	/**
	 * Replaces each encoded char of the given pattern by the char whose code it holds.
	 */
	protected static String decode(String text, Pattern pattern) {
		Matcher m = pattern.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			char c = (char) Integer.parseInt(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * How one phrase term is matched: literally, as any term, or through a multi-term query.
	 */
	protected class PhraseTerm {
		Term term;
		boolean isAll = false;
		RecordMultiTermQuery multiTermQuery;
		
		PhraseTerm(Term original) {
			String text = original.text();
			boolean regExp = REG_EXP_PATTERN.matcher(text).find();
			boolean wildcard = WILDCARD_PATTERN.matcher(text).find();
			text = decode(decode(text, REG_EXP_PATTERN), WILDCARD_PATTERN);
			if (!exactMatch && !regExp && (text.indexOf('*') != -1 || text.indexOf('?') != -1)) {
				wildcard = true;
			}
			term = new Term(original.field(), text);
			if (exactMatch) {
				return;
			}
			if (regExp) {
				multiTermQuery = new RegExpRecordQuery(original.field(), term);
			} else if (wildcard) {
				if (text.equals("*")) {
					isAll = true;
				} else {
					multiTermQuery = new WildcardRecordQuery(term);
				}
			}
		}
	}
	
	protected class RecordPhraseWeight extends AbstractZalmerioRecordWeight {
		private final Similarity similarity;
		private final Similarity.SimWeight stats;
		private final PhraseTerm[] phraseTerms;
		private final TermContext[] states;
		private Collector collector;
		
		public RecordPhraseWeight(IndexSearcher searcher) throws IOException {
			this.searcher = searcher;
			this.similarity = searcher.getSimilarity();
			final IndexReaderContext context = searcher.getTopReaderContext();
			phraseTerms = new PhraseTerm[terms.size()];
			states = new TermContext[terms.size()];
			ArrayList<TermStatistics> termStats = new ArrayList<TermStatistics>();
			for (int i = 0; i < terms.size(); i++) {
				phraseTerms[i] = new PhraseTerm(terms.get(i));
				if (phraseTerms[i].isAll || phraseTerms[i].multiTermQuery != null) {
					continue;
				}
				final Term term = phraseTerms[i].term;
				states[i] = TermContext.build(context, term, true);
				termStats.add(searcher.termStatistics(term, states[i]));
			}
			stats = similarity.computeWeight(getBoost(), searcher.collectionStatistics(field), 
					termStats.toArray(new TermStatistics[termStats.size()]));
		}
		
		@Override
		public String toString() { return "weight(" + RecordPhraseQuery.this + ")"; }

		@Override
		public Query getQuery() {
			return RecordPhraseQuery.this;
		}

		@Override
		public float getValueForNormalization() throws IOException {
			return stats.getValueForNormalization();
		}

		@Override
		public void normalize(float queryNorm, float topLevelBoost) {
			stats.normalize(queryNorm, topLevelBoost);
		}
		
		/**
		 * The collector is kept so that expanding a wildcard term can stop when the search is
		 * canceled.
		 */
		@Override
		public Scorer scorer(AtomicReaderContext context, boolean scoreDocsInOrder,
				boolean topScorer, Bits acceptDocs, Collector collector) throws IOException {
			this.collector = collector;
			return scorer(context, scoreDocsInOrder, topScorer, acceptDocs);
		}

		/**
		 * Returns null when a term of the phrase is not in this segment, since the phrase then
		 * cannot stand in it.
		 */
		@Override
		public Scorer scorer(AtomicReaderContext context, boolean scoreDocsInOrder,
				boolean topScorer, Bits acceptDocs) throws IOException {
			final AtomicReader reader = context.reader();
			final Terms fieldTerms = reader.terms(field);
			if (fieldTerms == null) {
				return null;
			}
			final TermsEnum te = fieldTerms.iterator(null);
			PostingsAndFreq[] postingsFreqs = new PostingsAndFreq[terms.size()];
			boolean hasPostings = false;
			for (int i = 0; i < terms.size(); i++) {
				final PhraseTerm phraseTerm = phraseTerms[i];
				final int position = positions.get(i).intValue();
				if (phraseTerm.isAll) {
					postingsFreqs[i] = new PostingsAndFreq(null, reader.maxDoc(), position, phraseTerm.term, true);
					continue;
				}
				hasPostings = true;
				if (phraseTerm.multiTermQuery != null) {
					RecordMultiTermQueryWrapperFilter<RecordMultiTermQuery> filter = new RecordMultiTermQueryWrapperFilter<RecordMultiTermQuery>(phraseTerm.multiTermQuery);
					filter.setCollector(collector);
					DocIdSet docIdSet = filter.getDocIdSet(context, acceptDocs);
					if (!(docIdSet instanceof RecordOpenBitSet)) {
						return null;
					}
					RecordOpenBitSet bitSet = (RecordOpenBitSet) docIdSet;
					bitSet.init();
					postingsFreqs[i] = new MultiPostingsAndFreq(bitSet.iterator(), bitSet.getDocPositions(), 
							(int) bitSet.cardinality(), position, phraseTerm.term);
					continue;
				}
				final Term t = phraseTerm.term;
				final TermState state = states[i].get(context.ord);
				if (state == null) {
					return null;
				}
				te.seekExact(t.bytes(), state);
				DocsAndPositionsEnum postingsEnum = te.docsAndPositions(acceptDocs, null, 0);
				if (postingsEnum == null) {
					throw new IllegalStateException("field \"" + t.field() + "\" was indexed without position data; cannot run RecordPhraseQuery (term=" + t.text() + ")");
				}
				postingsFreqs[i] = new PostingsAndFreq(postingsEnum, te.docFreq(), position, t, false);
			}
			if (!hasPostings) {
				return null;
			}
			ArrayUtil.mergeSort(postingsFreqs);
			
			RecordPhraseScorer scorer = new RecordPhraseScorer(this, postingsFreqs, similarity.exactSimScorer(stats, context),
					recordMask, columns, isNot, opType, dateSearchResults);
			scorer.setContext(context);
			
			if (innerQuery != null) {
				scorer.setInnerScorer(createInnerScorer(context, acceptDocs));
				AllRecordsScorer allRecordsScorer = initAllRecordsScorer(context);
				if (allRecordsScorer != null) {
					// The all-records scorer gets its own inner scorer so the two never share one
					// spans position.
					allRecordsScorer.setInnerScorer(createInnerScorer(context, acceptDocs));
					scorer.setAllScorer(allRecordsScorer);
				}
			}
			return scorer;
		}
		
		/**
		 * Builds the records fetcher over the inner query's term, which resolves phrase positions to
		 * records of the document.
		 */
		protected RecordScorer createInnerScorer(AtomicReaderContext context, Bits acceptDocs) throws IOException {
			final Map<Term, TermContext> termContexts = new HashMap<Term, TermContext>();
			final TreeSet<Term> innerTerms = new TreeSet<Term>();
			innerQuery.extractTerms(innerTerms);
			TermStatistics[] innerStats = new TermStatistics[innerTerms.size()];
			int i = 0;
			for (final Term t : innerTerms) {
				final TermContext state = TermContext.build(searcher.getTopReaderContext(), t, true);
				innerStats[i++] = searcher.termStatistics(t, state);
				termContexts.put(t, state);
			}
			Similarity.SimWeight innerSimWeight = similarity.computeWeight(innerQuery.getBoost(),
					searcher.collectionStatistics(innerQuery.getField()), innerStats);
			RecordScorer innerScorer = new RecordScorer(
					(TermSpans) innerQuery.getSpans(context, acceptDocs, termContexts),
					innerQuery.getTerm(),
					this,
					similarity.sloppySimScorer(innerSimWeight, context),
					innerQuery.includeSpanScore,
					innerQuery.function,
					recordMask,
					columns,
					isNot,
					opType,
					dateSearchResults);
			innerScorer.setContext(context);
			innerScorer.setRecordsFetcher(true);
			innerScorer.setStoredTimeZone(storedTimeZone);
			innerScorer.setRuntimeTimeZone(runtimeTimeZone);
			return innerScorer;
		}

		/**
		 * A document counts as matching only if the scorer lands exactly on it.
		 */
		@Override
		public Explanation explain(AtomicReaderContext context, int doc) throws IOException {
			Scorer scorer = scorer(context, true, false, context.reader().getLiveDocs());
			boolean exists = (scorer != null && scorer.advance(doc) == doc);
			ComplexExplanation result = new ComplexExplanation();
			if (exists) {
				result.setDescription("weight(" + RecordPhraseQuery.this + " in " + doc + "), phrase freq " + scorer.freq());
				result.setValue(scorer.score());
				result.setMatch(Boolean.TRUE);
			} else {
				result.setDescription(RecordPhraseQuery.this + " doesn't match id " + doc);
				result.setValue(0);
				result.setMatch(Boolean.FALSE);
			}
			return result;
		}
	}
	
	@Override
	public Weight createWeight(IndexSearcher searcher) throws IOException {
		RecordPhraseWeight weight = new RecordPhraseWeight(searcher);
		weight.setDateSearchResults(this.dateSearchResults);
		return weight;
	}
	
	@Override
	public void extractTerms(Set<Term> queryTerms) {
		queryTerms.addAll(terms);
	}
	
	@Override
	public Query clone() {
		RecordPhraseQuery clone = (RecordPhraseQuery) super.clone();
		clone.terms = new ArrayList<Term>(terms);
		clone.positions = new ArrayList<Integer>(positions);
		return clone;
	}
	
	@Override
	public String toString(String f) {
		StringBuilder buffer = new StringBuilder();
		if (field != null && !field.equals(f)) {
			buffer.append(field);
			buffer.append(":");
		}
		buffer.append("\"");
		String[] pieces = new String[maxPosition + 1];
		for (int i = 0; i < terms.size(); i++) {
			int pos = positions.get(i).intValue();
			String s = pieces[pos];
			if (s == null) {
				s = terms.get(i).text();
			} else {
				s = s + "|" + terms.get(i).text();
			}
			pieces[pos] = s;
		}
		for (int i = 0; i < pieces.length; i++) {
			if (i > 0) {
				buffer.append(' ');
			}
			buffer.append(pieces[i] == null ? "?" : pieces[i]);
		}
		buffer.append("\"");
		if (getBoost() != 1.0f) {
			buffer.append("^");
			buffer.append(Float.toString(getBoost()));
		}
		return buffer.toString();
	}
}
