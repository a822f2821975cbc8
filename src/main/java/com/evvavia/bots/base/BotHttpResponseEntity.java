/*
 * Carries the result of one HTTP fetch: the redirect target and the number of redirects followed,
 * the cookie store, the status code, the decoded page text and its raw bytes, binary content,
 * error text and any exceptions collected. The class only stores and returns values, so a caller
 * fills the fields as the fetch goes on and reads them afterwards.
 */
package com.evvavia.bots.base;

import java.util.ArrayList;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public class BotHttpResponseEntity {

    private String redirectUrl;

    /**
     * Starts at zero and only grows through increaseRedirectCount; nothing here limits it.
     */
    private int redirectCount = 0;

    private final CookieStore cookieStore;

    private String responseCharset;

    private int statusCode;

    private String pageData;

    private byte[] pageDataByte;

    private byte[] binData;

    private String errorData;

    private ArrayList<Exception> exceptions;

    /**
     * Creates its own empty cookie store and sets the status to -1, so an unset code differs from
     * any real HTTP status.
     */
    public BotHttpResponseEntity() {
        this.cookieStore = new BasicCookieStore();
        this.statusCode = -1;
    }

    /**
     * Keeps the given store as is, so cookies are shared with other holders of it; the status code
     * stays 0 here, not -1.
     */
    public BotHttpResponseEntity(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    public void setRedirectUrl(String value) {
        this.redirectUrl = value;
    }

    public String getRedirectUrl() {
        return this.redirectUrl;
    }

    public void increaseRedirectCount() {
        this.redirectCount++;
    }

    public int getRedirectCount() {
        return this.redirectCount;
    }

    public CookieStore getCookieStore() {
        return this.cookieStore;
    }

    public void setResponseCharset(String value) {
        this.responseCharset = value;
    }

    public String getResponseCharset() {
        return this.responseCharset;
    }

    public void setStatusCode(int value) {
        this.statusCode = value;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public void setPageData(String value) {
        this.pageData = value;
    }

    public String getPageData() {
        return this.pageData;
    }

    public void setPageDataByte(byte[] value) {
        this.pageDataByte = value;
    }

    public byte[] getPageDataByte() {
        return this.pageDataByte;
    }

    public void setErrorData(String value) {
        this.errorData = value;
    }

    public String getErrorData() {
        return this.errorData;
    }

    public void setBinData(byte[] value) {
        this.binData = value;
    }

    public byte[] getBinData() {
        return this.binData;
    }

    public void addException(Exception value) {
        if (this.exceptions == null) {
            this.exceptions = new ArrayList<>();
        }
        this.exceptions.add(value);
    }

    /**
     * Returns null until addException has run at least once, so callers must check before
     * iterating.
     */
    public ArrayList<Exception> getExceptions() {
        return this.exceptions;
    }

}
