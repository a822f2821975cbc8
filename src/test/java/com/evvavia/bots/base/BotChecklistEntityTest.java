/*
 * Checks the text forms of form fields and cookies in BotChecklistEntity. The tests parse a
 * query-style string into pairs and write pairs back, with or without URL encoding in a given
 * charset, and do the same for cookie strings. The pairs helper turns a list into [name|value]
 * text, so one assertEquals compares names, values and order together.
 */
package com.evvavia.bots.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class BotChecklistEntityTest {

    static String pairs(List<? extends NameValuePair> list) {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : list) {
            sb.append("[").append(p.getName()).append("|").append(p.getValue()).append("]");
        }
        return sb.toString();
    }

    @Test
    public void formValuesAreParsedAndWritten() {
        // A quoted value keeps its quotes and the '&' inside them.
        assertEquals("[a|\"x&y\"][b|2][c|]", pairs(BotChecklistEntity.parseNameValues("a=\"x&y\"&b=2&c=")));
        assertEquals("[a|'p&q'][b|1]", pairs(BotChecklistEntity.parseNameValues("a='p&q'&b=1")));
        // An empty string, or one made only of separators, yields null rather than an empty list.
        assertNull(BotChecklistEntity.parseNameValues(""));
        assertNull(BotChecklistEntity.parseNameValues("&&"));
        ArrayList<NameValuePair> form = new ArrayList<>(List.of(new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", null),
                new BasicNameValuePair("", "skipped"), new BasicNameValuePair("q", "café & co")));
        // A null value is written as an empty value and a pair with an empty name is left out;
        // with no charset, nothing is encoded.
        assertEquals("a=1&b=&q=café & co", BotChecklistEntity.toStringNameValues(form));
        // With iso-8859-1, é becomes %E9, & becomes %26 and spaces become +, as in URL form
        // encoding.
        assertEquals("a=1&b=&q=caf%E9+%26+co", BotChecklistEntity.toStringNameValues(form, "iso-8859-1"));
        // When the only pair has an empty name, nothing is left to write and the result is null.
        assertNull(BotChecklistEntity.toStringNameValues(new ArrayList<>(List.of(new BasicNameValuePair("", "x")))));
        // The boryijson2016 form: the value alone, not encoded.
        ArrayList<NameValuePair> json = new ArrayList<>(List.of(new BasicNameValuePair("x", "1 2"),
                new BasicNameValuePair("body_boryijson2016", "{\"k\":\"it's\"}")));
        // Only the value of the body_boryijson2016 pair is written, with no name, and it stays
        // unencoded even when a charset is given, while the other pairs follow the usual rules.
        assertEquals("x=1 2&{\"k\":\"it's\"}", BotChecklistEntity.toStringNameValues2(json));
        assertEquals("x=1+2&{\"k\":\"it's\"}", BotChecklistEntity.toStringNameValues2(json, "utf-8"));
    }

    @Test
    public void cookiesAreParsedAndWritten() {
        // Cookies are split at semicolons followed by optional spaces, but a semicolon inside
        // double quotes stays part of the value.
        ArrayList<BasicClientCookie> cookies = BotChecklistEntity.parseCookies("a=1; b=\"x;y\";c=");
        assertEquals("[a|1][b|\"x;y\"][c|]", pairs(toPairs(cookies)));
        // Cookies are written back with no spaces after the semicolons.
        assertEquals("a=1;b=\"x;y\";c=", BotChecklistEntity.toStringCookies(cookies));
        // With a charset, the quotes and the semicolon inside the value are percent-encoded.
        assertEquals("a=1;b=%22x%3By%22;c=", BotChecklistEntity.toStringCookies(cookies, "utf-8"));
        // A null cookie string yields null.
        assertNull(BotChecklistEntity.parseCookies(null));
    }

    static List<NameValuePair> toPairs(List<BasicClientCookie> cookies) {
        List<NameValuePair> list = new ArrayList<>();
        for (BasicClientCookie c : cookies) {
            list.add(new BasicNameValuePair(c.getName(), c.getValue()));
        }
        return list;
    }
}
