package com.brameto.googlebigquery.client.protocol;

import com.brameto.googlebigquery.dsi.dataengine.utilities.TypeMetadata;
import com.brameto.googlebigquery.support.Pair;

import java.util.HashMap;

/**
 * Wire type codes for column data types. Each entry pairs its wire code with a
 * SQL type and a category; numeric types are additionally distinguished by
 * whether they are signed, so lookups from TypeMetadata consider the sign for
 * numeric types only.
 */
public enum TDWType {
    CHAR(39, 1, TypeCategory.General),
    VARCHAR(40, 12, TypeCategory.General),
    LONGVARCHAR(41, -1, TypeCategory.General),
    WCHAR(42, -8, TypeCategory.General),
    WVARCHAR(43, -9, TypeCategory.General),
    WLONGVARCHAR(44, -10, TypeCategory.General),
    /**
     * BOOLEAN and BIT share wire code 45 but come from different SQL types, so both resolve from
     * TypeMetadata and getIntValue returns 45 for either.
     */
    BOOLEAN(45, 16, TypeCategory.General),
    BIT(45, -7, TypeCategory.General),
    BINARY(46, -2, TypeCategory.General),
    VARBINARY(47, -3, TypeCategory.General),
    LONGVARBINARY(48, -4, TypeCategory.General),

    NUMERIC(49, 2, TypeCategory.SignedNumber),
    DECIMAL(50, 3, TypeCategory.SignedNumber),
    STINYINT(51, -6, TypeCategory.SignedNumber),
    UTINYINT(52, -6, TypeCategory.UnsignedNumber),
    SSMALLINT(53, 5, TypeCategory.SignedNumber),
    USMALLINT(54, 5, TypeCategory.UnsignedNumber),
    SINTEGER(55, 4, TypeCategory.SignedNumber),
    UINTEGER(56, 4, TypeCategory.UnsignedNumber),
    SBIGINT(57, -5, TypeCategory.SignedNumber),
    UBIGINT(58, -5, TypeCategory.UnsignedNumber),
    REAL(59, 7, TypeCategory.SignedNumber),
    FLOAT(60, 6, TypeCategory.SignedNumber),
    DOUBLE(61, 8, TypeCategory.SignedNumber),

    TYPE_DATE(62, 91, TypeCategory.General),
    TYPE_TIME(63, 92, TypeCategory.General),
    TYPE_TIMESTAMP(64, 93, TypeCategory.General),
    /**
     * Entries with a null SQL type all land on the null key of s_enumMap, where the last one
     * declared wins; getEnumByValue never looks up null, so it never returns any of them.
     */
    INTERVAL_DAY(65, null, TypeCategory.General),
    INTERVAL_DAY_TO_HOUR(66, null, TypeCategory.General),
    INTERVAL_DAY_TO_MINUTE(67, null, TypeCategory.General),
    INTERVAL_DAY_TO_SECOND(68, null, TypeCategory.General),
    INTERVAL_HOUR(69, null, TypeCategory.General),
    INTERVAL_HOUR_TO_MINUTE(70, null, TypeCategory.General),
    INTERVAL_HOUR_TO_SECOND(71, null, TypeCategory.General),
    INTERVAL_MINUTE(72, null, TypeCategory.General),
    INTERVAL_MINUTE_TO_SECOND(73, null, TypeCategory.General),
    INTERVAL_MONTH(74, null, TypeCategory.General),
    INTERVAL_SECOND(75, null, TypeCategory.General),
    INTERVAL_YEAR(76, null, TypeCategory.General),
    INTERVAL_YEAR_TO_MONTH(77, null, TypeCategory.General),
    GUID(78, -11, TypeCategory.General),
    NOTYPE(79, null, TypeCategory.General);

    /**
     * Lookup maps: numeric types keyed by (SQL type, signed), all other types
     * keyed by SQL type alone.
     */
    private static final HashMap<Pair<Integer, Boolean>, TDWType> s_enumMapForNumTypes;
    private static final HashMap<Integer, TDWType> s_enumMap;

    static {
        s_enumMapForNumTypes = new HashMap<Pair<Integer, Boolean>, TDWType>();
        s_enumMap = new HashMap<Integer, TDWType>();

        for (TDWType val : TDWType.values()) {
            if (val.m_typeCategory == TypeCategory.General) {
                s_enumMap.put(val.getTypePair().key(), val);
            } else {
                s_enumMapForNumTypes.put(val.getTypePair(), val);
            }
        }
    }

    /**
     * Get a type from the enumeration based on a TypeMetaData object.
     * 
     * @param type Type meta object to perform the conversion.
     * @return A type that corresponds to the one found in the type meta data.
     */
    public static TDWType getEnumByValue(TypeMetadata type) {
        // Cast to int so the boxed key is an Integer, matching the map keys.
        Integer typeVal = (int) type.getType();

        // General types are matched first and on SQL type alone, so the sign is consulted only
        // when no general type matches.
        if (s_enumMap.containsKey(typeVal)) {
            return s_enumMap.get(typeVal);
        }

        Pair<Integer, Boolean> typePair = new Pair<Integer, Boolean>(typeVal, type.isSigned());

        // With assertions off, an unmapped (SQL type, sign) pair returns null. For example, -6
        // signed gives STINYINT and -6 unsigned gives UTINYINT.
        assert s_enumMapForNumTypes.containsKey(typePair);
        return s_enumMapForNumTypes.get(typePair);
    }

    private enum TypeCategory {
        General(false),
        SignedNumber(true),
        UnsignedNumber(false);

        TypeCategory(boolean isSigned) {
            m_isSigned = isSigned;
        }

        public boolean isSigned() {
            return m_isSigned;
        }

        private final boolean m_isSigned;
    }

    TDWType(int enumNum, Integer sqlType, TypeCategory category) {
        m_enumNum = enumNum;
        // Only SignedNumber yields true, so General and unsigned entries both carry false in their
        // pair.
        m_typePair = new Pair<Integer, Boolean>(sqlType, category.isSigned());
        m_typeCategory = category;
    }

    public int getIntValue() {
        return m_enumNum;
    }

    private Pair<Integer, Boolean> getTypePair() {
        return m_typePair;
    }

    private final Pair<Integer, Boolean> m_typePair;
    private final int m_enumNum;
    private final TypeCategory m_typeCategory;
}
