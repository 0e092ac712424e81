/*
 * Describes a column's SQL type: its type codes, sizes, precision, scale, radix, character set and
 * custom fields keyed by short. Length and interval precision share one deprecated getter, which
 * both default methods read.
 */
package com.brameto.googlebigquery.serverdsiiplugin.metadata;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Map;

public interface TypeMetadata {
    public enum NumericPrecisionRadix {
        BINARY,
        DECIMAL,
        NOT_APPLICABLE
    }

    public short getSQLType();
    public int getUserDataType();
    public short getDataSourceType();
    public short getTypeVersion();
    public boolean isUnsigned();
    public long getOctetLength();
    @Deprecated
    public BigInteger getLengthOrIntervalPrecision();
    public default BigInteger getLength() {
        return getLengthOrIntervalPrecision();
    }
    /**
     * Narrows the shared BigInteger with intValue, so a value beyond int range keeps only its low
     * 32 bits.
     */
    public default int getIntervalPrecision() {
        return getLengthOrIntervalPrecision().intValue();
    }
    public Charset getCharSet();
    public long getColumnSize();
    public long getDisplaySize();
    public short getPrecision();
    public short getScale();
    public NumericPrecisionRadix getNumPrecRadix();

    public Map<Short, Object> getCustomMetadataFields();
}
