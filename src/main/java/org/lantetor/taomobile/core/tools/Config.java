/*
 * Holds app-wide constant strings for other classes: a backend base address, two further endpoint
 * addresses and a server identifier.
 */
package org.lantetor.taomobile.core.tools;

public class Config {

    public static final String URL_BACKEND = "https://appserver.service.example/";
    public static final String URL_MINDELEVATOR = "https://interactives.service.example/interactives/all/mind-elevator/analyze_sentiment.php";
    public static final String URL_MINDELEVATOR_TO_LRS = "https://interactives.service.example/interactives/all/mind-elevator/analyze_sentiment.php";

    public static final String FIREBASE_SERVER_ID = "YOUR_FIREBASE_SERVER_ID";
}
