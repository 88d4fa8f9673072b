package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Database connection account. dbType is the driver type (the form group type, for
 * example "mysql"); the password is read from JSON but never written out.
 */
public class DatabaseAccount extends Account
{

    private static final long serialVersionUID = -1862630491847104312L;
    /**
     * Must match the "db" name registered in Account's JsonSubTypes.
     */
    public final static String ACCOUNT_KEY = "db";

    protected String dbType;
    protected String driverName;
    protected String connectionString;
    protected String jdbcType;
    protected String databaseType;
    protected String dataSourceName;
    protected String dataSourceEnvPath;
    protected String username;
    protected String password;

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getJdbcType() {
        return jdbcType;
    }

    public void setJdbcType(String jdbcType) {
        this.jdbcType = jdbcType;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getDataSourceEnvPath() {
        return dataSourceEnvPath;
    }

    public void setDataSourceEnvPath(String dataSourceEnvPath) {
        this.dataSourceEnvPath = dataSourceEnvPath;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @JsonIgnore
    public String getPassword() {
        return password;
    }

    @JsonProperty
    public void setPassword(String password) {
        this.password = password;
    }
}
