/*
 * Holds the data for one HTTP request (URI, form name/value pairs, cookies, referer and extra
 * headers) with stage, level, page and retry numbers, a proxy value, and ids and keys tying it to
 * a parent entry. Four of the six constructors derive the identity string from the URL plus the
 * serialized pairs and cookies through BotDao's getMd5, and two accept it ready-made. That
 * identity alone drives equals and hashCode, so entries with the same request data coincide in
 * hash-based collections whatever their numbers. Static helpers turn 'a=1&b=2' and 'k=v;k2=v2'
 * strings into lists and back, optionally URL-encoding values.
 */
package com.evvavia.bots.base;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;

public final class BotChecklistEntity
{
    /**
     * Matches key=value pairs split by '&'. Group 1 is the key, which must start with a word
     * character and runs up to '=' or '&'. Group 2 is the value: it may open with a single- or
     * double-quoted string, whose backslash escapes and inner '&' are kept, and then takes
     * anything up to the next '&'. E.g. a=1&b='x&y' gives (a, 1) and (b, 'x&y'), with the quotes
     * kept. With COMMENTS on, any whitespace or '#' added to the pattern would be ignored or start
     * a comment.
     */
    public static final Pattern patternN = Pattern.compile("(\\w[^=&]*)=((\"(?:\\\\.|[^\"\\\\]+)*\"|'(?:\\\\.|[^'\\\\]+)*')?[^&]*)", Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Same shape as patternN with ';' as the separator, for cookie strings; spaces before a name
     * are skipped by find because a key must start with a word character.
     */
    public static final Pattern patternC = Pattern.compile("(\\w[^=;]*)=((\"(?:\\\\.|[^\"\\\\]+)*\"|'(?:\\\\.|[^'\\\\]+)*')?[^;]*)", Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Sole input to equals, hashCode and the comparator; either passed in or derived in init.
     */
    private String identity;
    private URI url;
    private ArrayList<NameValuePair> nameValues;
    private ArrayList<BasicClientCookie> cookies;
    private String httpReferer;
    private ArrayList<NameValuePair> extraHeaders;
    private int stage;
    private int level;
    private int page;
    private int retry;
    /**
     * Boxed so it can be null; when a constructor gets no proxy argument, it is whatever
     * BotConfig's proxy usages return for this stage.
     */
    private Integer proxy;
    private Long id;
    private Long parentId;
    private String key;
    private String parentKey;

    /**
     * Derives identity and takes the proxy from BotConfig for the given stage; the next
     * constructor does the same while also storing extra headers.
     */
    public BotChecklistEntity(URI url, ArrayList<NameValuePair> nameValues, ArrayList<BasicClientCookie> cookies, String httpReferer, int stage, int level, int page, Long id, Long parentId, String key, String parentKey, int retry)
    {
        init(url, nameValues, cookies, httpReferer, null, stage, level, page, id, parentId, key, parentKey, retry, BotConfig.getInstance().getProxyUsages().get(stage));
    }

    public BotChecklistEntity(URI url, ArrayList<NameValuePair> nameValues, ArrayList<BasicClientCookie> cookies, String httpReferer, ArrayList<NameValuePair> extraHeaders, int stage, int level, int page, Long id, Long parentId, String key, String parentKey, int retry)
    {
        init(url, nameValues, cookies, httpReferer, extraHeaders, stage, level, page, id, parentId, key, parentKey, retry, BotConfig.getInstance().getProxyUsages().get(stage));
    }

    /**
     * Caller supplies the proxy; identity is still derived from URL, pairs and cookies.
     */
    public BotChecklistEntity(URI url, ArrayList<NameValuePair> nameValues, ArrayList<BasicClientCookie> cookies, String httpReferer, int stage, int level, int page, Long id, Long parentId, String key, String parentKey, int retry, Integer proxy)
    {
        init(url, nameValues, cookies, httpReferer, null, stage, level, page, id, parentId, key, parentKey, retry, proxy);
    }

    public BotChecklistEntity(URI url, ArrayList<NameValuePair> nameValues, ArrayList<BasicClientCookie> cookies, String httpReferer, ArrayList<NameValuePair> extraHeaders, int stage, int level, int page, Long id, Long parentId, String key, String parentKey, int retry, Integer proxy)
    {
        init(url, nameValues, cookies, httpReferer, extraHeaders, stage, level, page, id, parentId, key, parentKey, retry, proxy);
    }

    /**
     * Uses the given identity as is and skips the derivation, so the caller decides which entries
     * count as equal.
     */
    public BotChecklistEntity(String identity, URI url, ArrayList<NameValuePair> nameValues, ArrayList<BasicClientCookie> cookies, String httpReferer, int stage, int level, int page, Long id, Long parentId, String key, String parentKey, int retry, Integer proxy)
    {
        init(identity, url, nameValues, cookies, httpReferer, null, stage, level, page, id, parentId, key, parentKey, retry, proxy);
    }

    public BotChecklistEntity(String identity, URI url, ArrayList<NameValuePair> nameValues, ArrayList<BasicClientCookie> cookies, String httpReferer, ArrayList<NameValuePair> extraHeaders, int stage, int level, int page, Long id, Long parentId, String key, String parentKey, int retry, Integer proxy)
    {
        init(identity, url, nameValues, cookies, httpReferer, extraHeaders, stage, level, page, id, parentId, key, parentKey, retry, proxy);
    }

    private void init(URI url, ArrayList<NameValuePair> nameValues, ArrayList<BasicClientCookie> cookies, String httpReferer, ArrayList<NameValuePair> extraHeaders, int stage, int level, int page, Long id, Long parentId, String key, String parentKey, int retry, Integer proxy)
    {
        try
        {
            String md5 = BotDao.getInstance().getMd5(url.toString() + (nameValues == null ? "" : toStringNameValues(nameValues)) + (cookies == null ? "" : toStringCookies(cookies)));
            // If getMd5 throws either checked exception, this call never runs, so every field
            // keeps its default of null or 0.
            init(md5, url, nameValues, cookies, httpReferer, extraHeaders, stage, level, page, id, parentId, key, parentKey, retry, proxy);
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException ex)
        {
        }
    }

    /**
     * Stores the caller's lists by reference, so later changes to them show through the getters,
     * while identity stays as computed.
     */
    private void init(String identity, URI url, ArrayList<NameValuePair> nameValues, ArrayList<BasicClientCookie> cookies, String httpReferer, ArrayList<NameValuePair> extraHeaders, int stage, int level, int page, Long id, Long parentId, String key, String parentKey, int retry, Integer proxy)
    {
        this.identity = identity;
        this.url = url;
        this.nameValues = nameValues;
        this.cookies = cookies;
        this.httpReferer = httpReferer;
        this.extraHeaders = extraHeaders;
        this.stage = stage;
        this.level = level;
        this.page = page;
        this.retry = retry;
        this.proxy = proxy;
        this.id = id;
        this.parentId = parentId;
        this.key = key;
        this.parentKey = parentKey;
    }

    public String getIdentity()
    {
        return identity;
    }

    public URI getUrl()
    {
        return url;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller alter this entry.
     */
    public ArrayList<NameValuePair> getNameValues()
    {
        return nameValues;
    }

    public ArrayList<NameValuePair> getExtraHeaders()
    {
        return extraHeaders;
    }

    public ArrayList<BasicClientCookie> getCookies()
    {
        return cookies;
    }

    public String getHttpReferer()
    {
        return httpReferer;
    }

    public int getStage()
    {
        return stage;
    }

    public int getLevel()
    {
        return level;
    }

    public int getPage()
    {
        return page;
    }

    public int getRetry()
    {
        return retry;
    }

    public Integer getProxy()
    {
        return proxy;
    }

    public Long getId()
    {
        return id;
    }

    public Long getParentId()
    {
        return parentId;
    }

    public String getKey()
    {
        return key;
    }

    public String getParentKey()
    {
        return parentKey;
    }
    
    /**
     * Matches equals, which also compares identity alone; stage, level, retry and the other fields
     * affect neither.
     */
    @Override
    public int hashCode()
    {
        return identity.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (obj == this)
        {
            return true;
        }
        if (this.getClass() != obj.getClass())
        {
            return false;
        }
        
        final BotChecklistEntity o = (BotChecklistEntity)obj;
        // Two entries for the same URL, pairs and cookies are equal even when their stage, page or
        // retry differ.
        return this.identity.equals(o.identity);
    }
    
    /**
     * Returns pairs in input order. Input with no key=value match, such as 'abc', gives null
     * rather than an empty list, as does null or empty input.
     */
    public static ArrayList<NameValuePair> parseNameValues(String nameValues)
    {
        if (nameValues != null && !nameValues.isEmpty())
        {
            ArrayList<NameValuePair> nv = new ArrayList<>();
            final Matcher matcher = patternN.matcher(nameValues);
            while (matcher.find())
            {
                // The value keeps any surrounding quotes and is not URL-decoded.
                nv.add(new BasicNameValuePair(matcher.group(1), matcher.group(2)));
            }
            return nv.isEmpty() ? null : nv;
        }
        else
        {
            return null;
        }
    }

    /**
     * Same as parseNameValues but splits on ';', e.g. 'sid=abc; lang=en' gives sid=abc and
     * lang=en; only name and value are set on each cookie here.
     */
    public static ArrayList<BasicClientCookie> parseCookies(String cookies)
    {
        if (cookies != null && !cookies.isEmpty())
        {
            ArrayList<BasicClientCookie> c = new ArrayList<>();
            final Matcher matcher = patternC.matcher(cookies);
            while (matcher.find())
            {
                c.add(new BasicClientCookie(matcher.group(1), matcher.group(2)));
            }
            return c.isEmpty() ? null : c;
        }
        else
        {
            return null;
        }
    }

    /**
     * Joins entries as name=value with '&' and no encoding, skipping null entries and those with
     * null or empty names; a missing value leaves 'name='. E.g. [(a,1),(b,null),(null,x)] gives
     * 'a=1&b='. Returns null if nothing was written.
     */
    public static String toStringNameValues(ArrayList<NameValuePair> nameValues)
    {
        if (nameValues != null && !nameValues.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for(NameValuePair nvp : nameValues)
            {
                if (nvp != null && nvp.getName() != null && !nvp.getName().isEmpty())
                {
                    sb = sb.append(nvp.getName()).append("=");
                    if (nvp.getValue() != null && !nvp.getValue().isEmpty())
                    {
                        sb = sb.append(nvp.getValue());
                    }
                    sb = sb.append("&");
                }
            }
            // Each written entry ends with '&', so dropping the final character removes only the
            // trailing separator.
            return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : null;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Like toStringNameValues, except that an entry whose name contains 'boryijson2016'
     * contributes its value alone, with no 'name=' prefix. E.g. [(a,1),(xboryijson2016,{"k":2})]
     * gives 'a=1&{"k":2}'.
     */
    public static String toStringNameValues2(ArrayList<NameValuePair> nameValues)
    {
        if (nameValues != null && !nameValues.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for(NameValuePair nvp : nameValues)
            {
                if (nvp!=null&&nvp.getName()!=null && !nvp.getName().isEmpty())
                {
                    if(nvp.getName().contains("boryijson2016")){
                        if (nvp.getValue() != null && !nvp.getValue().isEmpty()){
                                sb = sb.append(nvp.getValue().replaceAll("'", "\\'"));
                        }
                    }
                    else{
                        sb = sb.append(nvp.getName()).append("=");
                        if (nvp.getValue() != null && !nvp.getValue().isEmpty())
                        {
                            sb = sb.append(nvp.getValue());
                        }
                    }
                    // The separator is appended for those entries too, even when their value is
                    // empty.
                    sb = sb.append("&");
                    
                }
            }
            return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : null;
        }
        else
        {
            return null;
        }
    }

    /**
     * Same join, but each non-empty value goes through URLEncoder with the given charset, e.g. 'a
     * b&c' becomes 'a+b%26c'; names are not encoded.
     */
    public static String toStringNameValues(ArrayList<NameValuePair> nameValues, String charset)
    {
        if (nameValues != null && !nameValues.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for(NameValuePair nvp : nameValues)
            {
                if (nvp != null && nvp.getName() != null && !nvp.getName().isEmpty())
                {
                    sb = sb.append(nvp.getName()).append("=");
                    if (nvp.getValue() != null && !nvp.getValue().isEmpty())
                    {
                        try
                        {
                            sb = sb.append(URLEncoder.encode(nvp.getValue(), charset));
                        }
                        catch (UnsupportedEncodingException ex)
                        {
                            try
                            {
                                // An unsupported charset falls back to UTF-8; if that fails as
                                // well, the value is dropped and 'name=' remains.
                                sb = sb.append(URLEncoder.encode(nvp.getValue(), "utf-8"));
                            }
                            catch (UnsupportedEncodingException e)
                            {
                            }
                        }
                    }
                    sb = sb.append("&");
                }
            }
            return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : null;
        }
        else
        {
            return null;
        }
    }

    /**
     * Combines both variants: names containing 'boryijson2016' contribute their value without
     * encoding, and other values are URL-encoded with the charset and the same UTF-8 fallback.
     */
    public static String toStringNameValues2(ArrayList<NameValuePair> nameValues, String charset)
    {
        if (nameValues != null && !nameValues.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for(NameValuePair nvp : nameValues)
            {
                if (nvp != null && nvp.getName() != null && !nvp.getName().isEmpty())
                {
                    if(nvp.getName().contains("boryijson2016")){
                        if (nvp.getValue() != null && !nvp.getValue().isEmpty()){
                                sb = sb.append(nvp.getValue().replaceAll("'", "\\'"));
                        }
                    }
                    else{
                        sb = sb.append(nvp.getName()).append("=");
                        if (nvp.getValue() != null && !nvp.getValue().isEmpty())
                        {
                            try
                            {
                                sb = sb.append(URLEncoder.encode(nvp.getValue(), charset));
                            }
                            catch (UnsupportedEncodingException ex)
                            {
                                try
                                {
                                    sb = sb.append(URLEncoder.encode(nvp.getValue(), "utf-8"));
                                }
                                catch (UnsupportedEncodingException e)
                                {
                                }
                            }
                        }
                    }
                    sb = sb.append("&");
                }
            }
            return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : null;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Joins cookies as name=value with ';' and no space, e.g. 'sid=abc;lang=en', skipping nameless
     * cookies; parseCookies reads this form back.
     */
    public static String toStringCookies(ArrayList<BasicClientCookie> cookies)
    {
        if (cookies != null && !cookies.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for(BasicClientCookie c : cookies)
            {
                if (c != null && c.getName() != null && !c.getName().isEmpty())
                {
                    sb = sb.append(c.getName()).append("=");
                    if (c.getValue() != null && !c.getValue().isEmpty())
                    {
                        sb = sb.append(c.getValue());
                    }
                    sb = sb.append(";");
                }
            }
            return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : null;
        }
        else
        {
            return null;
        }
    }

    /**
     * Same join, with values URL-encoded in the charset, falling back to UTF-8; a value that
     * neither charset can encode is left empty.
     */
    public static String toStringCookies(ArrayList<BasicClientCookie> cookies, String charset)
    {
        if (cookies != null && !cookies.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            for(BasicClientCookie c : cookies)
            {
                if (c != null && c.getName() != null && !c.getName().isEmpty())
                {
                    sb = sb.append(c.getName()).append("=");
                    if (c.getValue() != null && !c.getValue().isEmpty())
                    {
                        try
                        {
                            sb = sb.append(URLEncoder.encode(c.getValue(), charset));
                        }
                        catch (UnsupportedEncodingException ex)
                        {
                            try
                            {
                                sb = sb.append(URLEncoder.encode(c.getValue(), "utf-8"));
                            }
                            catch (UnsupportedEncodingException e)
                            {
                            }
                        }
                    }
                    sb = sb.append(";");
                }
            }
            return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : null;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the store's cookies in a new list, or null when the store is null or holds none.
     */
    public static ArrayList<BasicClientCookie> toCookiesCookieStore(CookieStore cookieStore)
    {
        if (cookieStore != null)
        {
            List<Cookie> lcookies = cookieStore.getCookies();
            if (lcookies != null && !lcookies.isEmpty())
            {
                ArrayList<BasicClientCookie> cookies = new ArrayList<BasicClientCookie>(lcookies.size());
                for(Cookie lcookie : lcookies)
                {
                    // Each cookie must be a BasicClientCookie instance, or this cast throws
                    // ClassCastException; the objects are cast, not copied.
                    cookies.add((BasicClientCookie)lcookie);
                }
                return cookies;
            }
        }
        return null;
    }
}
