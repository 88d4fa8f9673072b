package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.SqlDataTransformer;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Represents a converter that will be used for sql queries.
 * <p>This converter executes a sql query and stores its result in the columns which are referenced in zalmerio columns.
 * The sql query can refer any of the zalmerio columns by value {column number} for parameters. The number of parameters should be 
 * like the number of columns referenced in the parsed line. For refering zalmerio columns it is mandatory that the columns are defined 
 * before this converter.</p> 
 * <p>For example:<br></p>
 * <code>IO, IO = ([\d\.]+[\d]+) [-]*([\d]*) , sql,LAB,select ip,hostname from itsd_host_list where ip='{1}' </code>
 */
public class SqlZalmerioConverter extends ZalmerioConverter{

	protected String sql;
	protected String account;

	/**
	 * Creates a new instance of this class.
	 */
	public SqlZalmerioConverter() {
		
	}

	/**
	 * Creates a new instance of this class.
	 * @param sql a string which represents the sql query to be executed.
	 * @param account a string which represents the account name which will be used for connecting the database.
	 */
	public SqlZalmerioConverter(String sql, String account) {
		setSql(sql);
		setAccount(account);
	}
	
	/**
	 * Sets the data to the converter.
	 * @param data a string with data to be processed by the converter.
	 */
	public void setData(String data) {
		setDataPattern(data);
		int index = data.indexOf(",");
		if (index>0){
			String str = data.substring(0, index);
			int index1 = str.indexOf("=");
			if (index1>0){
				updateBasicData(str);
				data = data.substring(index+1);
				index = data.indexOf(",");
			}
			if (index>0){
				String account = data.substring(0, index).trim();
				if (account.length()==0){
					throw new IllegalArgumentException("no account was defined");
				}
				setAccount(account);
				String sql = data.substring(index+1).trim();
				if (sql.length()==0){
					throw new IllegalArgumentException("no sql was defined");
				}
				setSql(sql);
			}else{
				throw new IllegalArgumentException("no sql or account was defined");
			}
		}else{
			throw new IllegalArgumentException("no sql and account was defined");
		}
	}

	/**
	 * Creates a new mask column for the current converter.
	 * @return a new MaskColumn object.
	 */
	public MaskColumn getMaskColumn() {
		StringMask mask = new StringMask();
		updateColumnName(mask);
		return mask;
	}

	/**
	 * Indicates the current text pattern which is defined by the converter.
	 * @return an empty string.
	 */
	public String getPattern() {
		return "";
	}
	
	/**
	 * Returns the type of the converter.
	 * @return a string indicating the current converter type.
	 */
	public String getType(){
		return "sql";
	}	

	/**
	 * Indicates the current account name which is defined by the converter.
	 * @return a string which represents the account name.
	 */
	public String getAccount() {
		return account;
	}

	/**
	 * Defines a new account name with this converter.
	 * @param account a string which represents the account name.
	 */
	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * Returns the sql query that will be executed by the current converter.
	 * @return a string which represents the sql query.
	 */
	public String getSql() {
		return sql;
	}

	/**
	 * Defines a new sql query with this converter.
	 * @param sql a string which represents the sql query.
	 */
	public void setSql(String sql) {
		this.sql = sql;
	}

	/**
	 * Convert the sql query string to a message format string.
	 * Each numeric reference [n] becomes the argument {n-1}.
	 * @param sql the sql query string.
	 * @return a string which has format than can be used by MessageFormat.
	 */
	public String getMessageFormatPattern(String sql) {
		StringBuffer buffer = new StringBuffer();
		String data = sql;
		int index = data.indexOf("[");
		while (index>=0){
			if (index>0){ 
				buffer.append(data.substring(0,index));
				data = data.substring(index);index=0;
			}
			int index1 = data.indexOf("]", index+2);
			if (index1>0){
				String str = data.substring(index+1, index1);
				try{
					int num = Integer.parseInt(str);
					buffer.append("{" + (num-1) + "}");
				}catch (Exception e) {
					buffer.append(data.subSequence(index, index1+1));
				}
				data = data.substring(index1+1);
			}else{
				break;
			}
			index = data.indexOf("[");
		}
		buffer.append(data);
		return buffer.toString();
	}

	/**
	 * Creates a new DataPatternTransformer object which will process the data with specific pattern.
	 * @return a new DataPatternTransformer object.
	 */
	public DataPatternTransformer getDataTransformer() {
		String query = getSql();
		query = getMessageFormatPattern(query);
		query = ZalmerioUtil.replaceAll(query, "'", "''");
		return new SqlDataTransformer(getAccount(), query, getColumnIndex()); 
	}
}
