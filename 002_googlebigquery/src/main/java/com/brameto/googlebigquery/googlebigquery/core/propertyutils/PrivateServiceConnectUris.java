/*
 * Holds the base endpoint URLs a connection uses for each Google service, starting from built-in
 * defaults that a comma-separated "KEY=value" property string can override. parseUris splits that
 * string, derives a universe domain from each value, stores the value through setUri after a
 * format check, and finally requires every derived domain to equal the first one. The per-instance
 * baseUrls map is the state that the setters write and the getters read. Static helpers extract
 * and compare universe domains and swap a domain inside a URI's host.
 */
package com.brameto.googlebigquery.googlebigquery.core.propertyutils;

import com.google.api.gax.httpjson.HttpJsonStatusCode;
import com.google.api.gax.rpc.StatusCode;
import com.google.api.gax.rpc.UnauthenticatedException;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class PrivateServiceConnectUris {
    public static final String DEFAULT_STS_URI = "https://sts.googleapis.com";
    public static final String DEFAULT_ACCOUNTS_URI = "https://accounts.google.com";
    public static final String DEFAULT_IAM_CREDS_URI = "https://iamcredentials.googleapis.com";
    public static final String DEFAULT_OAUTH2_URI = "https://oauth2.googleapis.com";


    /**
     * Keys compare case-insensitively, so "oauth2", "OAuth2" and "OAUTH2" all resolve to OAUTH2;
     * surrounding spaces are not ignored.
     */
    private static final Map<String, GoogleUriEnum> s_nameToUri = initialiseNameToUriMap();
    private static final List<String> s_validUrlNames = initialiseValidUrlNames();

    // Regex patterns for URL matching
    private static final Pattern REGEX_URLS_PATTERN = Pattern.compile("^https://.+", Pattern.CASE_INSENSITIVE);

    private static final String PSC_SEPARATOR = ".p.";
    private static final String DOT_SEPARATOR = ".";

    /**
     * Filled with defaults in the constructor and changed only through setUri; SERVER_NAME has no
     * default, so its entry is absent until set.
     */
    private final Map<GoogleUriEnum, String> baseUrls;
    private final ILogger logger;

    /**
     * Seeds every service except SERVER_NAME; READ_API and WRITE_API defaults are host:port pairs,
     * not URLs, matching the separate pattern setUri applies to them.
     */
    private static Map<GoogleUriEnum, String> initializeDefaultUris() {
        Map initialUrls = new HashMap<GoogleUriEnum, String>();

        initialUrls.put(GoogleUriEnum.OAUTH2, DEFAULT_OAUTH2_URI);
        initialUrls.put(GoogleUriEnum.STS, DEFAULT_STS_URI);
        initialUrls.put(GoogleUriEnum.ACCOUNTS, DEFAULT_ACCOUNTS_URI);
        initialUrls.put(GoogleUriEnum.BIGQUERY, "https://bigquery.googleapis.com/");
        initialUrls.put(GoogleUriEnum.IAM_CREDS, DEFAULT_IAM_CREDS_URI);
        initialUrls.put(GoogleUriEnum.READ_API, DEFAULT_READ_URI);
        initialUrls.put(GoogleUriEnum.WRITE_API, DEFAULT_WRITE_URI);

        return initialUrls;
    }

    private static final String DEFAULT_READ_URI = "bigquerystorage.googleapis.com:443";
    private static final String DEFAULT_WRITE_URI = "bigquerystorage.googleapis.com:443";
    private static final Pattern REGEX_READ_API_URLS_PATTERN = Pattern.compile("^(?!http).+:\\d{2,}", Pattern.CASE_INSENSITIVE);

    private static Map<String, GoogleUriEnum> initialiseNameToUriMap() {
        Map<String, GoogleUriEnum> nameToUri = new TreeMap<String, GoogleUriEnum>(String.CASE_INSENSITIVE_ORDER);

        nameToUri.put(GoogleUriEnum.SERVER_NAME.name(), GoogleUriEnum.SERVER_NAME);
        nameToUri.put(GoogleUriEnum.OAUTH2.name(), GoogleUriEnum.OAUTH2);
        nameToUri.put(GoogleUriEnum.STS.name(), GoogleUriEnum.STS);
        nameToUri.put(GoogleUriEnum.BIGQUERY.name(), GoogleUriEnum.BIGQUERY);
        nameToUri.put(GoogleUriEnum.READ_API.name(), GoogleUriEnum.READ_API);
        nameToUri.put(GoogleUriEnum.WRITE_API.name(), GoogleUriEnum.WRITE_API);
        nameToUri.put(GoogleUriEnum.ACCOUNTS.name(), GoogleUriEnum.ACCOUNTS);
        nameToUri.put(GoogleUriEnum.IAM_CREDS.name(), GoogleUriEnum.IAM_CREDS);

        return nameToUri;
    }

    private static List<String> initialiseValidUrlNames() {
        List<String> validUrlNames = new ArrayList<String>();

        GoogleUriEnum[] validUrlValues = GoogleUriEnum.values();

        for (GoogleUriEnum validUrlValue : validUrlValues) {
            validUrlNames.add(validUrlValue.name());
        }

        return validUrlNames;
    }

    /**
     * The checked exception lets parseUris log and skip an unknown key instead of failing the
     * whole property string.
     */
    private static GoogleUriEnum getUriFromName(String uriName) throws InvalidUriNameException {
        if (!s_nameToUri.containsKey(uriName)) {
            throw new InvalidUriNameException(uriName);
        }

        return s_nameToUri.get(uriName);
    }

    /**
     * Extracts the universe domain from a PSC endpoint URI.
     */
    public static String getUniverseDomainFromUri(String uriString) {
        return getUniverseDomainFromUri(URI.create(uriString));
    }

    /**
     * Extracts the universe domain from a PSC endpoint URI.
     */
    public static String getUniverseDomainFromUri(URI uri) {
        String authority = uri.getAuthority();
        
        // PSC endpoints: everything after ".p."; otherwise everything after the first dot
        if (authority.contains(PSC_SEPARATOR)) {
            return authority.substring(authority.indexOf(PSC_SEPARATOR) + PSC_SEPARATOR.length());
        } else if (authority.contains(DOT_SEPARATOR)) {
            return authority.substring(authority.indexOf(DOT_SEPARATOR) + DOT_SEPARATOR.length());
        }
        
        return authority;
    }

    /**
     * Validates that two universe domains match.
     * Throws UnauthenticatedException if domains don't match.
     */
    public static void validateUniverseDomain(String expected, String actual) 
            throws UnauthenticatedException {
        // Comparison is exact and case-sensitive, so "googleapis.com" and "GoogleAPIs.com" count
        // as different domains.
        if (!expected.equals(actual)) {
            throw new UnauthenticatedException(
                new Throwable(String.format(
                    "Universe domain `%s` does not match `%s`.", 
                    expected, actual)),
                HttpJsonStatusCode.of(StatusCode.Code.UNAUTHENTICATED),
                false);
        }
    }

    /**
     * Replaces the domain in a URI with a new domain.
     */
    public static URI replaceDomain(URI uri, String fromDomain, String toDomain) 
            throws URISyntaxException {
        // Equal domains return the same URI instance; otherwise every occurrence of fromDomain in
        // the host is replaced, and scheme, user info, port, path, query and fragment are carried
        // over.
        if (fromDomain.equals(toDomain)) {
            return uri;
        }
        
        return new URI(
            uri.getScheme(),
            uri.getUserInfo(),
            uri.getHost().replace(fromDomain, toDomain),
            uri.getPort(),
            uri.getPath(),
            uri.getQuery(),
            uri.getFragment());
    }

    /**
     * Constructs a new PrivateServiceConnectUris object with default base
     * URLs.
     * 
     * @param logger Used for logging during URL assignment.
     */
    public PrivateServiceConnectUris(ILogger logger) {
        this.logger = logger;
        baseUrls = initializeDefaultUris();
    }

    /**
     * A null or empty string leaves every default in place. Each entry is stored as soon as it is
     * read, so a later format error or the final domain mismatch throws after earlier entries have
     * already changed baseUrls.
     */
    public void parseUris(String pscUris) throws ErrorException, UriListMalformedException {
        LogUtilities.logFunctionEntrance(this.logger, pscUris);
        if (pscUris == null || pscUris.isEmpty()) {
            return;
        }

        // An empty entry, as in "a=b,,c=d", splits into one part and is rejected as malformed
        // below.
        String[] providedUrls = pscUris.split(",");

        List<String> validUrls = new ArrayList<>();
        for (String providedUrl : providedUrls) {
            String[] keyValuePair = providedUrl.split("=");

            // A value that itself contains "=" splits into more than two parts and is rejected
            // too.
            if (keyValuePair.length != 2) {
                throw new UriListMalformedException();
            }
            
            // READ_API/WRITE_API values are host:port rather than full URIs
            if ("READ_API".equalsIgnoreCase(keyValuePair[0]) || "WRITE_API".equalsIgnoreCase(keyValuePair[0])) {
                // For "bq-x.p.googleapis.com:443" the port is dropped, the host splits into five
                // labels and the last two give "googleapis.com". A host with no dot has one label,
                // so index length-2 is -1 and an ArrayIndexOutOfBoundsException is thrown.
                String readWriteHostname = keyValuePair[1].split(":")[0]; // Remove port
                String[] parts = readWriteHostname.split("\\.");
                
                // Keep the last two labels of the host name
                String universe = parts[parts.length - 2];
                String tld = parts[parts.length - 1];
                validUrls.add(universe + DOT_SEPARATOR + tld);
            } else {
                // Other endpoints are full URIs
                try {
                    // URI.create throws IllegalArgumentException on syntax errors; such an entry
                    // is neither stored nor counted in the domain check.
                    URI pscUri = URI.create(keyValuePair[1]);
                    validUrls.add(getUniverseDomainFromUri(pscUri));
                } catch (IllegalArgumentException e) {
                    LogUtilities.logWarning("Invalid URI format for value: " + keyValuePair[1] + ". Skipping this entry.", this.logger);
                    continue;
                }
            }

            try {
                // The domain was already added above, so an entry whose key is unknown is still
                // compared in the domain check even though its value is never stored.
                GoogleUriEnum uriName = getUriFromName(keyValuePair[0]);

                setUri(uriName, keyValuePair[1]);
            } catch (InvalidUriNameException iune) {
                LogUtilities.logWarning("Unsupported URL identifier " + iune.getUriName() +
                                " (case-insensitive). Ignoring.", 
                                this.logger);
            }
        }

        // Validate all universe domains match
        if (!validUrls.isEmpty()) {
            // Each domain is compared with the first entry's; with "googleapis.com",
            // "googleapis.com" and "example.com" the third comparison fails and parsing ends with
            // an error.
            String firstUniverse = validUrls.get(0);
            for (int i = 1; i < validUrls.size(); i++) {
                try {
                    validateUniverseDomain(firstUniverse, validUrls.get(i));
                } catch (UnauthenticatedException e) {
                    LogUtilities.logWarning("Domain validation failed: " + e.getMessage(), this.logger);
                    // The unauthenticated error is turned into the driver's connection-option
                    // error so callers see one exception type for bad PSC settings.
                    throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_OPTION_GET_ERR.name(),
                            "PSC end points do not share the same universe domain.");
                }
            }
        }
    }

    /**
     * Storage-API keys must be host:port values, while every other key needs an https URL; a
     * rejected value throws before the map changes, and returning this lets setter calls be
     * chained.
     */
    protected PrivateServiceConnectUris setUri(GoogleUriEnum key, String value)
            throws ErrorException {
        if (key == GoogleUriEnum.READ_API || key == GoogleUriEnum.WRITE_API) {
            if (!REGEX_READ_API_URLS_PATTERN.matcher(value).find()) {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_OPTION_GET_ERR.name(),
                        "Read API PSC end point does not have correct value.");
            }
        } else if (!REGEX_URLS_PATTERN.matcher(value).find()) {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_OPTION_GET_ERR.name(),
                    "PSC end point does not have correct value.");
        }
        baseUrls.put(key, value);
        return this;

    }

    /**
     * Returns null until a SERVER_NAME entry is parsed or set, since no default exists for it.
     */
    public String getServerNameUri() {
        return this.baseUrls.get(GoogleUriEnum.SERVER_NAME);
    }

    public PrivateServiceConnectUris setServerNameUri(String serverNameUri)
            throws ErrorException {
        return this.setUri(GoogleUriEnum.SERVER_NAME, serverNameUri);
    }

    public String getOAuth2Uri() {
        return this.baseUrls.get(GoogleUriEnum.OAUTH2);
    }

    public PrivateServiceConnectUris setOAuth2Uri(String oAuth2Uri)
            throws ErrorException {
        return this.setUri(GoogleUriEnum.OAUTH2, oAuth2Uri);
    }

    public String getStsUri() {
        return this.baseUrls.get(GoogleUriEnum.STS);
    }

    public PrivateServiceConnectUris setStsUri(String stsUri) throws ErrorException {
        return this.setUri(GoogleUriEnum.STS, stsUri);
    }

    public String getBigQueryUri() {
        return this.baseUrls.get(GoogleUriEnum.BIGQUERY);
    }

    public PrivateServiceConnectUris setBigQueryUri(String bigQueryUri)
            throws ErrorException {
        return this.setUri(GoogleUriEnum.BIGQUERY, bigQueryUri);
    }

    public String getReadApiUri() {
        return this.baseUrls.get(GoogleUriEnum.READ_API);
    }

    public PrivateServiceConnectUris setReadApiUri(String readApiUri)
            throws ErrorException {
        return this.setUri(GoogleUriEnum.READ_API, readApiUri);
    }

    public String getWriteApiUri() {
        return this.baseUrls.get(GoogleUriEnum.WRITE_API);
    }

    public PrivateServiceConnectUris setWriteApiUri(String writeApiUri)
            throws ErrorException {
        return this.setUri(GoogleUriEnum.WRITE_API, writeApiUri);
    }

    public String getAccountsUri() {
        return this.baseUrls.get(GoogleUriEnum.ACCOUNTS);
    }

    public PrivateServiceConnectUris setAccountsUri(String accountsUri)
            throws ErrorException {
        return this.setUri(GoogleUriEnum.ACCOUNTS, accountsUri);
    }

    public String getIamUri() {
        return this.baseUrls.get(GoogleUriEnum.IAM_CREDS);
    }

    public PrivateServiceConnectUris setIamUri(String iamUri)
            throws ErrorException {
        return this.setUri(GoogleUriEnum.IAM_CREDS, iamUri);
    }

    /**
     * The constant names double as the property keys accepted by parseUris, matched without regard
     * to case.
     */
    enum GoogleUriEnum {
        SERVER_NAME,
        OAUTH2,
        STS,
        BIGQUERY,
        READ_API,
        WRITE_API,
        ACCOUNTS,
        IAM_CREDS;
    }

    /**
     * Carries the rejected key so the warning logged in parseUris can name it.
     */
    private static class InvalidUriNameException extends Exception {
        private final String uriName;

        public InvalidUriNameException(String uriName) {
            this.uriName = uriName;
        }

        public String getUriName() {
            return this.uriName;
        }
    }

    /**
     * Raised when an entry does not split into exactly one key and one value; the code 101 and
     * message key come from the driver's error catalogue.
     */
    public static class UriListMalformedException extends GeneralException {
        private final static String ERR_KEY = "BQ_PSC_URI_LIST_MALFORMED";
        private final static String ERR_MSG = "Each property must be of the form key=value, and properties must be separated by commas (,).";

        public UriListMalformedException() {
            super(101, ERR_KEY, new String[]{ERR_MSG});
        }
    }
}
