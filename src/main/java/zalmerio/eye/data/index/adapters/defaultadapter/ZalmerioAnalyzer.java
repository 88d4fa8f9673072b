/*
 * Lucene analyzer whose token filter chain comes from XML. setConfiguration builds each
 * TokenFilter element reflectively around an empty placeholder stream, and these instances act as
 * prototypes. createComponents puts a whitespace tokenizer over the reader, then wraps the running
 * stream in a fresh instance of each prototype's class through its (Version, TokenStream)
 * constructor, in configuration order. Pattern filters are skipped while the search engine
 * configuration indexes numbers. The no-argument constructor uses LUCENE_40 with the English stop
 * word set.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.analysis.util.StopwordAnalyzerBase;
import org.apache.lucene.analysis.util.WordlistLoader;
import org.apache.lucene.util.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.ZalmerioReader;
import zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters.ZalmerioPatternTokenFilter;
import zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters.ZalmerioTokenFilter;
import zalmerio.eye.data.index.adapters.defaultadapter.tokenFilters.ZalmerioWhitespaceTokenizer;
import zalmerio.eye.util.Configurator;

public class ZalmerioAnalyzer extends StopwordAnalyzerBase implements XmlCofingFile {
	
	public static final String TOKEN_FILTER_ELE = "TokenFilter";
	
	private TokenFilter[] tokenFilters;
	
	public static final int DEFAULT_MAX_TOKEN_LENGTH = 255;

	private int maxTokenLength = DEFAULT_MAX_TOKEN_LENGTH;
	
	public ZalmerioAnalyzer() {
		this(Version.LUCENE_40, StopAnalyzer.ENGLISH_STOP_WORDS_SET);
	}
	
	public ZalmerioAnalyzer(Version matchVersion, CharArraySet stopWords) {
		super(matchVersion, stopWords);
	}
	
	public ZalmerioAnalyzer(Version matchVersion, Reader stopwords) throws IOException {
		this(matchVersion, WordlistLoader.getWordSet( stopwords, matchVersion ));
	}
	
	public void setMaxTokenLength(int length) {
		maxTokenLength = length;
	}
	
	public int getMaxTokenLength() {
		return maxTokenLength;
	}

	@Override
	public Element getConfiguration(Document doc) {
		
		return null;
	}

	@Override
	public void setConfiguration(Element elem) {
		NodeList list = elem.getElementsByTagName(TOKEN_FILTER_ELE);
		Element el = null;
		Object obj = null;
		TokenFilter filter = null;
		
		List filterList = new LinkedList();
		
		Class[] paramTypes = new Class[2];
		paramTypes[0] = Version.class;
		paramTypes[1] = TokenStream.class;
		
		Object[] initArgs = new Object[2];
		initArgs[0] = Version.LUCENE_40;
		// A stream with no tokens, so filters can be constructed before any reader exists.
		initArgs[1] = new EmptyTokenStream();
		
		for (int i=0; i<list.getLength(); i++){
			el = (Element)list.item(i);
			obj = null;
			obj = Configurator.createInstance(el, initArgs, paramTypes);
			// Elements for which Configurator returns null are dropped from the chain.
			if (obj != null){
				filter = (TokenFilter)obj;
				if (filter instanceof ZalmerioTokenFilter)
					((ZalmerioTokenFilter)filter).setConfiguration(el);
				filterList.add(filter);
			}
		}
		
		// The whole chain is replaced; with no TokenFilter elements the array is empty and only
		// the tokenizer remains.
		this.tokenFilters = (TokenFilter[])filterList.toArray(new TokenFilter[filterList.size()]);
	}

	
	/**
	 * Input that ends at once: incrementToken returns false and both next variants return null.
	 */
	class EmptyTokenStream extends TokenStream {
		
		@Override
		public boolean incrementToken() throws IOException {
			return false;
		}

		public Token next() throws IOException {
			return null;
		}

		public Token next(Token reusableToken) throws IOException {
			return null;
		}
		
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName,
			Reader reader) {
		SearchEngineConfiguration searchEngineConfig = SearchEngineManager.getInstance().
			getConfiguration();
		
		ZalmerioWhitespaceTokenizer src = null;
		TokenStream tok = null;
		
		// A ZalmerioReader is passed with its own type so that tokenizer constructor is the one
		// chosen.
		if (reader instanceof ZalmerioReader)
			src = new ZalmerioWhitespaceTokenizer(Version.LUCENE_40, (ZalmerioReader)reader);
		else
			src = new ZalmerioWhitespaceTokenizer(Version.LUCENE_40, reader);
		Object stream = src;
		
		if (tokenFilters != null){
			Class[] paramTypes = new Class[2];
			paramTypes[0] = Version.class;
			paramTypes[1] = TokenStream.class;
			
			Object[] initArgs = new Object[2];
			// each configured filter is re-created around the current stream
			for (int i=0; i<tokenFilters.length; i++){
				try {
					
					// Checked on every call, so a configuration change affects components built
					// afterwards.
					if (searchEngineConfig.isIndexNumbers() && 
							tokenFilters[i] instanceof ZalmerioPatternTokenFilter){
						continue;
					}
					
					// Requires a constructor declared with exactly (Version, TokenStream). A
					// filter that fails here is printed and skipped, and the chain continues from
					// the previous stream.
					Constructor constructor = tokenFilters[i].getClass().
						getDeclaredConstructor(paramTypes);
					initArgs[0] = Version.LUCENE_40;
					initArgs[1] = stream;
					stream = (TokenStream)constructor.newInstance(initArgs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// The tokenizer is the source and the last filter built is the sink; setReader only
		// delegates.
		return new Analyzer.TokenStreamComponents(src, (TokenStream)stream) {
			   @Override
			   protected void setReader(final Reader reader) throws IOException {
				   super.setReader(reader);
			   }
		  };
	}
	
	
}
