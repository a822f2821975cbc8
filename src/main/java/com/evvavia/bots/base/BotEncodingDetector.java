package com.evvavia.bots.base;

import org.mozilla.universalchardet.UniversalDetector;

public final class BotEncodingDetector {

    /**
     * Returns the detected charset name, or null when none is detected.
     */
    public static String detector(byte[] data) {
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(data, 0, data.length);
        detector.dataEnd();
        return detector.getDetectedCharset();
    }

}
