/*
 * Hashes strings with a configurable MessageDigest and returns the digest as hex text. The
 * algorithm comes from the constructor or the algorithm attribute of the element, and
 * getConfiguration writes the active algorithm back. While no algorithm is set, encode returns its
 * input unchanged.
 */
package zalmerio.eye.jaas.base;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Encode password using message digest algorithm. 
 */
public class PasswordEncoder extends Configurator
{
    public static final String PASSWORD_ENCODER_TAG = "PasswordEncoder";
    public static final String ALGORITHM_ATT = "algorithm";
	
    /**
     * A single digest instance is reused for every call. encode is synchronized because a
     * MessageDigest holds state between update and digest.
     */
    protected MessageDigest digest;
    
    public PasswordEncoder()
    {
    }
    
    public PasswordEncoder(String alogorithm)
    {
        setAlogrithm(alogorithm);
    }

	public String getTagName() 
	{
		return PASSWORD_ENCODER_TAG;
	}

	
	public void setConfiguration(Element elem) 
	{
		super.setConfiguration(elem);
		
		String alg = elem.getAttribute(ALGORITHM_ATT);
		// An empty or missing attribute keeps whatever digest was already set.
		if(alg!=null && alg.length()>0)
		{
		    setAlogrithm(alg);
		}
	}
		
	public Element getConfiguration(Document doc) 
	{
		Element e = super.getConfiguration(doc);
		
		if(digest!=null)
		{
		    e.setAttribute(ALGORITHM_ATT, digest.getAlgorithm());
		}
		
		return e;
	}
	
	public String getAlgorithm()
	{
	    return digest==null?null:digest.getAlgorithm();
	}
	
	public void setAlogrithm(String alogorithm)
	{
	    try
	    {
            digest = MessageDigest.getInstance(alogorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            // An unknown algorithm name fails at once and leaves the previous digest in place.
            throw new IllegalArgumentException("Unsupported digest algorithm: " + alogorithm, e);
        }
	 
	}

    public synchronized String encode(String str)
    {
        if(digest!=null)
        {
            // Clears any state left by an earlier call before hashing the new input.
            digest.reset();
            // getBytes without an argument uses the platform default charset to turn the string
            // into bytes.
            digest.update(str.getBytes());
            byte[] bytes = digest.digest();
            
            return ZalmerioUtil.bytesToHex(bytes);
        }
        
        return str;
    }
}
