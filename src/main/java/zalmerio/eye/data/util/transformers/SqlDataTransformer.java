package zalmerio.eye.data.util.transformers;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.ZalmerioMessageFormat;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.XMLUtil;

/**
 * <p>
 * This transformer replaces one column of zalmerio source data with the first
 * (only first) result of the SQL query executed by the media configured by
 * account name.
 * <p>
 * Additionally one can pass parameters from the other source data columns into
 * SQL query in the following way:
 * "select * from table where col7={0,number,##.0} and col8={1}" - this SQL
 * passes column 0 as number formatted by ##.0, and column 1 as string.
 * <p>
 */
public class SqlDataTransformer extends DataPatternTransformer {
    /**
     * logger
     */
    protected static final Logger log = Logger.getLogger(SqlDataTransformer.class);
    /**
     * constant
     */
    public static final String COL_INDEX_ATT = "colIndex";
    /**
     * constant
     */
    public static final String ACCOUNT_ATT = "account";
    /**
     * constant
     */
    public static final String SQL_ATT = "sql";
    /**
     * SQL statement pattern
     */
    protected ZalmerioMessageFormat sql;
    /**
     * column index to replace
     */
    protected int colIndex;
    /**
     * account name to get media and use additional SQL queries
     */
    protected String account = "";
    /**
     * db media used for SQL query
     */
    protected DBMedia dbMedia;
    /**
     * only the first query failure is logged
     */
    private boolean errorFirst = true;

    public SqlDataTransformer() {

    }

    /**
     * 
     * @param account
     *            account name to get media and use additional SQL queries
     * @param sql
     *            SQL pattern to execute.
     * @param colIndex
     *            column index to replace with SQL query result
     */
    public SqlDataTransformer(String account, String sql, int colIndex) {
        this.setSql(sql);
        this.colIndex = colIndex;
        this.setAccount(account);
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        this.setColIndex(XMLUtil.getAttribute(elem, COL_INDEX_ATT, -1));
        this.setAccount(XMLUtil.getAttribute(elem, ACCOUNT_ATT, (String) null));
        this.setSql(XMLUtil.getAttribute(elem, SQL_ATT, (String) null));
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element e = super.getConfiguration(doc);
        e.setAttribute(COL_INDEX_ATT, String.valueOf(this.getColIndex()));
        e.setAttribute(ACCOUNT_ATT, this.getAccount());
        if (this.sql != null) {
            e.setAttribute(SQL_ATT, this.sql.toPattern());
        }
        return e;
    }

    @Override
    public Object[] transformDataPattern(Object[] data) {
        Object obj = null;
        if (this.sql == null || data == null || this.dbMedia == null || this.colIndex < 0) {
            if (data != null && this.colIndex >= 0) {
                data[this.colIndex] = "";
            }
            return data;
        }
        if (!this.dbMedia.isConnected()) {
            if (!this.dbMedia.connect()) {
                data[this.colIndex] = "";
                return data;
            }
        }
        List<Object> values = new ArrayList<Object>();
        String query = toParameterizedQuery(data, values);
        if (query != null) {
            PreparedStatement stmt = null;
            try {
                stmt = this.dbMedia.getConnection().prepareStatement(query);
                for (int i = 0; i < values.size(); i++) {
                    stmt.setObject(i + 1, values.get(i));
                }
                if (stmt.execute()) {
                    ResultSet rs = stmt.getResultSet();
                    if (rs != null && rs.next()) {
                        obj = rs.getObject(1);
                    }
                    rs.close();
                }
            } catch (Exception e) {
                if (this.errorFirst) {
                    log.error("Failed to execute query " + query, e);
                    this.errorFirst = false;
                }
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException e) {
                    }
                }
            }
        }
        data[this.colIndex] = obj == null ? "" : obj.toString();
        return data;
    }

    @Override
    public int getExtraColumns() {
        return 1;
    }

    /**
     * 
     * @return column index to replace with sql query result
     */
    public int getColIndex() {
        return this.colIndex;
    }

    /**
     * Sets column index to replace with sql query result
     * 
     * @param colIndex
     *            column index to replace with sql query result
     */
    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    /**
     * @return name of account that can be used for running other SQL queries
     */
    public String getAccount() {
        return this.account;
    }

    /**
     * Sets name of account that can be used for running other SQL queries
     * 
     * @param account
     *            name of account that can be used for running other SQL queries
     */
    public void setAccount(String account) {
        this.account = account;
        AddressBook addresses = AddressBook.getInstance();
        DBAccount acc = (DBAccount) addresses.getAccountById(account);
        if (acc == null) {
            List list = addresses.getAllAccountList();
            for (int i = 0; i < list.size(); i++) {
                Account addAcc = (Account) list.get(i);
                if (addAcc.getAccountName().equalsIgnoreCase(account)) {
                    acc = (DBAccount) addAcc;
                    break;
                }
            }
        }
        if (acc != null) {
            this.dbMedia = (DBMedia) MediaManager.newInstace().getMediaByAccount(acc);
            this.dbMedia.setAccount(acc);
        }
    }

    /**
     * 
     * @return sql query pattern to get data
     */
    public String getSql() {
        return this.sql == null ? "" : this.sql.toPattern();
    }

    /**
     * Sets sql query pattern to get data
     * 
     * @param sql
     *            sql query pattern to get data
     */
    public void setSql(String sql) {
        this.sql = new ZalmerioMessageFormat(sql);
    }

    /**
     * Formats the SQL pattern with the data, each column value taking a JDBC parameter: a quoted
     * literal that holds values becomes one text parameter, and a value outside quotes one
     * parameter of its own, a number when its text reads as one. The parameters are added to
     * values in order.
     */
    private String toParameterizedQuery(Object[] data, List<Object> values) {
        AttributedCharacterIterator it = this.sql.formatToCharacterIterator(data);
        StringBuilder text = new StringBuilder();
        BitSet valueChars = new BitSet();
        for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
            valueChars.set(text.length(), it.getAttribute(MessageFormat.Field.ARGUMENT) != null);
            text.append(c);
        }
        StringBuilder query = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            if (valueChars.get(i)) {
                int end = valueChars.nextClearBit(i);
                query.append('?');
                values.add(toNumberOrText(text.substring(i, end)));
                i = end;
            } else if (text.charAt(i) == '\'') {
                StringBuilder literal = new StringBuilder();
                boolean hasValue = false;
                int j = i + 1;
                while (j < text.length()) {
                    if (!valueChars.get(j) && text.charAt(j) == '\'') {
                        // a doubled quote stands for one quote of the literal
                        if (j + 1 < text.length() && text.charAt(j + 1) == '\'' && !valueChars.get(j + 1)) {
                            j++;
                        } else {
                            break;
                        }
                    }
                    hasValue |= valueChars.get(j);
                    literal.append(text.charAt(j++));
                }
                if (hasValue) {
                    query.append('?');
                    values.add(literal.toString());
                } else {
                    query.append(text, i, Math.min(j + 1, text.length()));
                }
                i = j + 1;
            } else {
                query.append(text.charAt(i++));
            }
        }
        return query.toString();
    }

    private static Object toNumberOrText(String text) {
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (this.dbMedia != null) {
            this.dbMedia.close();
        }
    }

}
