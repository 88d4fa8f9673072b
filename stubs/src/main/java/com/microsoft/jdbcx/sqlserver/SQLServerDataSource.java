// Stand-in for com.microsoft.jdbcx.sqlserver.SQLServerDataSource (the old SQL Server 2000 driver, which no registry serves); hands on to the served driver com.microsoft.sqlserver:mssql-jdbc.
package com.microsoft.jdbcx.sqlserver;

import com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolDataSource;

/**
 * A pooling data source for SQL Server. Its setters (setUser, setPassword, setDatabaseName,
 * setServerName, ...) and its pooled connections are those of the served driver's
 * SQLServerConnectionPoolDataSource.
 */
public class SQLServerDataSource extends SQLServerConnectionPoolDataSource {

	private static final long serialVersionUID = 1L;
}
