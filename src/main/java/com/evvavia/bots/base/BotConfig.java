/*
 * Loads the bot settings from bot.properties in the working folder and parses them into typed
 * fields once, in the constructor. The first instance built becomes the shared one returned by
 * getInstance. Helpers turn a key into a trimmed string, an int, a split list, a retry rule, a
 * database description or a group of procedures taken by key prefix. It also keeps synchronized
 * counts of how often each regex pattern key was used and matched, which the run reads at its end
 * to report patterns that never matched.
 */
package com.evvavia.bots.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * The settings of the bot, read from bot.properties in BotBase.currentPath and shared through a
 * static instance. It also counts, per regex pattern key, how often a pattern was used and
 * matched.
 */
public class BotConfig {

    public static final String CONFIG_FILE = "bot.properties";

    /**
     * The raw properties; keys not parsed here, such as start_url and the run ids, are read
     * through getParams.
     */
    protected Properties params;
    protected int webThreads;
    protected String checklistStrategy;
    protected String checkedItemStrategy;
    protected ArrayList<Integer> stagePriority;
    /**
     * Stage number mapped to proxy mode, parsed from pairs such as 0:2 1:3.
     */
    protected HashMap<Integer, Integer> proxyUsages;
    /**
     * Stage number mapped to a flag, parsed from pairs such as 0:false; BotBase reads stage 0 to
     * choose the referer of start pages.
     */
    protected HashMap<Integer, Boolean> httpRefererUsages;
    protected String httpReferer;
    protected int httpConnectionTimeout;
    protected int httpSocketTimeout;
    protected BotRetryEntity webRetry;
    protected BotRetryEntity dbRetry;
    protected int maxPageHitsPerHour;
    protected int maxKilobytesPerHour;
    protected BotProxyServerEntity proxy;
    protected long proxyPoolPeriod;
    protected int proxyPoolRestriction;
    protected int proxyPoolType;
    protected int proxyPoolSize;
    protected BotDbServerEntity dbLocal;
    protected BotDbServerEntity dbCentral;
    protected BotDbServerEntity dbProxy;
    protected Properties localProcedures;
    protected Properties centralProcedures;
    protected Properties proxyProcedures;
    /**
     * Counts per pattern key, changed and read only inside the synchronized methods below.
     */
    protected final HashMap<String, Integer> patternUses = new HashMap<>();
    protected final HashMap<String, Integer> patternMatches = new HashMap<>();

    protected static BotConfig instance;

    public BotConfig() throws IOException {
        // initialize runs before the file is read, so this object is already the shared instance
        // if a later line throws, and a second BotConfig never replaces the first.
        initialize();
        params = new Properties();
        // A missing file throws FileNotFoundException out of the constructor; try-with-resources
        // closes the stream in either case.
        try (InputStream in = new FileInputStream(new File(BotBase.currentPath, CONFIG_FILE))) {
            params.load(in);
        }
        // A missing or empty key reaches Integer.parseInt as an empty string and throws
        // NumberFormatException.
        webThreads = getInt("web_threads");
        checklistStrategy = get("checklist_strategy");
        checkedItemStrategy = get("checked_item_strategy");
        stagePriority = new ArrayList<>();
        // stage_priority lists stage numbers, for example 1,0; an empty value gives an empty list.
        for (String stage : split("stage_priority")) {
            stagePriority.add(Integer.parseInt(stage));
        }
        proxyUsages = new HashMap<>();
        for (String usage : split("proxy_usages")) {
            // A pair without a colon throws ArrayIndexOutOfBoundsException at pair[1].
            String[] pair = usage.split(":");
            proxyUsages.put(Integer.parseInt(pair[0]), Integer.parseInt(pair[1]));
        }
        httpRefererUsages = new HashMap<>();
        for (String usage : split("http_referer_usages")) {
            String[] pair = usage.split(":");
            // Boolean.parseBoolean gives true only for the text true in any case, so any other
            // text reads as false.
            httpRefererUsages.put(Integer.parseInt(pair[0]), Boolean.parseBoolean(pair[1]));
        }
        httpReferer = get("http_referer");
        httpConnectionTimeout = getInt("http_connection_timeout");
        httpSocketTimeout = getInt("http_socket_timeout");
        webRetry = getRetry("web_retry");
        dbRetry = getRetry("db_retry");
        maxPageHitsPerHour = getInt("max_page_hits_per_hour");
        maxKilobytesPerHour = getInt("max_kilobytes_per_hour");
        // scheme://[user:password@]server:port; with no proxy every field stays null.
        proxy = new BotProxyServerEntity(0, null, null, 0, null, null);
        if (!get("proxy").isEmpty()) {
            URI uri = URI.create(get("proxy"));
            // A limit of 2 keeps any further colons in the password, but user info without a colon
            // gives a one-element array, and userInfo[1] then throws.
            String[] userInfo = (uri.getUserInfo() == null) ? new String[] {null, null} : uri.getUserInfo().split(":", 2);
            proxy = new BotProxyServerEntity(0, uri.getScheme(), uri.getHost(), uri.getPort(), userInfo[0], userInfo[1]);
        }
        proxyPoolPeriod = Long.parseLong(get("proxy_pool_period"));
        proxyPoolRestriction = getInt("proxy_pool_restriction");
        proxyPoolType = getInt("proxy_pool_type");
        proxyPoolSize = getInt("proxy_pool_size");
        // The header entity is built only for its side effect; getWebHeader returns
        // BotHttpHeaderEntity.getInstance() rather than a field of this class.
        new BotHttpHeaderEntity(get("user_agent"), get("accept"), get("accept_language"), get("accept_encoding"),
                                get("accept_charset"), get("connection"), get("keep_alive"));
        dbLocal = getDb("db.local.");
        dbCentral = getDb("db.central.");
        dbProxy = getDb("db.proxy.");
        // Keys are copied with the prefix removed, so local.x becomes x; a key such as
        // db.local.user does not start with local. and is not picked up.
        localProcedures = getProcedures("local.");
        centralProcedures = getProcedures("central.");
        proxyProcedures = getProcedures("proxy.");
    }

    protected final void initialize() {
        // Only the first object of the class is kept; getInstance goes on returning it even after
        // later objects are built.
        if (instance == null) {
            instance = this;
        }
    }

    public static BotConfig getInstance() {
        return instance;
    }

    protected final String get(String key) {
        // A missing key reads as an empty string, which the numeric parsers reject.
        return params.getProperty(key, "").trim();
    }

    protected final int getInt(String key) {
        return Integer.parseInt(get(key));
    }

    protected final String[] split(String key) {
        // Splits on any run of commas and whitespace, so "1, 0" and "1 0" both give two items; an
        // empty value gives no items rather than one empty string.
        return get(key).isEmpty() ? new String[0] : get(key).split("[,\\s]+");
    }

    protected final BotRetryEntity getRetry(String key) {
        // The value needs four items in order: the retry count, a method name matched to
        // BotRetryMethod ignoring case, and two longs; fewer items throw
        // ArrayIndexOutOfBoundsException.
        String[] retry = split(key);
        return new BotRetryEntity(Integer.parseInt(retry[0]), BotRetryMethod.valueOf(retry[1].toUpperCase()),
                                  Long.parseLong(retry[2]), Long.parseLong(retry[3]));
    }

    protected final BotDbServerEntity getDb(String prefix) {
        Properties properties = new Properties();
        // User and password are kept under the property keys user and password, while type,
        // server, port and name become fields; the type is matched to BotDbServerType ignoring
        // case.
        properties.setProperty("user", get(prefix + "user"));
        properties.setProperty("password", get(prefix + "password"));
        return new BotDbServerEntity(BotDbServerType.valueOf(get(prefix + "type").toUpperCase()), get(prefix + "server"),
                                     getInt(prefix + "port"), get(prefix + "name"), properties);
    }

    protected final Properties getProcedures(String prefix) {
        Properties procedures = new Properties();
        for (String key : params.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                procedures.setProperty(key.substring(prefix.length()), get(key));
            }
        }
        return procedures;
    }

    public synchronized void usePattern(String key) {
        // merge starts a new key at 1 and adds 1 on each later call.
        patternUses.merge(key, 1, Integer::sum);
    }

    public synchronized void matchedPattern(String key) {
        patternMatches.merge(key, 1, Integer::sum);
    }

    /**
     * The pattern keys that were used but never matched.
     */
    public synchronized ArrayList<String> getUnmatchedPatterns() {
        ArrayList<String> keys = new ArrayList<>();
        // Only used keys are walked, so a key that was matched but never used cannot appear in the
        // result.
        for (String key : patternUses.keySet()) {
            if (!patternMatches.containsKey(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public Properties getParams() {
        return params;
    }

    public int getWebThreads() {
        return webThreads;
    }

    public String getChecklistStrategy() {
        return checklistStrategy;
    }

    public String getCheckedItemStrategy() {
        return checkedItemStrategy;
    }

    public ArrayList<Integer> getStagePriority() {
        return stagePriority;
    }

    public HashMap<Integer, Integer> getProxyUsages() {
        return proxyUsages;
    }

    public HashMap<Integer, Boolean> getHttpRefererUsages() {
        return httpRefererUsages;
    }

    public String getHttpReferer() {
        return httpReferer;
    }

    public int getHttpConnectionTimeout() {
        return httpConnectionTimeout;
    }

    public int getHttpSocketTimeout() {
        return httpSocketTimeout;
    }

    public BotRetryEntity getWebRetry() {
        return webRetry;
    }

    public BotRetryEntity getDbRetry() {
        return dbRetry;
    }

    public int getMaxPageHitsPerHour() {
        return maxPageHitsPerHour;
    }

    public int getMaxKilobytesPerHour() {
        return maxKilobytesPerHour;
    }

    public BotProxyServerEntity getProxy() {
        return proxy;
    }

    public long getProxyPoolPeriod() {
        return proxyPoolPeriod;
    }

    public int getProxyPoolRestriction() {
        return proxyPoolRestriction;
    }

    public int getProxyPoolType() {
        return proxyPoolType;
    }

    public int getProxyPoolSize() {
        return proxyPoolSize;
    }

    public BotHttpHeaderEntity getWebHeader() {
        return BotHttpHeaderEntity.getInstance();
    }

    public BotDbServerEntity getDbLocal() {
        return dbLocal;
    }

    public BotDbServerEntity getDbCentral() {
        return dbCentral;
    }

    public BotDbServerEntity getDbProxy() {
        return dbProxy;
    }

    public Properties getLocalProcedures() {
        return localProcedures;
    }

    public Properties getCentralProcedures() {
        return centralProcedures;
    }

    public Properties getProxyProcedures() {
        return proxyProcedures;
    }

}
