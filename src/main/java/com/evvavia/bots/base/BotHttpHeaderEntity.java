/*
 * Holds default request header values and turns them into an HttpClient header array, which is
 * cached after the first build and cleared by each instance setter. The first instance constructed
 * registers itself as the shared one unless setInstance has already set one, and setInstance can
 * replace it later. getHeaders returns the cached defaults alone, or a fresh array with a Referer
 * and any extra headers appended, so per-request headers never enter the cache.
 */
package com.evvavia.bots.base;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;

public final class BotHttpHeaderEntity
{

    private String userAgent;
    private String accept;
    private String acceptLanguage;
    private String acceptEncoding;
    private String acceptCharset;
    private String connection;
    private String keepAlive;

    private static BotHttpHeaderEntity instance;

    /**
     * Built lazily by getHeaders; null means it must be rebuilt from the current fields.
     */
    private Header[] headers;

    public static void setInstance(BotHttpHeaderEntity newInstance)
    {
        instance = newInstance;
    }

    public BotHttpHeaderEntity()
    {
        initialize();
    }

    public BotHttpHeaderEntity(String userAgent, String accept, String acceptLanguage, String acceptEncoding, String acceptCharset, String connection, String keepAlive)
    {
        initialize();
        this.userAgent = userAgent;
        this.accept = accept;
        this.acceptLanguage = acceptLanguage;
        this.acceptEncoding = acceptEncoding;
        this.acceptCharset = acceptCharset;
        this.connection = connection;
        this.keepAlive = keepAlive;
    }

    /**
     * Registers this object only while no shared instance exists; later instances leave it in
     * place.
     */
    protected void initialize()
    {
        if (instance == null)
        {
            setInstance(this);
        }
    }

    public static BotHttpHeaderEntity getInstance()
    {
        return instance;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public String getAccept()
    {
        return accept;
    }

    public String getAcceptLanguage()
    {
        return acceptLanguage;
    }

    public String getAcceptEncoding()
    {
        return acceptEncoding;
    }

    public String getAcceptCharset()
    {
        return acceptCharset;
    }

    public String getConnection()
    {
        return connection;
    }

    public String getKeepAlive()
    {
        return keepAlive;
    }

    public Header[] getHeaders(String referer, ArrayList<NameValuePair> extraHeaders)
    {
        if (headers == null)
        {
            ArrayList<Header> hdrs = new ArrayList<Header>();

            // Each default is added only when non-empty. isEmpty is called on each field directly,
            // so all seven must be non-null here; the no-argument constructor leaves them null
            // until their setters are called.
            if (!userAgent.isEmpty())
            {
                hdrs.add(new BasicHeader("User-Agent", userAgent));
            }
            if (!accept.isEmpty())
            {
                hdrs.add(new BasicHeader("Accept", accept));
            }
            if (!acceptLanguage.isEmpty())
            {
                hdrs.add(new BasicHeader("Accept-Language", acceptLanguage));
            }
            if (!acceptEncoding.isEmpty())
            {
                hdrs.add(new BasicHeader("Accept-Encoding", acceptEncoding));
            }
            if (!acceptCharset.isEmpty())
            {
                hdrs.add(new BasicHeader("Accept-Charset", acceptCharset));
            }
            // Keep-Alive is sent only when connection equals 'keep-alive', ignoring case, and
            // keepAlive is non-empty; no Connection header is added here.
            if (!connection.isEmpty() && connection.equalsIgnoreCase("keep-alive") && !keepAlive.isEmpty())
            {
                hdrs.add(new BasicHeader("Keep-Alive", keepAlive));
            }

            headers = new Header[hdrs.size()];
            for (int i = 0; i < hdrs.size(); i++)
            {
                headers[i] = hdrs.get(i);
            }
        }

        // E.g. with 3 cached defaults, a referer and 2 extra headers, extraLength is 3 and the new
        // array holds 6: defaults at 0 to 2, Referer at 3, extras at 4 and 5.
        if ((referer != null && !referer.isEmpty()) || (extraHeaders != null && !extraHeaders.isEmpty()))
        {
            int extraLength = 0;
            if (referer != null && !referer.isEmpty())
            {
                extraLength++;
            }
            if (extraHeaders != null && !extraHeaders.isEmpty())
            {
                extraLength += extraHeaders.size();
            }

            Header[] newHeaders = new Header[headers.length + extraLength];
            // The cached array is copied, not extended, so per-request entries stay out of later
            // calls.
            System.arraycopy(headers, 0, newHeaders, 0, headers.length);

            int index = headers.length;
            if (referer != null && !referer.isEmpty())
            {
                newHeaders[index] = new BasicHeader("Referer", referer);
                index++;
            }
            if (extraHeaders != null && !extraHeaders.isEmpty())
            {
                for (NameValuePair extraHeader: extraHeaders)
                {
                    // Names and values are passed as given; every list entry must be non-null.
                    newHeaders[index] = new BasicHeader(extraHeader.getName(), extraHeader.getValue());
                    index++;
                }
            }

            return newHeaders;
        }
        else
        {
            // Returns the cached array itself, so every caller shares it and a change to one of
            // its elements shows in later calls.
            return headers;
        }
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
        // Clearing the cache makes the next getHeaders call rebuild from the new value.
        this.headers = null;
    }

    public void setAccept(String accept)
    {
        this.accept = accept;
        this.headers = null;
    }

    public void setAcceptLanguage(String acceptLanguage)
    {
        this.acceptLanguage = acceptLanguage;
        this.headers = null;
    }

    public void setAcceptEncoding(String acceptEncoding)
    {
        this.acceptEncoding = acceptEncoding;
        this.headers = null;
    }

    public void setAcceptCharset(String acceptCharset)
    {
        this.acceptCharset = acceptCharset;
        this.headers = null;
    }

    public void setConnection(String connection)
    {
        this.connection = connection;
        this.headers = null;
    }

    public void setKeepAlive(String keepAlive)
    {
        this.keepAlive = keepAlive;
        this.headers = null;
    }
}
