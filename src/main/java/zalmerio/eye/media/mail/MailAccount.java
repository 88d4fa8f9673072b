package zalmerio.eye.media.mail;

import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;

/**
 * Mail account holding one or more addresses with matching first and last names, all stored as
 * ";"-separated strings.
 */
public class MailAccount extends Account
{
    /**
     * mail address attribute name
     */
    public final String ATT_MAIL_ADD = "MailAddress";
    
    /**
     * first name attribute name
     */
    public final String ATT_FIRST_NAME = "FirstName";
    
    /**
     * last name attribute name
     */
    public final String ATT_LAST_NAME = "LastName";
    
    /**
     * mail account type - "email"
     */
    public static final String TYPE_MAIL = "email";
    
    /**
     * mail address details, first name, last name and the email address 
     */
    MailAddress[] mailAddress; 
    
    /**
     * sets the mail address
     * 
     * @param _address the mail address to be set for the account
     */
    public void setMailAddress(String _address)
    {
        // Rebuilds the array, dropping any names set before; empty tokens are skipped, so "a;;b"
        // gives two addresses.
        StringTokenizer tokens = new StringTokenizer(_address, ";");
        
        int count = tokens.countTokens();
        
        mailAddress = new MailAddress[count];
        for(int i=0; i< count; i++)
        {
            mailAddress[i] = new MailAddress();
            mailAddress[i].address = tokens.nextToken();
        }
    }
    
    /**
     * gets the mail address
     * 
     * @return the mail address for the account
     */
    public String getMailAddress()
    {
        if(mailAddress == null || mailAddress.length == 0)
            return "";
        
        StringBuffer buffer = new StringBuffer();
        for(int i=0; i< mailAddress.length; i++)
        {
            if(i > 0)
                buffer.append(";");
            buffer.append(mailAddress[i].address);
        }
        return buffer.toString();
    }
    
    /**
     * sets the first name
     * 
     * @param _fname the first name to be set for mail account
     */
    public void setFirstName(String _fname)
    {
        // Names are matched to addresses by position, so setMailAddress must be called first.
        // Extra tokens are ignored; missing ones leave the existing value, which is "" by default.
        if(mailAddress == null)
            return;
        
        String[] tokens = _fname.split(";", -1);
        
        for(int i=0; i< mailAddress.length; i++)
        {
            if(i < tokens.length)
            	mailAddress[i].fname = tokens[i];
        }
    }
    
    /**
     * Gets the first name
     *
     * @return the first name for the account
     */
    public String getFirstName()
    {
        if(mailAddress == null || mailAddress.length == 0)
            return "";
        
        StringBuffer buffer = new StringBuffer();
        for(int i=0; i< mailAddress.length;i++)
        {
            if(i > 0)
                buffer.append(";");
            // Joined with ";", so this stays aligned by position with getMailAddress, for example
            // "a@x;b@y" with "Ann;Bob".
            buffer.append(mailAddress[i].fname);
        }
        return buffer.toString();
    }
    
    /**
     * Sets the last name
     * 
     * @param _lname the last name to be set for the account
     */
    public void setLastName(String _lname)
    {
        if(mailAddress == null)
            return;
        
        String[] tokens = _lname.split(";", -1);
        
        for(int i=0; i< mailAddress.length; i++)
        {
            if(i < tokens.length)
            	mailAddress[i].lname = tokens[i];
        }
    }
    
    /**
     * Gets the last name
     * 
     * @return the last name for the account.
     */
    public String getLastName()
    {
        if(mailAddress == null || mailAddress.length == 0)
            return "";
        
        StringBuffer buffer = new StringBuffer();
        for(int i=0; i< mailAddress.length; i++)
        {
            if(i > 0)
                buffer.append(";");
            buffer.append(mailAddress[i].lname);
        }
        return buffer.toString();
    }
    
    public int getMailAddressCount(){
    	if(mailAddress== null)
    		return 0;
    	else
    		return mailAddress.length;
    }
    
    /**
     * Out-of-range indexes and the no-address case return "" instead of throwing.
     */
    public String getMailAddressAt(int index){
    	if(mailAddress != null && index >= 0 && index < mailAddress.length)
    		return mailAddress[index].address;
    	return "";
    }
    
    @Override
    public void setConfiguration(Element elem)
    {
    	super.setConfiguration(elem);
    	
        // Addresses must be set before the names, because the name setters size their work by the
        // address array.
        setMailAddress(elem.getAttribute(ATT_MAIL_ADD));
        setLastName(elem.getAttribute(ATT_LAST_NAME));
        setFirstName(elem.getAttribute(ATT_FIRST_NAME));
    }

    @Override
    public Element getConfiguration(Document doc)
    {
        Element elem = super.getConfiguration(doc);
        // A fixed class name is used here rather than getClass(), so subclasses are saved under
        // this key.
        elem.setAttribute("classKey", "zalmerio.eye.media.mail.MailAccount");
        elem.setAttribute(ATT_MAIL_ADD, getMailAddress());
        elem.setAttribute(ATT_FIRST_NAME, getFirstName());
        elem.setAttribute(ATT_LAST_NAME, getLastName());
        return elem; 
    }
    
    @Override
    public String getType()
	{
		return TYPE_MAIL;
	}
    
    @Override
	public String getTypeForDisplay() {
		return "Email";
	}
    
    @Override
	public boolean isVerifiable() {
		return true;
	}
    
    /**
     * mail address details
     */
    static class MailAddress
    {
    	/**
    	 * mail address
    	 */
        String address = "";
        
        /**
         * account owner first name
         */
        String fname = "";
        
        /**
         * account owner last name
         */
        String lname = "";
    }
}
