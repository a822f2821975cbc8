/*
 * Fetches one remote URL on behalf of a bot and fills a shared BotHttpResponseEntity with the
 * status code, body, charset, cookies, redirect details and any exceptions. call dispatches on the
 * URL's protocol. Plain http goes through HttpURLConnection in getPage. https goes through
 * getPageSSL, which writes a wget shell script into a fresh temporary directory, runs it with sh,
 * and reads the page and cookie files back. Both paths follow redirects by recursing with the same
 * entity, so its redirect count and CookieStore carry across hops. Both report estimated request
 * and response sizes and network time to BotWebStatistic.
 */
package com.evvavia.bots.base;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Each instance serves one URL and one response entity; the setters must be called before call,
 * since call reads remoteUrl and writes into responseEntity without null checks.
 */
public class BotHttpResponseTimer implements Callable<BotHttpResponseEntity> {
	/**
	 * Three alternatives: http-equiv before content, content before http-equiv, or any meta tag
	 * with a url attribute; the target URL lands in group 4, 7 or 11 respectively.
	 */
	public static final Pattern regRefresh = Pattern.compile("<meta\\s+http\\-equiv=(\"|')?refresh(\"|')?\\s+content=(\"|')\\d+;\\s*url=([^>\"']+)(\"|') | <meta\\s+content=(\"|')\\d+;\\s*url=([^>\"']+)(\"|')\\s+http\\-equiv=(\"|')?refresh | <meta\\s+[^>]+ url=(\"|')?([^>\"'\\s]+)", Pattern.COMMENTS | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * This uses the same three-form layout as regRefresh. The charset is in group 4, 7 or 11,
	 * which is the order getPage reads them in.
	 */
	public static final Pattern regEncoding = Pattern.compile("<meta\\s+http\\-equiv=(\"|')?Content\\-Type(\"|')?\\s+content=(\"|')text/html;\\s*charset=([^>\"'\\s]+)(\"|') | <meta\\s+content=(\"|')text/html;\\s*charset=([^>\"'\\s]+)(\"|')\\s+http\\-equiv=(\"|')?Content\\-Type | <meta\\s+[^>]+ charset=(\"|')?([^>\"'\\s]+)", Pattern.COMMENTS | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * Matches a script block that assigns location or location.href, or calls window.open; the URL
	 * is in group 6 (double quotes), group 7 (single quotes) or group 9 (window.open).
	 */
	public static final Pattern regJsRedirect = Pattern.compile("<script[^>]*>[^<]*(<!\\-\\-)?[^<>]*((window\\.)?location(\\.href)?[^<>=]*=\\s*(\"\\s*([^<\\s\"']+?)\\s*\"|'\\s*([^<\\s\"']+?)\\s*') | window\\.open\\s*\\(\\s*(\"|')\\s*([^<\\s\"']+?)\\s*(\"|'))", Pattern.COMMENTS | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * fixCharset tests the named groups in the order utf8, gbk, ascii, big5, null, iso88591, and
	 * find() accepts a match anywhere in the string; for example "UTF_8" maps to utf-8, "GB2312"
	 * to gbk, and "iso-8859-15" fails the (?!\d) lookahead and is left as it is.
	 */
	public static final Pattern regCharset = Pattern.compile("(?<utf8> u(ft|tf|rf|tp)(_|\\-)?(8|5)) | (?<gbk> (g(b)?(_|\\-)?(23|2512|1213|2212|312|213|3212|2302|2167)|ab2312)|gbk|zh(_|\\-)?cn|x(_|\\-)?cp20936) | (?<ascii> ascii|ansi) | (?<big5> big(_|\\-)?5) | (?<null> null|ur|novalue) | (?<iso88591> iso(_|\\-)?8859(_|\\-)?1(?!\\d))", Pattern.COMMENTS | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * Takes the first token up to whitespace, comma or semicolon, so "utf-8,gbk;q=0.7" yields
	 * "utf-8".
	 */
	public static final Pattern regAcceptCharset = Pattern.compile("(?<charset> [^\\s,;]+)", Pattern.COMMENTS | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * The entity's redirect count is incremented before it is compared with this value, so at most
	 * three redirects are followed; a fourth Location is counted but not fetched.
	 */
	public static final int MAX_REDIRECTS = 3;

	/**
	 * Used only when its server is non-empty; otherwise getPage connects directly and getPageSSL
	 * passes no proxy to wget.
	 */
	private BotProxyServerEntity proxyServer;
	/**
	 * Only forwarded to BotWebStatistic; it does not change how the request is made.
	 */
	private boolean useProxyPool = false;
	/**
	 * A non-empty list makes the first hop a POST; redirect hops always pass null and become GET
	 * requests.
	 */
	private ArrayList<NameValuePair> postValues;
	/**
	 * Shared by every hop of a redirect chain, so status, charset, cookies and exceptions
	 * accumulate in one place.
	 */
	private BotHttpResponseEntity responseEntity;
	private URL remoteUrl;
	private String httpReferer;
	/**
	 * Passed to the configured web header builder together with the referer to produce the request
	 * headers.
	 */
	private ArrayList<NameValuePair> extraHeaders;

	/**
	 * Holds the connection of the hop in progress; getSetCookies reads it, so it must still be
	 * open when cookies are collected. A nested getPage's finally leaves it null, so the outer
	 * finally skips a second disconnect (the outer hop already disconnected before recursing).
	 */
	private HttpURLConnection httpclient;
	
	@Override
	public BotHttpResponseEntity call() throws InterruptedException {
		try {
			if(remoteUrl.getProtocol().equalsIgnoreCase("http")) {
				getPage(remoteUrl , postValues, this.httpReferer, responseEntity);
			}
			else if(remoteUrl.getProtocol().equalsIgnoreCase("https")) {
				getPageSSL(remoteUrl , postValues, this.httpReferer, responseEntity);
			}
		}
		catch(InterruptedException iex) {
			throw iex;
		}
		catch(IOException | URISyntaxException ex) {
			responseEntity.addException(ex);
		}
		return responseEntity;
	}
	
	/**
	 * Splits a Set-Cookie value on ';', taking name and value from the first part around its first
	 * '='. For example, "sid=ab=c; Path=/; Secure" gives name "sid", value "ab=c", path "/" and
	 * secure true. It returns null when there is no '=' or the name is empty (index 0).
	 */
	protected BasicClientCookie parseRawCookie(String rawCookie) {
		String[] rawCookieParams = rawCookie.split(";");
		rawCookieParams[0] = rawCookieParams[0].trim();
		// Get the index of '=' to split the cookie to name-value pair.
		int index = rawCookieParams[0].indexOf("=");
		if (index <= 0) return null;
		String cookieName = rawCookieParams[0].substring(0, index).trim();
		String cookieValue = rawCookieParams[0].substring(index + 1).trim();
		BasicClientCookie cookie = new BasicClientCookie(
				cookieName, cookieValue);
		/*
		 * Get the subsequent parameters of the cookie, the loop starts with
		 * 1, and ignores the rawCookieParams[0] (Have read before).
		 */
		for (int i = 1; i < rawCookieParams.length; i++) {
			// Attributes are split on every '=', so a value that itself contains '=' gives more
			// than two parts and is skipped by the length check below.
			String[] rawCookieParamNameAndValue = rawCookieParams[i].trim()
					.split("=");
			String paramName = rawCookieParamNameAndValue[0].trim();
			// Attribute names are compared case-insensitively; names not listed here, such as
			// HttpOnly, are ignored.
			if (paramName.equalsIgnoreCase("secure")) {
				cookie.setSecure(true);
			} else {
				if (rawCookieParamNameAndValue.length != 2) {
					continue;
				}
				String paramValue = rawCookieParamNameAndValue[1].trim();
				if (paramName.equalsIgnoreCase("expires")) {
					try {
						// HTTP date, also with the dashes of the older cookie form: "Wed, 21-Oct-2015 07:28:00 GMT".
						Date expireDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(
								paramValue.replace('-', ' '));
						cookie.setExpiryDate(expireDate);
					} catch (ParseException e) {
						/*
						 * Ignore this exception, as it results from
						 * illegal value of "expires" attribute.
						 */
					}
				} else if (paramName.equalsIgnoreCase("max-age")) {
					// A Max-Age that does not parse leaves 0, so the cookie expires at the current
					// time; "Max-Age=60" gives now plus 60000 ms.
					long maxAge = 0l;
					try {
						maxAge = 1000l * Long.parseLong(paramValue);
					} catch (NumberFormatException e) {
						/*
						 * Ignore this exception, as it results from
						 * illegal value of "Max-Age" attribute.
						 */
					}
					Date expireDate = new Date(System.currentTimeMillis()
							+ maxAge);
					cookie.setExpiryDate(expireDate);
				} else if (paramName.equalsIgnoreCase("domain")) {
					cookie.setDomain(paramValue);
				} else if (paramName.equalsIgnoreCase("path")) {
					cookie.setPath(paramValue);
				} else if (paramName.equalsIgnoreCase("comment")) {
					cookie.setComment(paramValue);
				} else if (paramName.equalsIgnoreCase("version")) {
					// A version that does not parse falls back to 0.
					int version = 0;
					try {
						version = Integer.parseInt(paramValue);
					} catch (NumberFormatException e) {
						// Ignore.
					}
					cookie.setVersion(version);
				}
			}
		}
		return cookie;
	}
	
	/**
	 * Performs one HTTP hop and, on a redirect, recurses for the next one; otherwise it reads the
	 * body, settles its charset and stores cookies. Statistics for this hop are recorded in the
	 * finally block even when an exception escapes.
	 */
	protected void getPage(URL url, ArrayList<NameValuePair> nameValues, String httpReferer, BotHttpResponseEntity bhre) throws InterruptedException, IOException, URISyntaxException {
		if(proxyServer != null && proxyServer.getServer() != null
				&& !proxyServer.getServer().isEmpty()) {
			// A scheme containing "sock" (matched case-sensitively here) selects a SOCKS proxy;
			// anything else becomes an HTTP proxy.
			Proxy proxy = new Proxy(
					(proxyServer.getScheme().contains("sock") ? Proxy.Type.SOCKS : Proxy.Type.HTTP), 
					new InetSocketAddress(proxyServer.getServer(), proxyServer.getPort())); 
			httpclient = (HttpURLConnection) url.openConnection(proxy);
			if(proxyServer.getUser() != null && !proxyServer.getUser().isEmpty()) {
	            // Proxy credentials are sent as Basic auth, Base64 of "user:password" encoded in
	            // the platform default charset.
	            String encoded = DatatypeConverter.printBase64Binary((proxyServer.getUser() + ":" + proxyServer.getPassword()).getBytes());
	            httpclient.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
			}
		}
		else {
			httpclient = (HttpURLConnection) url.openConnection();
		}
		
		httpclient.setConnectTimeout(BotConfig.getInstance().getHttpConnectionTimeout());
	    httpclient.setReadTimeout(BotConfig.getInstance().getHttpSocketTimeout());
		// These counters are estimates built from string lengths, not exact byte counts from the
		// wire.
		long requestHeaderLength = 0, requestContentLength = 0, responseHeaderLength = 0, responseContentLength = 0, networkTime = 0;
		boolean isBinaryData = false;
		Header[] headers = BotConfig.getInstance().getWebHeader().getHeaders(httpReferer, extraHeaders);
		for(Header header :headers) {
			httpclient.setRequestProperty(header.getName(), header.getValue());
			requestHeaderLength += header.getName().length() + header.getValue().length() + 4;
		}
		// Expired cookies are removed first so they are neither sent nor counted.
		bhre.getCookieStore().clearExpired(new Date(System.currentTimeMillis()));
		List<Cookie> cookies = bhre.getCookieStore().getCookies();
		if(cookies != null && !cookies.isEmpty()) {
			StringBuilder cookie = new StringBuilder();
			for(Cookie c : cookies) {
				cookie = cookie.append(c.getName()).append("=").append(c.getValue()).append("; ");
			}
			// Every cookie is followed by "; ", so the last two characters are cut off. For
			// example, a=1 and b=2 build "a=1; b=2; " (l = 10), send "a=1; b=2", and count 10 + 8
			// = 18.
			int l = cookie.length();
			httpclient.setRequestProperty("Cookie", cookie.toString().substring(0, l - 2));
			requestHeaderLength += l + 8;
		}
		
		if(nameValues != null && !nameValues.isEmpty()) {
			// Only the first Accept-Charset token is used for both the Content-Type parameter and
			// the byte encoding of the form body.
			String charset = BotConfig.getInstance().getWebHeader().getAcceptCharset();
			Matcher m = regAcceptCharset.matcher(charset);
			if(m.find()) {
				charset = m.group("charset");
			}
			httpclient.setDoOutput(true);
			httpclient.setRequestMethod("POST");
			httpclient.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset="+charset);
			requestHeaderLength += 58 + charset.length();
	        try (OutputStream output = httpclient.getOutputStream()) {
	        	String query = BotChecklistEntity.toStringNameValues2(nameValues,charset);
	            output.write(query.getBytes(charset));
	            // Counts the characters of the query string rather than the bytes written.
	            requestContentLength += query.length();
	        }
		}
		requestHeaderLength += 2;

		// networkTime covers the connect call and, later, the body read; header parsing between
		// them is not timed.
		long networkTimeStart = System.currentTimeMillis();
		try {
		    // Redirects are handled manually so each hop's Set-Cookie values reach the entity's
		    // store and MAX_REDIRECTS is applied.
		    httpclient.setInstanceFollowRedirects(false);
			httpclient.connect();
			networkTime += System.currentTimeMillis() - networkTimeStart;
			// The response header size is estimated as the status message plus every header name
			// and value, each with 2 added.
			if(httpclient.getResponseMessage() != null) responseHeaderLength += httpclient.getResponseMessage().length() + 2;
			for(Map.Entry<String, List<String>> header : httpclient.getHeaderFields().entrySet()) {
				if(header.getKey() != null) responseHeaderLength += header.getKey().length() + 2;
				if(header.getValue() != null) {
					for(String value : header.getValue()) {
						if(value != null) responseHeaderLength += value.length() + 2;
					}
				}
			}
			// The check uses the global configured proxy, not proxyServer. When it applies, the
			// Proxy-Connection header is taken back out of the count; 16 is the length of that
			// header name.
			if(BotConfig.getInstance().getProxy().getServer() != null && !BotConfig.getInstance().getProxy().getServer().isEmpty()) {
				String header = httpclient.getHeaderField("Proxy-Connection");
				if(header != null) responseHeaderLength -= 16 + 2  + header.length() + 2;
			}
			int statusCode = httpclient.getResponseCode();
			bhre.setStatusCode(statusCode);
			String urlRedirect = null;
			// A 200 response carrying a Location or Refresh header is still treated as a redirect.
			// The 3xx codes listed follow Location only; every other status, such as 304 or 404,
			// goes on to body reading.
			switch(statusCode) {
			case HttpStatus.SC_OK:
				if(httpclient.getHeaderField("Location") != null) urlRedirect = httpclient.getHeaderField("Location").trim();
				else if(httpclient.getHeaderField("Refresh") != null) urlRedirect = httpclient.getHeaderField("Refresh").trim();
				else {
					// Without a redirect header, a connection URL that differs from the requested
					// one is still recorded as a redirect.
					if(!httpclient.getURL().equals(url)) {
						bhre.increaseRedirectCount();
						bhre.setRedirectUrl(httpclient.getURL().toString());
					}
				}
				break;
			case HttpStatus.SC_MULTIPLE_CHOICES:
			case HttpStatus.SC_MOVED_PERMANENTLY:
			case HttpStatus.SC_MOVED_TEMPORARILY:
			case HttpStatus.SC_SEE_OTHER:
			case HttpStatus.SC_TEMPORARY_REDIRECT:
				if(httpclient.getHeaderField("Location") != null) urlRedirect = httpclient.getHeaderField("Location").trim();
				break;
			default:
				break;
			}
			if(urlRedirect != null) {
				// Text before an absolute URL, such as Refresh's "5; url=", is cut; a relative URL stays whole.
				Matcher prefix = Pattern.compile("^[^/?#]*?(?=https?://)", Pattern.CASE_INSENSITIVE).matcher(urlRedirect);
				int index = prefix.find() ? prefix.end() : 0;
			    URL urlR = url.toURI().resolve(urlRedirect.substring(index).replaceAll("\\s","%20")).toURL();
				bhre.increaseRedirectCount();
				// Past the limit nothing more is fetched and this response's body is never read,
				// so the entity keeps only the redirect's status code.
				if(bhre.getRedirectCount() <= MAX_REDIRECTS ) {
					bhre.setRedirectUrl(urlR.toString());
					// Cookies set by the redirect response are stored before recursing, so the
					// next hop sends them when it builds its Cookie header from the store.
					List<String> cookiesStr = getSetCookies();
					if(cookiesStr != null) {
						for(String cStr: cookiesStr) {
					    	Cookie cookie = parseRawCookie(cStr);
					    	if(cookie != null) {
					    		bhre.getCookieStore().addCookie(cookie);
					    	}
					    }
					}
					// The current connection is closed before the next hop; the next hop uses the
					// current URL as its referer and drops any POST values.
					httpclient.disconnect();
					if(urlR.getProtocol().equalsIgnoreCase("http")) {
						getPage(urlR , null, url.toString(), bhre);
					}
					else if(urlR.getProtocol().equalsIgnoreCase("https")) {
						getPageSSL(urlR , null, url.toString(), bhre);
					}
				}
			}
			else {
				// A missing Content-Type is treated as text. For text-like types, spaces are
				// removed before splitting, so "text/html; charset=UTF8" yields the parameter
				// "charset=UTF8", which fixCharset turns into "utf-8".
				String contentType = httpclient.getContentType();
				if(contentType != null) {
					if(contentType.contains("text") 
							|| contentType.contains("message")
							|| contentType.contains("html") 
							|| contentType.contains("javascript")
							|| contentType.contains("json")
							|| contentType.contains("xml")) {
						for(String param : contentType.replace(" ", "").split(";")) {
							if(param.startsWith("charset=")) {
								bhre.setResponseCharset(fixCharset(param.split("=", 2)[1]));
								break;
							}
						}
					}
					else {
						isBinaryData = true;
					}
				}
				// This is -1 when the server sends no length; the wire count replaces it further
				// down.
				responseContentLength = httpclient.getContentLength();
				InputStream response = null;
				networkTimeStart = System.currentTimeMillis();
				try {
					// Non-200 bodies come from the error stream, which may be null; that case is
					// recorded as an exception below.
					response = (statusCode == HttpURLConnection.HTTP_OK) ? httpclient.getInputStream() : httpclient.getErrorStream();
					if(response != null) {
						String encoding = httpclient.getHeaderField("Content-Encoding");
						// The counter wraps the raw stream before any decompression, so
						// cis.getCount() gives bytes on the wire. That count is used below
						// when Content-Length is unknown (-1).
						CountingInputStream cis = new CountingInputStream(response); response = cis;
						if (encoding != null) {
							if (encoding.toLowerCase().contains("gzip")) {
				                response = new GZIPInputStream(response);
				            } else if (encoding.toLowerCase().contains("deflate")) {
				                response = new InflaterInputStream(response, new Inflater(true));
				            }
						}
						// The whole decoded body is read into memory before it is stored.
						byte[] binaryData = IOUtils.toByteArray(response);
						networkTime += System.currentTimeMillis() - networkTimeStart;
				        if(isBinaryData) {
				        	bhre.setBinData(binaryData);
				        }
				        else {
							bhre.setPageDataByte(binaryData);
							// Charset precedence: the detector's result overrides the header
							// charset, and iso-8859-1 is used when neither is available. A
							// decoding failure falls back to iso-8859-1 and records the exception.
							String detectedCharset = BotEncodingDetector.detector(binaryData);
							if(detectedCharset != null) bhre.setResponseCharset(detectedCharset);
							String usedCharset = (bhre.getResponseCharset() != null) ? bhre.getResponseCharset() : "iso-8859-1";
							String page;
							try {
								page = IOUtils.toString(binaryData, usedCharset);
							}
							catch(IOException | IllegalCharsetNameException ex) {
								bhre.setResponseCharset(null);
								usedCharset = "iso-8859-1";
								page = IOUtils.toString(binaryData, usedCharset); 
								bhre.addException(ex);
							}
							// The round-trip test decodes and then re-encodes the body; a byte
							// count different from the original suggests bytes the charset could
							// not map.
							if(detectedCharset == null && bhre.getResponseCharset() == null) {
								int dataLength = binaryData.length;
								int usedLength = page.getBytes(usedCharset).length;
								if(!usedCharset.equalsIgnoreCase("iso-8859-1") && usedLength != dataLength) {
									bhre.setResponseCharset(null);
									usedCharset = "iso-8859-1";
									page = IOUtils.toString(binaryData, usedCharset);
								}
								if(page != null) {
									Matcher matcher = regEncoding.matcher(page);
									if(matcher.find()) {
										// fixCharset can return null (for its null group), in
										// which case the current decoding is kept.
										String rspCharset = (matcher.group(4) != null) ? matcher.group(4) : ((matcher.group(7) != null) ? matcher.group(7) : matcher.group(11));
										rspCharset = fixCharset(rspCharset);
										if(rspCharset != null && !rspCharset.equalsIgnoreCase(usedCharset)) {
											try {
												String metaPage = IOUtils.toString(binaryData, rspCharset);
												int metaLength = metaPage.getBytes(rspCharset).length;
												// A meta charset is accepted when its own round trip
												// keeps the byte count, or when the current decoding
												// failed the round trip, or when the current charset
												// is iso-8859-1. For example, a 10-byte body that
												// decodes and re-encodes as utf-8 to 10 bytes
												// switches to utf-8.
												if(metaLength == dataLength || usedLength != dataLength || usedCharset.equalsIgnoreCase("iso-8859-1")) {
													page = metaPage;
													bhre.setResponseCharset(rspCharset);
												}
											}
											catch(IOException | IllegalCharsetNameException ex) {
												bhre.addException(ex);
											}
										}
									}
								}
							}
							// The decoded text goes to page data only for 200; other statuses
							// store it as error data.
							if(statusCode == HttpURLConnection.HTTP_OK) {
								bhre.setPageData(page);
							}
							else {
								bhre.setErrorData(page);
							}
				        }
						if(responseContentLength < 0) responseContentLength = cis.getCount();
					}			        
					else {
						// Reached when a non-200 response has no error stream, so nothing is
						// stored except this exception.
						bhre.addException(new Exception("Status Code: "+statusCode+", "+httpclient.getResponseMessage()));
					}
				}				
				finally {
					IOUtils.closeQuietly(response); 
				}
			    
			    // Cookies from the final response are collected while httpclient is still
			    // connected; the finally block below disconnects it.
			    List<String> cookiesStr = getSetCookies();
			    if(cookiesStr != null) {
			    	for(String cStr: cookiesStr) {
				    	Cookie cookie = parseRawCookie(cStr);
				    	if(cookie != null) {
				    		bhre.getCookieStore().addCookie(cookie);
				    	}
				    }
			    }
			    
			}		    
		} 
		catch(IOException | URISyntaxException ex) {
			// The partial network time is kept so the statistics in finally include failed
			// attempts.
			networkTime += System.currentTimeMillis() - networkTimeStart;
			throw ex;
		}
		finally {
			if(httpclient != null) {
				httpclient.disconnect();
				httpclient = null;
			}
			// An unknown length that was never replaced by a wire count is reported as 0.
			if(responseContentLength < 0) responseContentLength  = 0; 
			BotWebStatistic.getInstance().increase(1, requestHeaderLength, requestContentLength, responseHeaderLength, responseContentLength, networkTime, useProxyPool);
		}
	}
	
	protected void getPageSSL(URL url, ArrayList<NameValuePair> nameValues, String httpReferer, BotHttpResponseEntity bhre) throws InterruptedException, IOException, URISyntaxException {
		long botId = BotRunEntity.getInstance().getBotId();
		long jobId = BotRunEntity.getInstance().getJobId();
		long taskId = BotRunEntity.getInstance().getTaskId();
		long threadId = Thread.currentThread().getId();
		String defaultEncoding = BotConfig.getInstance().getParams().get("content_charset") == null ? "iso-8859-1" : (String)BotConfig.getInstance().getParams().get("content_charset");
		
		String post = null;
		Header[] headers = BotConfig.getInstance().getWebHeader().getHeaders(httpReferer, extraHeaders);
		String proxy = null, proxy_user = null, proxy_pwd = null;
		if(nameValues != null && !nameValues.isEmpty()) {
			String charset = BotConfig.getInstance().getWebHeader().getAcceptCharset();
			// Unlike getPage, the whole Accept-Charset value is passed here, not only its first
			// token; without one, the overload without a charset is used.
			if(charset != null) post = BotChecklistEntity.toStringNameValues2(nameValues, charset); else post = BotChecklistEntity.toStringNameValues2(nameValues);
		}
		if(proxyServer != null && proxyServer.getServer() != null
				&& !proxyServer.getServer().isEmpty()) {
			StringBuilder prxy = new StringBuilder(((proxyServer.getScheme().toLowerCase().contains("sock") ? Proxy.Type.SOCKS : Proxy.Type.HTTP).toString().toLowerCase()));
			prxy = prxy.append("://").append(proxyServer.getServer()).append(":").append(proxyServer.getPort());
			proxy = prxy.toString();
			if(proxyServer.getUser() != null && !proxyServer.getUser().isEmpty()) {
				proxy_user = proxyServer.getUser();
				proxy_pwd = proxyServer.getPassword();
			}
		}
		
		https(url.toString(), post, headers, httpReferer, proxy, proxy_user, proxy_pwd, botId, jobId, taskId, threadId, defaultEncoding, bhre);
	    
	}
	
	
	protected InputStream decompressStream(InputStream input) throws IOException {
		// A null stream is returned as it is; otherwise the two peeked bytes are pushed back so
		// the caller reads the stream from its start.
		if(input == null) return input;
	  PushbackInputStream pb = new PushbackInputStream( input, 2 ); //we need a pushbackstream to look ahead
	  byte [] signature = new byte[2];
	  pb.read( signature ); //read the signature
	  pb.unread( signature ); //push back the signature to the stream
	  if( signature[ 0 ] == (byte) 0x1f && signature[ 1 ] == (byte) 0x8b ) //check if matches standard gzip magic number
	    return new GZIPInputStream( pb );
	  else 
	    return pb;
	}
	
	protected String fixCharset(String charset) {
		// Null stays null, and a string that none of the groups match is returned unchanged.
		if(charset != null) {
			Matcher m = regCharset.matcher(charset);
			if(m.find()) { 
				if(m.group("utf8") != null) charset = "utf-8"; 
				else if(m.group("gbk") != null) charset = "gbk";
				else if(m.group("ascii") != null) charset = "ascii";
				else if(m.group("big5") != null) charset = "big5";
				else if(m.group("null") != null) charset = null;
				else if(m.group("iso88591") != null) charset = "iso-8859-1";
			}
		}
		return charset;
	}
	
	/**
	 * The Set-Cookie values of the response; header names are matched whatever their case.
	 */
	private List<String> getSetCookies() {
		// Header names are compared through equalsIgnoreCase on the name, so the status-line entry
		// with a null key is skipped; the result is an empty list, never null, when no cookie is
		// set.
		return httpclient.getHeaderFields().entrySet().stream().filter(h -> "Set-Cookie".equalsIgnoreCase(h.getKey()))
				.flatMap(h -> h.getValue().stream()).collect(Collectors.toList());
	}
	
	public void setProxyServer(BotProxyServerEntity value) {
		proxyServer = value;
	}
	
	public void setUseProxyPool(boolean useProxyPool) {
		this.useProxyPool = useProxyPool;
	}
	
	public void setRemoteUrl(URL value) {
		remoteUrl = value;
	}
	
	public void setHttpReferer(String value) {
		httpReferer = value;
	}
	
	public void setPostValues(ArrayList<NameValuePair> value) {
		postValues = value;
	}
	
	public void setExtraHeaders(ArrayList<NameValuePair> value) {
		extraHeaders = value;
	}
	
	/**
	 * Must be set before call; every hop writes into this entity.
	 */
	public void setBotHttpResponseEntity(BotHttpResponseEntity value) {
		responseEntity = value;
	}
	
	public static final String SH_HEADER = "#!/bin/bash\n\n";
	public static final String DIR_TMP = "/tmp/";
	public static final String FILE_SH = "bot.command";
	public static final String FILE_COOKIES = "bot.cookies";
	public static final String FILE_PAGE = "bot.page";
	/**
	 * Only a double-quoted charset attribute is recognised; convertEncoding falls back to the
	 * default encoding otherwise.
	 */
	public static final Pattern REG_CHARSET = Pattern.compile("<meta\\s+ [^>]* charset=\"(?<encoding> [^\">]+)\" [^>]*>",Pattern.COMMENTS | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * Checked against gzip's error output to detect a page file that was not gzip data.
	 */
	public static final Pattern REG_GZIP_FAILED = Pattern.compile("not\\s+ in\\s+ gzip\\s+ format | unexpected\\s+ end\\s+ of\\s+ file",Pattern.COMMENTS | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * Matches one cookie line of the tab-separated layout that writeCookieFile writes; MULTILINE
	 * makes ^ and $ apply per line.
	 */
	public static final Pattern REG_COOKIE = Pattern.compile("^(?<domain> [^\\s]+)\\s+ (?<secure> TRUE|FALSE)\\s+ (?<path> [^\\s]+)\\s+ (?<expired> TRUE|FALSE)\\s+ (?<expireddate> \\d+)\\s+ (?<name> [^\\s]+)\\s+ (?<value> [^\\s]+)$",Pattern.COMMENTS | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	
	/**
	 * Writes one line per cookie: domain, secure flag, path, expired flag, expiry in epoch seconds
	 * (0 when none), name and value. It returns the character count, which https adds to the
	 * request header size.
	 */
	private int writeCookieFile(String file, CookieStore cookieStore) throws IOException {
		StringBuilder cookieString = new StringBuilder();
		List<Cookie> cookies = cookieStore.getCookies();
		for(Cookie cookie : cookies) {
			cookieString = cookieString
					.append(cookie.getDomain()).append("\t")
					.append(cookie.isSecure()?"TRUE":"FALSE").append("\t")
					.append(cookie.getPath()).append("\t")
					.append(cookie.isExpired(new Date())?"TRUE":"FALSE").append("\t").append(cookie.getExpiryDate() == null ? 0 : cookie.getExpiryDate().getTime()/1000).append("\t")
					.append(cookie.getName()).append("\t")
					.append(cookie.getValue()).append("\n");
		}
		FileUtils.writeStringToFile(new File(file), cookieString.toString(),  "utf-8");
		return cookieString.toString().length();
	}
	
	/**
	 * Reads back the file wget saved and adds every matching line to the store; an expiry of 0
	 * leaves the cookie without an expiry date. The file length is returned and counted as
	 * response header size.
	 */
	private int readCookieFile(String file, CookieStore cookieStore) throws IOException {
		String page = FileUtils.readFileToString(new File(file));
		Matcher matcher = REG_COOKIE.matcher(page);
		while(matcher.find()) {
			String name = matcher.group("name");
			String value = matcher.group("value");
			String domain = matcher.group("domain");
			String path = matcher.group("path");
			String secure = matcher.group("secure");
			String expireddate = matcher.group("expireddate");
			BasicClientCookie cookie = new BasicClientCookie(name, value);
			cookie.setDomain(domain);
			cookie.setPath(path);
			cookie.setSecure(Boolean.valueOf(secure));
	    	if(Long.valueOf(expireddate) > 0) cookie.setExpiryDate(new Date(Long.valueOf(expireddate) * 1000));
			cookieStore.addCookie(cookie);
		}
		return page.length();
	}
	
	/**
	 * Runs the script with sh and concatenates its error-stream lines without separators, so
	 * callers can search the text for messages; it then waits for the process to finish.
	 */
	private String executeFile(String file) throws IOException,
			InterruptedException {
		StringBuilder message = new StringBuilder();
		Process p = Runtime.getRuntime().exec("sh " + file);
		BufferedReader pInReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		String line = null;
		while ((line = pInReader.readLine()) != null) {
			message = message.append(line);
		}
		p.waitFor();
		p.destroy();
		return message.toString();
	}
	
	// Escapes single quotes for use inside a single-quoted shell argument.
	private static String shellQuote(String value) {
		// Closes the quote, adds an escaped quote and reopens it; for example, it's becomes
		// it'\''s.
		return value == null ? null : value.replace("'", "'\\''");
	}
	
	/**
	 * The size is read before decompression, so the returned value is the downloaded size, which
	 * https counts as response content length. The page is renamed to .gz and unpacked; if gzip
	 * reports it is not gzip data or ends early, the .gz file is moved back to its original name.
	 */
	private long ungzipFile(String file, String cmd) throws IOException, InterruptedException {
		File f = new File(file);
		FileInputStream fis = new FileInputStream(f);
		long s = fis.available();
		fis.close();
		StringBuilder gz = new StringBuilder(SH_HEADER);
		gz = gz.append("mv ").append(file).append(" ").append(file).append(".gz").append("\n")
				.append("gzip -d ").append(file).append(".gz\n");
		FileUtils.writeStringToFile(new File(cmd), gz.toString());
		String message = executeFile(cmd);
		if (REG_GZIP_FAILED.matcher(message).find()) {
			gz = new StringBuilder(SH_HEADER);
			gz = gz.append("mv ").append(file).append(".gz").append(" ").append(file).append("\n");
			FileUtils.writeStringToFile(new File(cmd), gz.toString());
			executeFile(cmd);
		}
		return s;
	}
	
	/**
	 * Stores the raw bytes as both binary and page data, then looks for a meta charset in a
	 * default-charset reading of the file. Any encoding other than utf-8 is converted in place
	 * with iconv, so the final read as utf-8 matches what https records as the response charset.
	 */
	private String convertEncoding(String file, String cmd, String defaultEncoding, BotHttpResponseEntity bhre) throws IOException, InterruptedException {
		byte[] bytes = FileUtils.readFileToByteArray(new File(file));
		bhre.setBinData(bytes);
		bhre.setPageDataByte(bytes);
		String page = FileUtils.readFileToString(new File(file));
		Matcher m_charset = REG_CHARSET.matcher(page);
		String encoding = null;
		if (m_charset.find()) {
			encoding = m_charset.group("encoding");
		} else {
			encoding = defaultEncoding;
		}
		
		if (encoding != null && !encoding.equalsIgnoreCase("utf-8")) {
			StringBuilder iconv = new StringBuilder(SH_HEADER);
			iconv = iconv.append("iconv -f '").append(shellQuote(encoding)).append("' -t utf-8 ")
					.append(file).append(" > ").append(file).append(".utf8")
					.append("\n").append("rm ").append(file).append("\n")
					.append("mv ").append(file).append(".utf8")
					.append(" ").append(file).append("\n");
			FileUtils.writeStringToFile(new File(cmd), iconv.toString());
			executeFile(cmd);
		}
		page = FileUtils.readFileToString(new File(file), "utf-8");
		return page;
	}
	
	/**
	 * Builds and runs a wget script in a new temporary directory, then reads back cookies, unpacks
	 * and re-encodes the page, and finally removes the files. The status code is set to 200
	 * whenever these steps finish without an IOException; the HTTP status wget received is not
	 * read.
	 */
	private String https(String url, String post, Header[] headers, String referer,
			String proxy, String proxy_user, String proxy_pwd, long botId,
			long jobId, long taskId, long threadId, String defaultEncoding, BotHttpResponseEntity bhre) throws InterruptedException {
		long requestHeaderLength = 0, requestContentLength = 0, responseHeaderLength = 0, responseContentLength = 0, networkTime = 0;
		String dirTmp;
		try {
			// A failure here records only statistics and returns null; no exception is added to
			// the entity.
			dirTmp = Files.createTempDirectory(Paths.get(DIR_TMP), FILE_SH + ".").toString() + File.separator;
		} catch (IOException e) {
			BotWebStatistic.getInstance().increase(1, requestHeaderLength, requestContentLength, responseHeaderLength, responseContentLength, networkTime, useProxyPool);
			return null;
		}
		StringBuilder file_sh = new StringBuilder(dirTmp);
		file_sh = file_sh.append(FILE_SH).append(".")
				.append(botId).append(".")
				.append(jobId).append(".")
				.append(taskId).append(".")
				.append(threadId)
				.append(".sh");
		StringBuilder file_cookies = new StringBuilder(dirTmp);
		file_cookies = file_cookies.append(FILE_COOKIES).append(".")
				.append(botId).append(".")
				.append(jobId).append(".")
				.append(taskId).append(".")
				.append(threadId);
		StringBuilder file_page = new StringBuilder(dirTmp);
		file_page = file_page.append(FILE_PAGE).append(".")
				.append(botId).append(".")
				.append(jobId).append(".")
				.append(taskId).append(".")
				.append(threadId);
		
		StringBuilder wget = new StringBuilder(SH_HEADER);
		// --content-on-error makes wget keep the body even for error statuses.
		wget = wget.append("wget --content-on-error");
		if(proxy != null) {
			wget = wget.append(" -e https-proxy=")
					.append("'").append(shellQuote(proxy)).append("'");
			if(proxy_user != null && proxy_pwd != null) {
				wget = wget.append(" --proxy-user=")
						.append("'").append(shellQuote(proxy_user)).append("'")
						.append(" --proxy-password=")
						.append("'").append(shellQuote(proxy_pwd)).append("'");
			}
		}
		if(headers != null) {
			 for (Header header : headers) {
				 requestHeaderLength += header.getName().length() + header.getValue().length() + 3;
				 if (header.getName().equalsIgnoreCase("user-agent")) {
					 wget = wget.append(" --user-agent=")
							 .append("'").append(shellQuote(header.getValue())).append("'");
				 } else if (header.getName().equalsIgnoreCase("referer")) {
					 // the referer is passed with --referer below
				 } else {
					 wget = wget.append(" --header=")
							 .append("'")
							 .append(shellQuote(header.getName()))
							 .append(": ")
							 .append(shellQuote(header.getValue()))
							 .append("'");
				 }
			 }
		}
		if(referer != null) {
			requestHeaderLength += referer.length() + 1;
			wget = wget.append(" --referer=").append("'").append(shellQuote(referer))
					.append("'");
		}
		if(post != null) {
			requestContentLength += post.length() + 2;
			wget = wget.append(" --method=POST ")
					.append(" --body-data=")
					.append("'").append(shellQuote(post))
					.append("'");
		}
		else {
			wget = wget.append(" --method=GET");
		}
		// One file both loads and saves cookies, so wget writes updates back over the file written
		// by writeCookieFile; --keep-session-cookies keeps cookies without an expiry in the saved
		// file.
		wget = wget.append(" --load-cookies=")
				.append("'").append(file_cookies)
				.append("'").append(" --save-cookies=")
				.append("'").append(file_cookies)
				.append("'")
				.append(" --keep-session-cookies ")
				.append("'").append(shellQuote(url)).append("'")
				.append(" -O ")
				.append("'").append(file_page).append("'\n");
		try {
			
			bhre.getCookieStore().clearExpired(new Date());
			// The store is written to the cookie file before the script runs, so wget sends the
			// cookies gathered so far.
			requestHeaderLength += writeCookieFile(file_cookies.toString(), bhre.getCookieStore());
			FileUtils.writeStringToFile(new File(file_sh.toString()),
					wget.toString(), "utf-8");
			long networkTimeStart = System.currentTimeMillis(); 
			executeFile(file_sh.toString());
			networkTime += System.currentTimeMillis() - networkTimeStart;
			responseHeaderLength +=  readCookieFile(file_cookies.toString(), bhre.getCookieStore());
			// The script file is reused as scratch space by ungzipFile and convertEncoding, so the
			// order of these steps matters: cookies first, then unpacking, then re-encoding.
			responseContentLength += ungzipFile(file_page.toString(), file_sh.toString());
			String page = convertEncoding(file_page.toString(), file_sh.toString(), defaultEncoding, bhre);
			bhre.setPageData(page);
			bhre.setResponseCharset("utf-8");
			bhre.setStatusCode(HttpURLConnection.HTTP_OK);
			return page;
		} catch (IOException e) {
			bhre.addException(e);
			return null;
		}
		finally {
			// The cleanup script overwrites the script file once more and removes the cookie, page
			// and script files and the directory. IOException here is ignored, and statistics are
			// recorded whether or not the fetch succeeded.
			try {
				StringBuilder rm = new StringBuilder(SH_HEADER);
				rm = rm.append("rm ").append(file_cookies.toString())
					.append("\n").append("rm ")
					.append(file_page.toString()).append("\n")
				.append("rm ").append(file_sh.toString()).append("\n")
				.append("rmdir ").append(dirTmp).append("\n");
				FileUtils.writeStringToFile(new File(file_sh.toString()),
						rm.toString());
				executeFile(file_sh.toString());
			}
			catch(IOException e) {
				
			}
			BotWebStatistic.getInstance().increase(1, requestHeaderLength, requestContentLength, responseHeaderLength, responseContentLength, networkTime, useProxyPool);
		}
	}
	
	
	
}
