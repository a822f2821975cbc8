package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

public class BotDbConnectionTest {

    @Test
    public void opensMysqlFromTheSampleSettingsAndBuildsUrlsTheOtherDriversAccept() throws Exception {
        BotTestSupport.settings();
        try (Connection c = BotDbConnection.getConnection(BotConfig.getInstance().getDbCentral());
             ResultSet rs = c.createStatement().executeQuery("SELECT DATABASE()")) {
            rs.next();
            assertEquals("bots", rs.getString(1));
        }
        for (BotDbServerType type : new BotDbServerType[] {BotDbServerType.POSTGRESQL, BotDbServerType.MSSQL}) {
            Properties properties = new Properties();
            properties.setProperty("user", "bots");
            properties.setProperty("password", "bots");
            properties.setProperty("loginTimeout", "5");
            try {
                BotDbConnection.getConnection(new BotDbServerEntity(type, "127.0.0.1", 1, "bots", properties)).close();
                fail("nothing listens on port 1");
            } catch (SQLException ex) {
                assertFalse(type + ": " + ex.getMessage(), ex.getMessage().contains("No suitable driver"));
            }
        }
    }
}
