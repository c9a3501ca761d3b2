/*
 * Reports whether a URL answers with a status from 100 to 399 or 405; any exception while
 * connecting or reading the status yields false, including a non-HTTP URL failing the cast.
 */
package com.normenix.util.http;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPing {

    public static boolean isAlive(URL url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            int code = conn.getResponseCode();
            // A 405 still proves the server replied, only rejecting the default GET method.
            if (code == HttpURLConnection.HTTP_BAD_METHOD || (code >= 100 && code < 400)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

}
