/*
 * Runs a named set of compiled patterns over text and reports each attempt and each hit to the
 * BotConfig singleton by pattern name. The three methods return a yes/no answer, one merged set of
 * named groups, or one set for each match. Patterns are tried in HashMap iteration order, not in
 * the order they were added.
 */
package com.evvavia.bots.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BotRegex {

    /**
     * Stops at the first pattern that finds a match; the patterns after it are neither tried nor
     * counted.
     */
    public static boolean match(HashMap<String, Pattern> patterns, String content) {
        for (Map.Entry<String, Pattern> pattern : patterns.entrySet()) {

            BotConfig.getInstance().usePattern(pattern.getKey());

            Matcher matcher = pattern.getValue().matcher(content);
            if (matcher.find()) {

                BotConfig.getInstance().matchedPattern(pattern.getKey());

                return true;
            }
        }
        return false;
    }

    /**
     * Merges named groups from every match of every pattern, keeping the first non-blank value for
     * each name, and returns null instead of an empty result. Each name in params must be a group
     * in every pattern, or matcher.group throws IllegalArgumentException.
     */
    public static Properties match(HashMap<String, Pattern> patterns, List<String> params, String content) {
        Properties p = new Properties();
        for (Map.Entry<String, Pattern> pattern : patterns.entrySet()) {

            BotConfig.getInstance().usePattern(pattern.getKey());

            Matcher matcher = pattern.getValue().matcher(content);
            while (matcher.find()) {

                BotConfig.getInstance().matchedPattern(pattern.getKey());

                for (String param : params) {
                    if (matcher.group(param) != null
                            && !matcher.group(param).trim().isEmpty()
                            && !p.containsKey(param)) {
                        p.setProperty(param, matcher.group(param));
                    }
                }
            }
        }
        return (p.isEmpty() ? null : p);
    }

    public static ArrayList<Properties> matches(HashMap<String, Pattern> patterns, List<String> params, String content) {
        ArrayList<Properties> ps = new ArrayList<>();
        for (Map.Entry<String, Pattern> pattern : patterns.entrySet()) {

            BotConfig.getInstance().usePattern(pattern.getKey());

            Matcher matcher = pattern.getValue().matcher(content);
            while (matcher.find()) {

                // A match whose groups are all blank still adds an empty Properties.
                Properties p = new Properties();
                for (String param : params) {
                    if (matcher.group(param) != null
                            && !matcher.group(param).trim().isEmpty()
                            && !p.containsKey(param)) {
                        p.setProperty(param, matcher.group(param));
                    }
                }
                ps.add(p);
            }
            // find(0) resets the matcher and searches from the start, so a pattern counts as
            // matched once no matter how many hits it had.
            if (matcher.find(0)) {

                BotConfig.getInstance().matchedPattern(pattern.getKey());

            }
        }
        return ps;
    }

}
