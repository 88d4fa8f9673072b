/*
 * Decides which words survive a lexical filter, using include and exclude word lists read from an
 * XML file when the shared instance is created. A word is accepted if it is in the include list,
 * or if it is longer than two characters and not in the exclude list. getFilteredStrings keeps the
 * accepted entries of an array. updateString rebuilds a space-separated string, putting the
 * replacement text in place of rejected tokens.
 */
package zalmerio.eye.util;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;



public class ZalmerioLexicalFilter {

	protected Logger log = Logger.getLogger(getClass());

    
	public static final String LEXICAL_FILTER_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/lexicalFilter.xml";
	public static final String LEXICAL_FILTER_TAG = "ZalmerioLexicalFilter";
	public static final String INCLUDE_WORDS_TAG = "IncludeWords";
	public static final String EXCLUDE_WORDS_TAG = "ExcludeWords";
	public static final String WORD_TAG = "Word";
	public static final String WORD_VALUE_ATT = "value";
	
	
	/**
	 * Raw sets of word strings; setConfiguration replaces each one whole, but only when its
	 * section is present.
	 */
	protected HashSet includeWords = new HashSet();
	protected HashSet excludeWords = new HashSet();
	
	/**
	 * Created eagerly at class load, which reads the filter file then; a failed load is only
	 * logged and leaves both sets empty.
	 */
	private static ZalmerioLexicalFilter current = new ZalmerioLexicalFilter();
	
	public static ZalmerioLexicalFilter getInstance(){
		return current;
	}
	
	private ZalmerioLexicalFilter(){
		load();
	}
	
	public void load(){
		
		load(new File(LEXICAL_FILTER_FILE));
	}
	
	
	public void load(File file){
		try{
			// Any failure while parsing or configuring is caught below, so the sets keep whatever
			// they held before.
			Document doc = XMLUtil.parseXML(file.getAbsolutePath());			
			NodeList list = doc.getElementsByTagName(LEXICAL_FILTER_TAG);
			// Only the first ZalmerioLexicalFilter element is used.
			setConfiguration((Element)list.item(0));
	       
		} catch(Exception e){
			log.error("Failed to load file " + file, e);
		}	
	}	
	
	
	
	
	public void setConfiguration(Element elem){
		
		// A missing section leaves its old set in place, so reloading a file that has no
		// ExcludeWords keeps the earlier exclusions.
		Element e = XMLUtil.getElementByTagName(elem, INCLUDE_WORDS_TAG);
		if(e != null){
			includeWords = new HashSet();
			List list = XMLUtil.getChildsElementsByTagName(e, WORD_TAG);
			
			for(int i=0; i< list.size(); i++){
				Element wordElem = (Element)list.get(i);
				String w = wordElem.getAttribute(WORD_VALUE_ATT);
				includeWords.add(w);				
			}
		}
		
		e = XMLUtil.getElementByTagName(elem, EXCLUDE_WORDS_TAG);
		if(e != null){
			excludeWords = new HashSet();
			List list = XMLUtil.getChildsElementsByTagName(e, WORD_TAG);
			
			for(int i=0; i< list.size(); i++){
				Element wordElem = (Element)list.get(i);
				String w = wordElem.getAttribute(WORD_VALUE_ATT);
				excludeWords.add(w);				
			}
		}
	}
	
	/**
	 * Inclusion wins over length and exclusion. For example, "an" is rejected unless it is
	 * included, while "the" is accepted unless it is excluded.
	 */
	public boolean isWordAccepted(String w){
		
		if(w == null)
			return false;
		
		if(includeWords.contains(w))
			return true;

		if(w.length() > 2){
			if(!excludeWords.contains(w)){
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Returns null for null input; otherwise it keeps the accepted entries in their order and
	 * drops null entries.
	 */
	public String[] getFilteredStrings(String[] strings){
		if(strings == null)
			return null;
		
		List list = new LinkedList();
		for(int i=0;i < strings.length; i++){
			if(isWordAccepted(strings[i])){
				list.add(strings[i]);
			}
		}
	
		return (String[])list.toArray(new String[list.size()]);
	}
	
	
	/**
	 * str must not be null. With replaceString "*", "a an big cat" becomes "* big cat" because a
	 * run of rejected tokens yields a single "*". Double spaces produce empty tokens, which are
	 * rejected and also become "*".
	 */
	public String updateString(String str, String replaceString){
		
		String lastToken = null;
		String[] tokens = str.split(" ");
		StringBuffer result = new StringBuffer();
		for(int i=0; i< tokens.length; i++){
			boolean wordAccepted = isWordAccepted(tokens[i]);
			if(wordAccepted){
				if(result.length() > 0){
					result.append(" ");
				}
				result.append(tokens[i]);
				lastToken = tokens[i];
			}else{
				if(lastToken == null || !lastToken.equals(replaceString)){
					if(result.length() > 0){
						result.append(" ");
					}
					result.append(replaceString);
					lastToken = replaceString;
				}
			}				
		}
		return result.toString();		
	}
	
	
	/**
	 * The constructor has already loaded the file, so the explicit load reads it a second time
	 * before both sets are printed.
	 */
	public static void main(String[] args) {

		ZalmerioLexicalFilter f = new ZalmerioLexicalFilter();
        f.load();
        
        System.out.println("exclude words: " + f.excludeWords);
        System.out.println("include words: " + f.includeWords);
        
	}
}
