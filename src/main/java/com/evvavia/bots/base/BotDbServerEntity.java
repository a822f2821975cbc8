/*
 * Holds the connection details of one database as built by BotConfig.getDb: its type, host, port
 * and name, plus a Properties object carrying the user and password. The constructor sets the
 * fields, and the getters only read them back.
 */
package com.evvavia.bots.base;

import java.util.Properties;

/**
 * One database from the settings; the properties hold the user and the password.
 */
public class BotDbServerEntity {

    protected BotDbServerType serverType;
    protected String server;
    protected int serverPort;
    protected String dbName;
    /**
     * Holds the keys user and password, filled from the prefixed settings.
     */
    protected Properties properties;

    public BotDbServerEntity(BotDbServerType serverType, String server, int serverPort, String dbName, Properties properties) {
        this.serverType = serverType;
        this.server = server;
        this.serverPort = serverPort;
        this.dbName = dbName;
        this.properties = properties;
    }

    public BotDbServerType getServerType() {
        return this.serverType;
    }

    public String getServer() {
        return this.server;
    }

    public int getServerPort() {
        return this.serverPort;
    }

    public String getDbName() {
        return this.dbName;
    }

    public Properties getProperties() {
        return this.properties;
    }

}
