package com.brameto.googlebigquery.client.protocol.razorutils;

import com.brameto.googlebigquery.client.communication.ServerConnection;
import com.brameto.googlebigquery.client.protocol.RazorVariantKey;
import com.brameto.googlebigquery.dsi.core.impl.DSIDriver;
import com.brameto.googlebigquery.dsi.core.impl.DSIStatement;
import com.brameto.googlebigquery.dsi.core.utilities.AttributeDataMap;
import com.brameto.googlebigquery.dsi.core.utilities.PropertyLimitKeys;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;
import com.brameto.googlebigquery.dsi.exceptions.BadAttrValException;
import com.brameto.googlebigquery.dsi.exceptions.BadPropertyKeyException;
import com.brameto.googlebigquery.dsi.exceptions.IncorrectTypeException;
import com.brameto.googlebigquery.dsi.exceptions.NumericOverflowException;
import com.brameto.googlebigquery.dsi.utilities.DSIMessageKey;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.IWarningListener;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.Warning;
import com.brameto.googlebigquery.support.WarningCode;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.brameto.googlebigquery.support.exceptions.ExceptionType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * <p>
 * The StatementPropertyManager extends the PropertyManager and sets specific
 * behaviors for statement attributes. This class keeps a local cache of
 * properties to avoid round-trips to the server, and reports warnings when
 * properties are altered.
 * </p>
 *
 */

@SuppressWarnings({ "nls" })
public class StatementPropertyManager extends PropertyManager {
	private static final Map<Integer, PropertyLimitKeys> s_propertyLimitKeysMap =
			  DSIStatement.getPropertyLimitKeyMap();
	// setProperty never sends keys in this set. Since setProperty stores values only through the
	// server response, such a key is only marked retrieved.
	private final static HashSet<Integer> s_sendBlacklist = new HashSet<Integer>();

	// Properties that are never sent to the server
	static {
		s_sendBlacklist.add(4);
	}
	// Keys whose local value is treated as current, so getProperty skips the server for them.
	// clearRetrievedProperties forces a refetch.
	private final Set<Integer> m_retrievedProperties = new HashSet<Integer>();

	/**
	 * Create a PropertyManager to keep track of statement properties.
	 *
	 * @param standardProps storage for standard property values
	 * @param con a ServerConnection object
	 * @param statementId handle associated with the statement
	 * @param statement the statement holding this manager
	 * @param timeout timeout used for requests sent to the server
	 * @param logger the logger to be used by the StatementPropertyManager
	 * @param lisOtherInfo Warning listener passed in by client to be used for
	 * 			posting warnings on both passed arguments and properties set
	 * 			to lis of the current connection for malformed arguments
	 * @param initialProperties values to be set for the statement
	 */
	public StatementPropertyManager(final AttributeDataMap standardProps,
			final ServerConnection con,
			final long statementId,
			final DSIStatement statement,
			final int timeout,
			final ILogger logger,
			final IWarningListener lisOtherInfo,
			final Iterable<Entry<Integer, Variant>> initialProperties) throws ErrorException {
		// An empty receive blacklist means every standard key returned by the server is stored.
		super(standardProps, Collections.<Integer> emptySet(), statementId,
				statement, timeout, logger);
		// Marked connected at once, so later errors are thrown rather than cached and server type
		// changes fail.
		onConnectionComplete();
		assert null != con;
        initServerConnection(con);
		for (final Entry<Integer, Variant> property : initialProperties) {
			// Initial properties are always treated as standard keys.
			final RazorVariantKey key = new RazorVariantKey(property.getKey(), false);
			// Initial values are range-checked and stored locally but not sent to the server.
			trySetProperty(key, property.getValue(), lisOtherInfo);
			assert getStandardProps().contains(property.getKey());
			m_retrievedProperties.add(key.m_key);
		}
	}

	/**
	 * Removes all retrieved properties from the property cache.
	 */
	public void clearRetrievedProperties() {
	    m_retrievedProperties.clear();
	}

	/**
	 * Retrieve a statement property, getting it from the server if it has not
	 * been retrieved yet.
	 */
	@Override
	public Variant getProperty(final RazorVariantKey key, final IWarningListener lis)
			throws ErrorException {
	    LogUtilities.logFunctionEntrance(getLogger(), key);

	    // Cached diagnostics are posted, and any error thrown, before any lookup happens.
	    processDiagnostics(key, lis);
	    // A recorded error is rethrown on every get until setProperty clears it for the key.
	    if (getErrorProperties().containsKey(key)){
	    	postAndThrowErrorProperties(key, lis);
        }

		// Known but unretrieved properties are fetched and then checked against the limits.
		if (!m_retrievedProperties.contains(key.m_key) && isKnownProperty(key)) {
		    getPropertyFromServerAndSet(key, lis);
		    Variant property = getPropsToUse(key).getProperty(key.m_key);
		    if (null == property) {
                final AttributeDataMap props = getPropsToUse(key);
                // A standard key with no slot in the map is rejected. Otherwise the base lookup is
                // tried, which may fetch again.
                if (!key.m_isCustom && !props.isProperty(key.m_key)) {
                    throw new BadPropertyKeyException(2,
                        DSIMessageKey.INVALID_PROPKEY.name(), key.toString());
                }
                property = super.getProperty(key, lis);
            }
		    // The server's value goes through the same limit check and substitution as a set.
		    trySetProperty(key, property, lis);
		    m_retrievedProperties.add(key.m_key);
		    return getPropsToUse(key).getProperty(key.m_key);
		}

		final Variant property = super.getProperty(key, lis);
		if (null == property) {
            throw DSIDriver.s_DSIMessages.createGeneralException(
                DSIMessageKey.INVALID_PROPKEY.name(), key.toString(), ExceptionType.DEFAULT);
        }
		return property;
    }

	/**
	 * Called for retrieving which RazorVariantKeys correspond to properties the
	 * StatementPropertyManager has set or attempted to set.
	 *
	 * @return m_retrievedProperties a set of RazorVariantKeys
	 */
    public Set<Integer> getRetrievedProperties() {
        return Collections.unmodifiableSet(m_retrievedProperties);
    }

    /**
     * Set a statement property, sending it to the server if it is known there.
     */
	@Override
	public void setProperty(final RazorVariantKey key, final Variant value, final IWarningListener lis)
		throws ErrorException {
        LogUtilities.logFunctionEntrance(getLogger(), key, value);
        assert null != value;
        // Clears any stale error first, so a set that records no error makes the key readable
        // again.
        getErrorProperties().remove(key);
        if (isKnownProperty(key) && !s_sendBlacklist.contains(key.m_key)) {
            setPropertyOnServer(key, value, lis);
        }
        // Only keys without a recorded error are marked retrieved, so getProperty will not refetch
        // them.
        if (!getErrorProperties().containsKey(key)) {
            m_retrievedProperties.add(key.m_key);
        }
	}

	@Override
	protected boolean isKnownProperty(final RazorVariantKey key) {
		return this.getTools().isKnownStmtProp(key.m_key);
	}

	/**
	 * Returns a property to be used if an illegal value is set, or null if
	 * no other property can be found.
	 *
	 * @param key that was set
	 * @param value the property value that was set
	 * @return The value to be set, if any
	 */
	private Variant getSimilarProperty(final RazorVariantKey key,
			final Variant value) throws ErrorException{
		LogUtilities.logFunctionEntrance(getLogger(), key, value);
		try {
			// Only keys with a limit-key pair can be substituted. Others throw
			// INVALID_PROP_LIMITKEY.
			final PropertyLimitKeys keysPair = s_propertyLimitKeysMap.get(key.m_key);
			if (null == keysPair) {
				throw DSIDriver.s_DSIMessages.createGeneralException(
				    DSIMessageKey.INVALID_PROP_LIMITKEY.name(), ExceptionType.DEFAULT);
			}

			final int val = (int) value.getLong();
			long supportedVal;
			final AttributeDataMap stmtProps = getStandardProps();
			// First, check if maxVal for type is less than attr value
			Integer maxLimitKey;
			Variant maxVariantFromDS;
			maxLimitKey = keysPair.getMaxLimitkey();
			maxVariantFromDS = stmtProps.getProperty(maxLimitKey);
			supportedVal = null != maxVariantFromDS ?
					maxVariantFromDS.getLong() : val;

			// Second, check if minVal for type is greater than attr value
			long minVal;
			Variant minVariantFromDS;
			minVariantFromDS = stmtProps.getProperty(keysPair.getMinLimitkey());
			minVal = null != minVariantFromDS ?
					minVariantFromDS.getLong() : val;

			// DataEngine provided min & max values equal to each other
			if (null != maxVariantFromDS && null != minVariantFromDS
					&& supportedVal == minVal) {
				return null;
			}

			// For example, with max 100 and a value of 250 the max variant is returned; with min
			// 10 and a value of 5 the min variant is returned. Unlike in isValueSupported, a max
			// of 0 is used here.
			if (null != maxVariantFromDS && supportedVal < val) {
				return maxVariantFromDS;
			} else if (null != minVariantFromDS && minVal > val) {
				return minVariantFromDS;
			}
		} catch (IncorrectTypeException e) {
			throw DSIDriver.s_DSIMessages.createGeneralException(
			    DSIMessageKey.PROP_VALTYPE_MISMATCH.name(), ExceptionType.DEFAULT);
		} catch (NumericOverflowException e) {
			throw DSIDriver.s_DSIMessages.createGeneralException(
			    DSIMessageKey.PROP_NUMERIC_OVERFLOW.name(), ExceptionType.DEFAULT);
		}
		return null;
	}

	/**
	 * Check if this value is supported for this type by the DataSource.
	 *
	 * @param key of the property we're setting
	 * @param value being set in the property store
	 * @return true if value is supported DataSource, false otherwise
	 */
	private boolean isValueSupported(final RazorVariantKey key,
			final Variant value)  throws ErrorException {
		LogUtilities.logFunctionEntrance(getLogger(), key, value);
		final PropertyLimitKeys keysPair = s_propertyLimitKeysMap.get(key.m_key);
		boolean maxVarPresent = false;

		if (null == keysPair) {
			return true;
		}
		try {
			final long val = value.getLong();
			long supportedVal;
			final AttributeDataMap stmtProps = getStandardProps();
			Integer maxLimitKey;
			Variant maxVariantFromDS;
			// First, check if maxVal for type is less than attr value
			maxLimitKey = keysPair.getMaxLimitkey();
			maxVariantFromDS = stmtProps.getProperty(maxLimitKey);
			// A missing limit defaults to the value itself, so that bound can never reject it.
			supportedVal = val;
			if (null != maxVariantFromDS) {
				supportedVal = maxVariantFromDS.getLong();
				// A max of 0 is treated as no max at all.
				if (0L != supportedVal) {
					// A max value of 0 should be invalidated.
					maxVarPresent = true;
				}
			}
			// Second, check if minVal for type is greater than attr value
			long minVal;
			Variant minVariantFromDS;
			minVariantFromDS = stmtProps.getProperty(keysPair.getMinLimitkey());
			minVal = null != minVariantFromDS ?
					minVariantFromDS.getLong() : val;
			// If DataEngine provided min & max values equal to each other,
			// only that value is supported
			if (maxVarPresent && null != minVariantFromDS
					&& supportedVal == minVal) {
				return supportedVal == val;
			}
			// Out of range
			if (maxVarPresent && supportedVal < val) {
				return  false;
			}
			if (null != minVariantFromDS && minVal > val) {
				return false;
			}
		} catch (IncorrectTypeException e) {
			throw DSIDriver.s_DSIMessages.createGeneralException(
			    DSIMessageKey.PROP_VALTYPE_MISMATCH.name(), ExceptionType.DEFAULT);
		} catch (NumericOverflowException e) {
			throw DSIDriver.s_DSIMessages.createGeneralException(
			    DSIMessageKey.PROP_NUMERIC_OVERFLOW.name(), ExceptionType.DEFAULT);
		}
		return true;
	}

	/**
	 * Attempt to set a property and throw an error if cannot.
	 *
	 * @param key of the property attempting to be set
	 * @param value to attempt to set
	 * @param lis for posting warnings, may be null
	 */
	private void trySetProperty(final RazorVariantKey key,
			final Variant value,
			final IWarningListener lis) throws ErrorException {
		LogUtilities.logFunctionEntrance(getLogger(), key, value);
		// A supported value is stored as is. Otherwise it is replaced by the nearest limit and a
		// warning is posted. If no limit applies, BadAttrValException is thrown.
		if (isValueSupported(key, value)) {
			doSetProperty(key, value);
		} else if (null == getSimilarProperty(key, value)) {
				throw new BadAttrValException(2,
						DSIMessageKey.BAD_ATTR_VAL.name(),
						new String[] {key.toString(), value.toString()});
		} else {
			// No exception thrown when setting statement properties
			doSetProperty(key, getSimilarProperty(key, value));
			// lis is null when only the value is adjusted silently.
			if (null != lis) {
				lis.postWarning(
						new Warning(WarningCode.OPTIONAL_VALUE_CHANGED,
						2,
						DSIMessageKey.OPTIONAL_VAL_CHANGED.name(),
						new String[] {key.toString(), value.toString()}));
			}
		}
	}
}
