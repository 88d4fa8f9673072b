/*
 * Describes a database log location whose settings are a table name plus the text of a create
 * statement and an insert statement. These are read from and written back to an XML element, on
 * top of what the LocationInfo base class stores. The getAccount and setAccount overrides narrow
 * the account to DBAccount, so every caller of them, getKey included, sees only a database account
 * or null. accept always returns false, and init and close do nothing, so the class only carries
 * settings.
 */
package com.zalmerio.logcollection.locations.db;

import com.zalmerio.logcollection.locations.LocationInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.util.XMLUtil;

public class DbLocationInfo extends LocationInfo {
    private static final long serialVersionUID = 2717191812852288736L;
    
    public static final String DB_TYPE = "db";
    public static final String TABLE_NAME_ATT = "tableName";
    public static final String INSERT_STATEMENT_TAG = "InsertStatement";
    public static final String CREATE_STATEMENT_TAG = "CreateStatement";
    
    protected String tableName;
    protected String createStatement;
    protected String insertStatement;

    /* (non-Javadoc)
     * @see com.zalmerio.logcollection.locations.LocationInfo#accept(java.lang.Object)
     */
    @Override
    public boolean accept(Object o) {
        return false;
    }

    @Override
    public void close() {

    }
    
    /**
     * Builds an identity key from the account id and the insert statement, joined by "*;*". For
     * example, account id 7 with insert text "INSERT INTO t VALUES(?)" gives "7*;*INSERT INTO t
     * VALUES(?)", while a missing account and statement give just "*;*".
     */
    public String getKey() {
        StringBuffer sb = new StringBuffer();
        if(getAccount() != null)
            sb.append(getAccount().getId());
        sb.append("*;*");
        if(insertStatement != null)
            sb.append(insertStatement);
        return sb.toString();
    }
    
    public String getLocationDescription() {
        return null;
    }

    public String getType() {
        return DB_TYPE;
    }

    @Override
    public void init() {

    }
    
    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        // A missing attribute sets the table name to null, but a missing create or insert child
        // leaves the earlier statement untouched.
        setTableName(XMLUtil.getAttribute(elem, TABLE_NAME_ATT, null));
        Element createElem = XMLUtil.getElementByTagName(elem, CREATE_STATEMENT_TAG);
        if(createElem != null)
            setCreateStatement(XMLUtil.getElementData(createElem));
        Element insertElem = XMLUtil.getElementByTagName(elem, INSERT_STATEMENT_TAG);
        if(insertElem != null)
            setInsertStatement(XMLUtil.getElementData(insertElem));
    }
    
    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        // Null fields are left out of the element, so reading it back through setConfiguration
        // gives a null table name and keeps the statements already held.
        if(tableName != null)
            elem.setAttribute(TABLE_NAME_ATT, tableName);
        if(createStatement != null) {
            Element createElem = doc.createElement(CREATE_STATEMENT_TAG);
            XMLUtil.setElementValue(createElem, createStatement);
            elem.appendChild(createElem);
        }
        if(insertStatement != null) {
            Element insertElem = doc.createElement(INSERT_STATEMENT_TAG);
            XMLUtil.setElementValue(insertElem, insertStatement);
            elem.appendChild(insertElem);
        }
        return elem;
    }
    
    public DBAccount getDbAccount() {
        Account acc = super.getAccount();
        if(acc instanceof DBAccount)
            return (DBAccount) acc;
        return null;
    }
    
    /**
     * An account that is not a DBAccount, null included, is ignored, so an existing account cannot
     * be cleared through this setter or through setAccount.
     */
    public void setDbAccount(Account acc) {
        if(acc instanceof DBAccount)
            super.setAccount(acc);
    }
    
    @Override
    public Account getAccount() {
        return getDbAccount();
    }
    
    @Override
    public void setAccount(Account account) {
        setDbAccount(account);
    }
    
    public String getTableName() {
        return tableName;
    }
    
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    
    public String getCreateStatement() {
        return createStatement;
    }
    
    public void setCreateStatement(String createStatement) {
        this.createStatement = createStatement;
    }
    
    public String getInsertStatement() {
        return insertStatement;
    }
    
    public void setInsertStatement(String insertStatement) {
        this.insertStatement = insertStatement;
    }

}
