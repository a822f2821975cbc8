/*
 * Opens a JDBC connection to a database server. It picks the driver class and URL format from the
 * server type and loads the driver by reflection. It then connects through DriverManager, passing
 * the server's properties only when some are set.
 */
package com.evvavia.bots.base;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class BotDbConnection
{
    public static Connection getConnection(BotDbServerEntity dbServer) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException
    {
        String className = null;
        String url = "jdbc:";
        
        switch (dbServer.getServerType())
        {
            case MYSQL:
            {
                className = "com.mysql.jdbc.Driver";
                url = url + "mysql://" + dbServer.getServer() + ":" + dbServer.getServerPort() + "/" + dbServer.getDbName();
                break;
            }
            case POSTGRESQL:
            {
                className = "org.postgresql.Driver";
                url = url + "postgresql://" + dbServer.getServer() + ":" + dbServer.getServerPort() + "/" + dbServer.getDbName();
                break;
            }
            case MSSQL:
            {
                className = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                url = url + "sqlserver://" + dbServer.getServer() + ":" + dbServer.getServerPort() + ";databaseName=" + dbServer.getDbName() + ";";
                break;
            }
        }
        
        Class.forName(className).newInstance();
        // Null or empty properties use the URL-only overload.
        if (dbServer.getProperties() == null || dbServer.getProperties().size() == 0)
        {
            return DriverManager.getConnection(url);
        }
        else
        {
            return DriverManager.getConnection(url, dbServer.getProperties());
        }
    }
}
