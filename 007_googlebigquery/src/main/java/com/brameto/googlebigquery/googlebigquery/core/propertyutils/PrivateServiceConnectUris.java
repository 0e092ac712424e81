/*
 * Holds the endpoint URLs used for Private Service Connect access, keyed by a fixed set of
 * endpoint names. It starts from built-in defaults, which can be overridden by a comma-separated
 * name=value property string or by individual setters. parseUris splits the string, resolves each
 * name case-insensitively through getUriFromName, and passes the pair to setUri, which checks the
 * value against a pattern before storing it in the instance map. Unknown names are logged and
 * skipped, while a malformed pair or an invalid value stops parsing with an exception. The getters
 * read straight from the same map, so they return the defaults until a value is set.
 */
package com.brameto.googlebigquery.googlebigquery.core.propertyutils;

import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.GeneralException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrivateServiceConnectUris {
	private static final String DEFAULT_OAUTH2_URI = "https://oauth2.googleapis.com";
	private static final String DEFAULT_STS_URI = "https://sts.googleapis.com";
	private static final String DEFAULT_ACCOUNTS_URI = "https://accounts.google.com";

	/**
	 * Per-instance endpoint map, filled with defaults in the constructor and changed only through
	 * setUri; SERVER_NAME has no default, so its getter returns null until it is set.
	 */
	private final Map<GoogleUriEnum, String> baseUrls;

	private final ILogger logger;

	/**
	 * Lookup from endpoint name to enum, built with a case-insensitive ordering so "oauth2" and
	 * "OAuth2" both find OAUTH2.
	 */
	private static final Map<String, GoogleUriEnum> s_nameToUri = initialiseNameToUriMap();
	/**
	 * Enum names in declaration order, used only to check whether a name is known before the map
	 * lookup.
	 */
	private static final List<String> s_validUrlNames = initialiseValidUrlNames();

	private static final Pattern REGEX_URLS_PATTERN = Pattern.compile("^https://.+", Pattern.CASE_INSENSITIVE);
	private static final Pattern REGEX_READ_API_URLS_PATTERN = Pattern.compile("^(?!http).+:\\d{2,}", Pattern.CASE_INSENSITIVE);

	/**
	 * Thrown by parseUris when an entry does not split into exactly one name and one value; it
	 * always carries the same fixed message.
	 */
	public static class UriListMalformedException extends GeneralException {
		private static final String ERR_KEY = "BQ_PSC_URI_LIST_MALFORMED";
		private static final String ERR_MSG = "Each property must be of the form key=value, and properties must be separated by commas (,).";

		public UriListMalformedException() {
			super(101, ERR_KEY, new String[] { ERR_MSG });
		}
	}

	enum GoogleUriEnum {
		SERVER_NAME,
		OAUTH2,
		STS,
		BIGQUERY,
		READ_API,
		ACCOUNTS
	}

	/**
	 * READ_API defaults to an empty string rather than being absent, so its getter returns ""
	 * until overridden, and this default is never checked against the Read API pattern.
	 */
	private static Map<GoogleUriEnum, String> initializeDefaultUris() {
		final Map<GoogleUriEnum, String> urls = new HashMap<>();

		// This is where we set the defaults.
		urls.put(GoogleUriEnum.OAUTH2, DEFAULT_OAUTH2_URI);
		urls.put(GoogleUriEnum.STS, DEFAULT_STS_URI);
		urls.put(GoogleUriEnum.ACCOUNTS, DEFAULT_ACCOUNTS_URI);
		urls.put(GoogleUriEnum.BIGQUERY, "https://bigquery.googleapis.com/");
		urls.put(GoogleUriEnum.READ_API, "");
		return urls;
	}

	private static Map<String, GoogleUriEnum> initialiseNameToUriMap() {
		// Make this map case-insensitive, i.e. "oauth2" should map to OAUTH2
		final Map<String, GoogleUriEnum> urls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		urls.put(GoogleUriEnum.SERVER_NAME.name(), GoogleUriEnum.SERVER_NAME);
		urls.put(GoogleUriEnum.OAUTH2.name(), GoogleUriEnum.OAUTH2);
		urls.put(GoogleUriEnum.STS.name(), GoogleUriEnum.STS);
		urls.put(GoogleUriEnum.BIGQUERY.name(), GoogleUriEnum.BIGQUERY);
		urls.put(GoogleUriEnum.READ_API.name(), GoogleUriEnum.READ_API);
		urls.put(GoogleUriEnum.ACCOUNTS.name(), GoogleUriEnum.ACCOUNTS);

		return urls;
	}

	private static List<String> initialiseValidUrlNames() {
		final List<String> validNames = new ArrayList<>();
		for (GoogleUriEnum uri : GoogleUriEnum.values()) {
			validNames.add(uri.name());
		}

		return validNames;
	}

	/**
	 * Throws for unknown names instead of returning null, so the lookup in the case-insensitive
	 * map below always finds an entry.
	 */
	private static GoogleUriEnum getUriFromName(String uriName) throws InvalidUriNameException {
		// Names are matched case-insensitively
		if (s_validUrlNames.stream().noneMatch(uriName::equalsIgnoreCase)) {
			throw new InvalidUriNameException(uriName);
		}

		return s_nameToUri.get(uriName);
	}

	public PrivateServiceConnectUris(ILogger logger) {
		this.logger = logger;
		baseUrls = initializeDefaultUris();
	}

	/*
	 * Takes a string in the form: UR1_NAME=URL1_VAL,URL2_NAME=URL2_VAL... and sets the URIs
	 * Throws an exception if the string is ill-formed.
	 * If an unknown urlName is specified, a warning is logged.
	 */
	public void parseUris(String propertyStr) throws UriListMalformedException, ErrorException {
		LogUtilities.logFunctionEntrance(logger, propertyStr);
		// An empty string leaves all defaults in place; a null string is not handled here and
		// fails on this call.
		if (propertyStr.isEmpty()) {
			// The default should be set by now, so nothing to do
			return;
		}

		final String[] uriSettings = propertyStr.split(",");
		for (String uriSetting : uriSettings) {
			final String[] uriNameAndUri = uriSetting.split("=");
			if (uriNameAndUri.length != 2) {
				throw new UriListMalformedException();
			}

			// Get the name from the string and update the uri map
			try {
				// A validation failure in setUri propagates out of the loop, and entries applied
				// earlier from the same string stay stored.
				setUri(getUriFromName(uriNameAndUri[0]), uriNameAndUri[1]);
			} catch (InvalidUriNameException ex) {
				// An unknown name is not an error: it is logged as a warning and the next entry is
				// processed.
				LogUtilities.logWarning(
						"Unsupported URL identifier " + ex.getUriName() + " (case-insensitive). Ignoring.", logger);
			}

		}
	}

	/*
	 * Validates the URI for the given endpoint before storing it.
	 */
	protected PrivateServiceConnectUris setUri(GoogleUriEnum uriName, String uri) throws ErrorException {
		// The pattern depends on the endpoint: READ_API uses a host:port form, and every other
		// endpoint, including SERVER_NAME, must be an https URL.
		if (uriName == GoogleUriEnum.READ_API) {
			Matcher matcher = REGEX_READ_API_URLS_PATTERN.matcher(uri);
			if (!matcher.find()) {
				throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_OPTION_GET_ERR.name(), "Read API PSC end point does not have correct value.");
			}
		} else {
			Matcher matcher = REGEX_URLS_PATTERN.matcher(uri);
			if (!matcher.find()) {
				throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_OPTION_GET_ERR.name(), "PSC end point does not have correct value.");
			}
		}

		// Reached only after validation passes, so a rejected value never replaces the current or
		// default value.
		baseUrls.put(uriName, uri);
		// Returning this lets the public setters be chained.
		return this;
	}

	public String getServerNameUri() {
		return baseUrls.get(GoogleUriEnum.SERVER_NAME);
	}

	public PrivateServiceConnectUris setServerNameUri(String serverName) throws ErrorException {
		return setUri(GoogleUriEnum.SERVER_NAME, serverName);
	}

	public String getOAuth2Uri() {
		return baseUrls.get(GoogleUriEnum.OAUTH2);
	}

	public PrivateServiceConnectUris setOAuth2Uri(String oauth2Uri) throws ErrorException {
		return setUri(GoogleUriEnum.OAUTH2, oauth2Uri);
	}

	public String getStsUri() {
		return baseUrls.get(GoogleUriEnum.STS);
	}

	public PrivateServiceConnectUris setStsUri(String stsUri) throws ErrorException {
		return setUri(GoogleUriEnum.STS, stsUri);
	}

	public String getBigQueryUri() {
		return baseUrls.get(GoogleUriEnum.BIGQUERY);
	}

	public PrivateServiceConnectUris setBigQueryUri(String bqUri) throws ErrorException {
		return setUri(GoogleUriEnum.BIGQUERY, bqUri);
	}

	public String getReadApiUri() {
		return baseUrls.get(GoogleUriEnum.READ_API);
	}

	public PrivateServiceConnectUris setReadApiUri(String readApiUri) throws ErrorException {
		return setUri(GoogleUriEnum.READ_API, readApiUri);
	}

	public String getAccountsUri() {
		return baseUrls.get(GoogleUriEnum.ACCOUNTS);
	}

	public PrivateServiceConnectUris setAccountsUri(String accountsUri) throws ErrorException {
		return setUri(GoogleUriEnum.ACCOUNTS, accountsUri);
	}

	private static class InvalidUriNameException extends Exception {
		private final String uriName;

		public InvalidUriNameException(String uriName) {
			this.uriName = uriName;
		}

		public String getUriName() {
			return uriName;
		}
	}

}
