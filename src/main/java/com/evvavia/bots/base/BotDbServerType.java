/*
 * Names the three database engines BotDbConnection can build connections for.
 */
package com.evvavia.bots.base;

public enum BotDbServerType
{
    MYSQL,
    POSTGRESQL,
    MSSQL;
}
