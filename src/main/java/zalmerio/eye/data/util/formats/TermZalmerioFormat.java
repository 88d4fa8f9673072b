/*
 * Matches the text at a ParsePosition against a list of terms, configured as one ';'-separated
 * string. Without a referenced format, each term is compared literally at pos in list order. With
 * one, that format reads a string first and the string must equal a term exactly. setConfiguration
 * reads the term attribute and builds the referenced format from a nested ZalmerioFormat element,
 * and getConfiguration writes both back.
 */
package zalmerio.eye.data.util.formats;

import java.text.ParsePosition;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * The TermZalmerioFormat matches one of a list of ';'-separated terms,
 * optionally reading the candidate string through a referenced format.
 */
public class TermZalmerioFormat extends ZalmerioFormat {
    
    private static final long serialVersionUID = 4826957842168496104L;

    public static final String TERM_ATT = "term";
    
    protected String[] terms;
    protected ZalmerioFormat refFormat;
    
    /** Creates a new instance of TermZalmerioFormat */
    public TermZalmerioFormat() {
    }
    
    public TermZalmerioFormat(int index, String term){
        super(index);
        setTerm(term);
    }
    
    
    public Object parseObject(String source, ParsePosition pos){
        if(terms == null || terms.length == 0){
            return null;
        } else {
            Object result = null;            
            if(refFormat != null){
                return parseRefFormat(source, pos);
            } else {    
                // The first term that matches wins, so with terms a;ab and source abc the result
                // is a and pos moves by one.
                for(int i = 0; i < terms.length; i++){
                    result = parseObject(source, pos, terms[i]);
                    if(result != null){
                        return result;
                    }
                }
                return null;
            }
        }
    }
    
    protected Object parseRefFormat(String source, ParsePosition pos){
        int posIndex = pos.getIndex();
        // The referenced format must return a String here, since its result is cast without a
        // check.
        String str = (String)refFormat.parseObject(source, pos);
        if(str != null){
            Object obj = parseTerm(str);
            // A string that is not a term restores pos to where it was before the referenced
            // format ran. When that format itself returns null, pos is left wherever that format
            // left it.
            if(obj == null){
                pos.setIndex(posIndex);
            }
            return obj;
        } 
        return null;        
    }
    
    public Object parseTerm(String str){
        if(terms == null || terms.length == 0){
            return null;
        } 
        for(int i = 0; i < terms.length; i++){
            // The stored term instance is returned rather than the string that was read.
            if(terms[i].equals(str)){
                return terms[i];
            }
        }
        return null;
    }
    
    /**
     * Parse string as specified term
     */
    public Object parseObject(String source, ParsePosition pos, String term){
        if(term == null){
            return null;
        }
        // A term longer than the rest of the source cannot match.
        if(pos.getIndex() + term.length() > source.length()){
            return null;
        }
        String str = source.substring(pos.getIndex(), pos.getIndex() + term.length() );
        if(term.equals(str)){
            pos.setIndex(pos.getIndex() + term.length());
            return term;
        } else {
            return null;
        }
    }
    
    public void setConfiguration(Element elem){
        setConfiguration(elem, new LbmRequest());
    }

    public void setConfiguration(Element elem, LbmRequest lbmRequest){
        super.setConfiguration(elem, lbmRequest);

        setTerm(XMLUtil.getAttribute(elem, TERM_ATT, (String)null));
        Element refElem = XMLUtil.getFirstElementByTagName(elem, "ZalmerioFormat");
        // Without a nested element, refFormat keeps whatever value it already had.
        if(refElem != null){
            // Only the first nested ZalmerioFormat element is used as the referenced format.
            refFormat = (ZalmerioFormat)Configurator.createInstance(refElem);
            if(refFormat != null){
                refFormat.setConfiguration(refElem);
            }
        }
    }
    
    public Element getConfiguration(Document doc){
        Element e = super.getConfiguration(doc);
        if(terms != null){
            e.setAttribute(TERM_ATT, getTerm());
        }
        if(refFormat != null){
            // The referenced format's configuration is appended as a child of this element.
            e.appendChild(refFormat.getConfiguration(doc));
        }

        return e;
    }
    
    public String getTerm() {
        if(terms == null){
            return "";
        } else {
            // Terms are joined with ';', the separator setTerm splits on, so a list holding a and
            // b gives a;b.
            StringBuffer buffer = new StringBuffer();
            for(int i = 0; i < terms.length; i++){
                if(i > 0){
                    buffer.append(";");
                }
                buffer.append(terms[i]);
            }
            return buffer.toString();
        }
    }
    
    public void setTerm(String term) {
        terms = ZalmerioUtil.split(term, ";");
    }

    public String[] getTerms() {
        return this.terms;
    }
    
    public void setTerms(String[] terms) {
        this.terms = terms;
    }
    
    public ZalmerioFormat getRefFormat() {
        return this.refFormat;
    }
    
    public void setRefFormat(ZalmerioFormat refFormat) {
        this.refFormat = refFormat;
    }
    
}
