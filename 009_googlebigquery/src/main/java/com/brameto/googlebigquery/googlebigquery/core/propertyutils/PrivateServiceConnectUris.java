/*
 * Holds the base endpoint URIs the driver uses for each Google service, keyed by GoogleUriEnum and
 * prefilled with public defaults for OAuth2, STS, accounts and BigQuery. parseUris reads a
 * comma-separated key=value list, resolves each key case-insensitively against the enum names and
 * overwrites the matching entry. Unknown keys only log a warning, while pairs not of the form
 * key=value throw. The typed getters, the chainable setters and parseUris all work on the same
 * per-instance map, so a value parsed or set later replaces an earlier one.
 */
package com.brameto.googlebigquery.googlebigquery.core.propertyutils;

import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class PrivateServiceConnectUris {
    private static final String DEFAULT_OAUTH2_URI = "https://oauth2.googleapis.com";
    private static final String DEFAULT_STS_URI = "https://sts.googleapis.com";
    private static final String DEFAULT_ACCOUNTS_URI = "https://accounts.google.com";

    private final ILogger logger;
    /**
     * Per-instance and mutable. SERVER_NAME has no default, so getServerNameUri returns null until
     * a value is parsed or set.
     */
    private final Map<GoogleUriEnum, String> baseUrls ;

    enum GoogleUriEnum {
        SERVER_NAME,
        OAUTH2,
        STS,
        BIGQUERY,
        READ_API,
        ACCOUNTS;
    }

    private static Map<GoogleUriEnum, String> initializeDefaultUris() {
        Map<GoogleUriEnum, String> urls = new HashMap<>();
        urls.put(GoogleUriEnum.OAUTH2, DEFAULT_OAUTH2_URI);
        urls.put(GoogleUriEnum.STS, DEFAULT_STS_URI);
        urls.put(GoogleUriEnum.ACCOUNTS, DEFAULT_ACCOUNTS_URI);
        urls.put(GoogleUriEnum.BIGQUERY, "https://bigquery.googleapis.com/");
        urls.put(GoogleUriEnum.READ_API, "");
        return urls;
    }

    /**
     * Case-insensitive lookup, so "sts", "Sts" and "STS" all map to STS.
     */
    private static final Map<String, GoogleUriEnum> s_nameToUri = initialiseNameToUriMap();
    /**
     * Upper-case enum names, used to check a key before the map lookup.
     */
    private static final List<String> s_validUrlNames = initialiseValidUrlNames();

    private static Map<String, GoogleUriEnum> initialiseNameToUriMap() {
        TreeMap<String, GoogleUriEnum> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        map.put(GoogleUriEnum.SERVER_NAME.name(), GoogleUriEnum.SERVER_NAME);
        map.put(GoogleUriEnum.OAUTH2.name(), GoogleUriEnum.OAUTH2);
        map.put(GoogleUriEnum.STS.name(), GoogleUriEnum.STS);
        map.put(GoogleUriEnum.BIGQUERY.name(), GoogleUriEnum.BIGQUERY);
        map.put(GoogleUriEnum.READ_API.name(), GoogleUriEnum.READ_API);
        map.put(GoogleUriEnum.ACCOUNTS.name(), GoogleUriEnum.ACCOUNTS);
        return map;
    }

    private static List<String> initialiseValidUrlNames() {
        List<String> names = new ArrayList<>();
        for (GoogleUriEnum google_uri : GoogleUriEnum.values()) {
            names.add(google_uri.name());
        }
        return names;
    }

    /**
     * A key is accepted only if its upper-cased form exactly matches an enum name. Spaces are not
     * trimmed, so " sts" is rejected. Locale.ROOT makes "read_api" upper-case the same way under
     * every default locale.
     */
    private static GoogleUriEnum getUriFromName(String name) throws InvalidUriNameException {
        // Identifiers are matched case-insensitively against the enum names.
        if (s_validUrlNames.contains(name.toUpperCase(Locale.ROOT))) {
            return s_nameToUri.get(name);
        }
        throw new InvalidUriNameException(name);
    }

    /**
     * Checked exception used only to carry the rejected key from getUriFromName back to parseUris
     * for the warning.
     */
    private static class InvalidUriNameException extends Exception {

        private final String uriName;

        public InvalidUriNameException(String name) {
            this.uriName = name;
        }

        public String getUriName() {
            return uriName;
        }
    }

    public static class UriListMalformedException extends GeneralException {
        private static final String ERR_KEY = "BQ_PSC_URI_LIST_MALFORMED";
        private static final String ERR_MSG = "Each property must be of the form key=value, and properties must be separated by commas (,).";

        public UriListMalformedException() {
            super(
                    101, ERR_KEY, new String[]{ERR_MSG});
        }
    }
    public PrivateServiceConnectUris(ILogger logger) {
        this.logger = logger;
        this.baseUrls = initializeDefaultUris();
    }
    public void parseUris(String uriList) throws UriListMalformedException {
        LogUtilities.logFunctionEntrance(logger, uriList);
        // An empty list leaves every default in place; a null argument throws NullPointerException
        // at this call.
        if (uriList.isEmpty()) {
            return;
        }

        // Trailing empty pieces are dropped by split, so "sts=a," is one pair. An empty piece in
        // the middle, as in "sts=a,,oauth2=b", reaches the length check as a single element and
        // throws.
        String[] uris = uriList.split(",");

        for (String pair : uris) {
            String[] kv = pair.split("=");

            // Exactly one '=' is required: "sts=a=b" splits into three parts and "sts=" into one,
            // so both throw, and pairs earlier in the list have already been stored by then.
            if (kv.length != 2) {
                throw new UriListMalformedException();
            } else {
                try {
                    setUri(getUriFromName(kv[0]), kv[1]);
                } catch (InvalidUriNameException invalidUriNameException) {
                    // An unknown key is skipped instead of failing the whole list, and later pairs
                    // are still applied.
                    LogUtilities.logWarning(
                            "Unsupported URL identifier " + invalidUriNameException.getUriName() + " (case-insensitive). "
                                    + "Ignoring.",
                            logger
                    );
                }
            }
        }
    }
    /**
     * Shared by parseUris and every typed setter; it returns this so calls can be chained.
     */
    protected PrivateServiceConnectUris setUri(GoogleUriEnum uriEnum, String uri) {
        baseUrls.put(uriEnum, uri);
        return this;
    }

    public String getServerNameUri() {
        return baseUrls.get(GoogleUriEnum.SERVER_NAME);
    }

    public PrivateServiceConnectUris setServerNameUri(String uri) {
        return setUri(GoogleUriEnum.SERVER_NAME, uri);
    }

    public String getOAuth2Uri() {
        return baseUrls.get(GoogleUriEnum.OAUTH2);
    }

    public PrivateServiceConnectUris setOAuth2Uri(String uri) {
        return setUri(GoogleUriEnum.OAUTH2, uri);
    }

    public String getStsUri() {
        return baseUrls.get(GoogleUriEnum.STS);
    }

    public PrivateServiceConnectUris setStsUri(String uri) {
        return setUri(GoogleUriEnum.STS, uri);
    }

    public String getBigQueryUri() {
        return baseUrls.get(GoogleUriEnum.BIGQUERY);
    }

    public PrivateServiceConnectUris setBigQueryUri(String uri) {
        return setUri(GoogleUriEnum.BIGQUERY, uri);
    }

    public String getReadApiUri() {
        return baseUrls.get(GoogleUriEnum.READ_API);
    }

    public PrivateServiceConnectUris setReadApiUri(String uri) {
        return setUri(GoogleUriEnum.READ_API, uri);
    }

    public String getAccountsUri() {
        return baseUrls.get(GoogleUriEnum.ACCOUNTS);
    }

    public PrivateServiceConnectUris setAccountsUri(String uri) {
        return setUri(GoogleUriEnum.ACCOUNTS, uri);
    }

}
