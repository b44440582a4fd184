/*
 * Holds the app's shared settings and integer codes as static members. The top-level fields are
 * public and non-final, so any code can read or reassign them at run time. The nested classes hold
 * fixed codes that callers compare only within one group.
 */
package com.elnemex.utility;

/**
 * App-wide constants. SERVER is read from the "pinevent.server" setting so that the app and its
 * tests point at the backend on this machine.
 */
public class Constants {

    /**
     * Both properties are read once, when the class is first initialized, so a property set after
     * that changes nothing unless the field itself is reassigned.
     */
    public static String SERVER = System.getProperty("pinevent.server", "http://127.0.0.1:8089");
    /** The QR chart service, from the "chart.api" setting. */
    public static String CHART = System.getProperty("chart.api", "https://chart.apis.google.com/chart");
    public static String api = "11";
    public static int os = 1;
    public static String language = "it";
    public static String idApp = "com.elnemex.pinevent";

    /**
     * Codes only mean something inside their own group: MAIN_ACTIVITY is 1 in two groups, and 1
     * also names SINGLE_EVENTS and LIST_EVENTS.
     */
    public static class singleMultiEvents {
        public static final int SINGLE_EVENTS = 1;
        public static final int MULTI_EVENTS = 2;
    }

    public static class tipoActivity {
        public static final int MAIN_ACTIVITY = 1;
        public static final int OTHER_ACTIVITY = 2;
    }

    public static class parentOfSchedaEventoFragment {
        public static final int MAIN_ACTIVITY = 1;
    }

    public static class tipoEventi {
        public static final int WEBINAR4 = 4;
        public static final int WEBINAR7 = 7;
    }

    public static class sourceFunctions {
        public static final int LIST_EVENTS = 1;
        public static final int EVENT_DETAIL = 2;
    }
}
