/*
 * Records, for one Razor protocol version chosen by name, which opcodes, property keys and
 * encodings the client may use, and builds the serializer and client protocol bound to that
 * version. The constructor resolves the version, and a switch then sets the opcode table, the
 * opcode range, the highest connection and statement property keys and the highest encoding
 * ordinal. After that, every field is fixed. The opcode tables are static maps built once per
 * class, and each later version's builder starts from a fresh copy of the earlier one and adds
 * variants. Callers then ask yes/no questions such as isKnownConnProp, supportsOpCode or
 * isValidOpCode, or call getLatest to pick the newest variant of an opcode family that the version
 * allows.
 */
package com.brameto.googlebigquery.client.protocol;

import com.brameto.googlebigquery.client.protocol.Razor.OpCode;
import com.brameto.googlebigquery.client.protocol.Razor.RazorProtocolVersion;
import com.brameto.googlebigquery.client.protocol.slick.ISlickFactory;
import com.brameto.googlebigquery.client.protocol.slick.SlickFactoryV1;
import com.brameto.googlebigquery.dsi.utilities.CppEncodingType;
import com.brameto.googlebigquery.support.ILogger;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for knowledge about limitations of supported Razor protocol
 * versions.
 *
 */
 public class ProtocolTools implements PropertyChecker
{
    // The range of JDBC connection properties.
    private static final int MAX_JDBCPROP = 1010;
    /**
     * Together with MAX_JDBCPROP this bounds an inclusive range, 1000 to 1010, which
     * isJDBCConnProp checks the same way for every version.
     */
    private static final int MIN_JDBCPROP = 1000;

    // Mapping of what opcodes are supported by each Razor version.
    private static final Map<OpCode, Set<OpCode>> s_opCodesForV1 = Collections
            .unmodifiableMap(initOpCodesForV1());
    /**
     * Each table is built by its own init call, which rebuilds everything from initOpCodesForV1
     * and so gets new maps and new EnumSets. The add calls for a later version therefore never
     * change an earlier version's sets, and versions without a table of their own share one of
     * these in the constructor.
     */
    private static final Map<OpCode, Set<OpCode>> s_opCodesForV2 = Collections
            .unmodifiableMap(initOpCodesForV2());
    private static final Map<OpCode, Set<OpCode>> s_opCodesForV3 = Collections
            .unmodifiableMap(initOpCodesForV3());
    private static final Map<OpCode, Set<OpCode>> s_opCodesForV6 = Collections
            .unmodifiableMap(initOpCodesForV6());
    private static final Map<OpCode, Set<OpCode>> s_opCodesForV8 = Collections
            .unmodifiableMap(initOpCodesForV8());
    private static final Map<OpCode, Set<OpCode>> s_opCodesForV9 = Collections
            .unmodifiableMap(initOpCodesForV9());
    private static final Map<OpCode, Set<OpCode>> s_opCodesForV10 = Collections
            .unmodifiableMap(initOpCodesForV10());
    private static final Map<OpCode, Set<OpCode>> s_opCodesForV11 = Collections
            .unmodifiableMap(initOpCodesForV11());
    private static final Map<OpCode, Set<OpCode>> s_opCodesForV16 = Collections
            .unmodifiableMap(initOpCodesForV16());

    // Contains the valid opcodes for the current version
    private final Map<OpCode, Set<OpCode>> m_supportedOpCodes;

    /**
     * Resolved from the name in the constructor, and compared by toInt in supportsCustomProperties
     * and supportsUnknownProperties.
     */
    private final RazorProtocolVersion m_version;

    private final IClientProtocol m_protocol;
    private final ISerializer m_serializer;
    private final ISlickFactory m_slickFactory;

    /**
     * Inclusive integer bounds used by supportsOpCode. The lower bound is TEST's value for every
     * version, and the upper one is set per version in the switch.
     */
    private final int m_minOpCode;
    private final int m_maxOpCode;

    // The highest known property key for connections/statements in the current
    // version.
    private final int m_maxConnPropKey;
    /**
     * Statement keys top out at 107 in every version listed below. Like the connection limit, this
     * only matters before 3.0, because supportsUnknownProperties accepts every key from then on.
     */
    private final int m_maxStmtPropKey;

    // The highest supported encoding ordinal in the current version.
    private final int m_maxEncoding;

    /**
     * Constructor
     *
     * @param versionName
     *            the razor version to use
     * @param logger
     *            the logger
     */
    public ProtocolTools(String versionName, ILogger logger)
    {
        // The switch below throws IllegalArgumentException for any version constant it does not
        // list.
        m_version = RazorProtocolVersion.GetVersion(versionName);
        // The same factory type is used whatever the version.
        m_slickFactory = new SlickFactoryV1(logger);

        m_minOpCode = OpCode.TEST.getIntValue();
        // Each case assigns all five version-dependent final fields, so a case that skipped one
        // would not compile. 4.0 and 5.0 reuse the 3.0 table and range but raise the encoding
        // limit to 118 and 139. 12.0 to 15.0 share the 11.0 table, with 12.0 allowing connection
        // keys up to 184 and 13.0 to 15.0 up to 186.
        switch (m_version) {
            case ONE_DOT_ZERO:
                m_supportedOpCodes = s_opCodesForV1;
                m_maxOpCode = OpCode.CANCELEXEC.getIntValue();

                m_maxConnPropKey = 168;
                m_maxStmtPropKey = 107;

                m_maxEncoding = 116;
                break;

            case TWO_DOT_ZERO:
                m_supportedOpCodes = s_opCodesForV2;
                m_maxOpCode = OpCode.SET_V2.getIntValue();

                m_maxConnPropKey = 170;
                m_maxStmtPropKey = 107;

                m_maxEncoding = 116;
                break;

            case THREE_DOT_ZERO:
                m_supportedOpCodes = s_opCodesForV3;
                m_maxOpCode = OpCode.SET_V3.getIntValue();

                m_maxConnPropKey = 170;
                m_maxStmtPropKey = 107;

                m_maxEncoding = 116;
                break;

            case FOUR_DOT_ZERO:
                m_supportedOpCodes = s_opCodesForV3;
                m_maxOpCode = OpCode.SET_V3.getIntValue();

                m_maxConnPropKey = 170;
                m_maxStmtPropKey = 107;

                m_maxEncoding = 118;
                break;

            case FIVE_DOT_ZERO:
                m_supportedOpCodes = s_opCodesForV3;
                m_maxOpCode = OpCode.SET_V3.getIntValue();

                m_maxConnPropKey = 170;
                m_maxStmtPropKey = 107;

                m_maxEncoding = 139;
                break;

            case SIX_DOT_ZERO:
                // same as Seven_Point_Zero
                m_supportedOpCodes = s_opCodesForV6;
                // From 6.0 the opcode range widens to ROWCOUNTS, which the 6.0 table adds along
                // with the batch and result-set opcodes.
                m_maxOpCode = OpCode.ROWCOUNTS.getIntValue();

                m_maxConnPropKey = 177;
                m_maxStmtPropKey = 107;

                m_maxEncoding = 139;
                break;

            case SEVEN_DOT_ZERO:
                m_supportedOpCodes = s_opCodesForV6;
                m_maxOpCode = OpCode.ROWCOUNTS.getIntValue();

                m_maxConnPropKey = 177;
                m_maxStmtPropKey = 107;

                m_maxEncoding = 139;
                break;

            case EIGHT_DOT_ZERO:
                m_supportedOpCodes = s_opCodesForV8;
                m_maxOpCode = OpCode.TRUNCEXEC.getIntValue();

                m_maxConnPropKey = 177;
                m_maxStmtPropKey = 107;

                m_maxEncoding = 139;
                break;

            case NINE_DOT_ZERO:
                m_supportedOpCodes = s_opCodesForV9;
                m_maxOpCode = OpCode.GET_V4.getIntValue();

                m_maxConnPropKey = 177;
                m_maxStmtPropKey = 107;

                m_maxEncoding = 139;
                break;

            case TEN_DOT_ZERO:
                m_supportedOpCodes = s_opCodesForV10;
                m_maxOpCode = OpCode.CUSTOM_AUTH.getIntValue();

                m_maxConnPropKey = 177;
                m_maxStmtPropKey = 107;

                m_maxEncoding = 139;
                break;

            case ELEVEN_DOT_ZERO:
                m_supportedOpCodes = s_opCodesForV11;
                m_maxOpCode = OpCode.DATA_V2.getIntValue();

                m_maxConnPropKey = 177;
                m_maxStmtPropKey = 107;

                m_maxEncoding = 139;
                break;

            case TWELVE_DOT_ZERO:
                m_supportedOpCodes = s_opCodesForV11;
                m_maxOpCode = OpCode.DATA_V2.getIntValue();

                m_maxConnPropKey = 184;
                m_maxStmtPropKey = 107;

                m_maxEncoding = 139;
                break;

            case THIRTEEN_DOT_ZERO:
            case FOURTEEN_DOT_ZERO:
            case FIFTEEN_DOT_ZERO:
                m_supportedOpCodes = s_opCodesForV11;
                m_maxOpCode = OpCode.DATA_V2.getIntValue();

                m_maxConnPropKey = 186;
                m_maxStmtPropKey = 107;

                m_maxEncoding = 139;
                break;

            case SIXTEEN_DOT_ZERO:
                // 16.0 is the only version whose table holds COLS_V3, ARGS_V3 and EXEC_V4, and its
                // range ends at EXEC_V4.
                m_supportedOpCodes = s_opCodesForV16;
                m_maxOpCode = OpCode.EXEC_V4.getIntValue();

                m_maxConnPropKey = 186;
                m_maxStmtPropKey = 107;

                m_maxEncoding = 139;
                break;

            default:
                throw new IllegalArgumentException();
        }

        // These are built last and receive this, so every field above is already assigned when
        // they first see the object.
        m_serializer = new Serializer(this, logger);
        m_protocol = new ClientProtocol(this, logger);
    }

    public static RazorProtocolVersion getHighestVersion()
    {
        // Relies on the declaration order of RazorProtocolVersion: with N constants it returns the
        // one at index N-2, skipping the final constant.
        RazorProtocolVersion[] protocol = RazorProtocolVersion.values();

        // The last one is not eligible to be used
        return protocol[protocol.length - 2];
    }

    public static RazorProtocolVersion getLowestVersion()
    {
        // The first declared constant, so enum order alone defines which version is lowest.
        return RazorProtocolVersion.values()[0];
    }

    public RazorProtocolVersion getVersion()
    {
        return m_version;
    }

    public IClientProtocol getProtocol()
    {
        return m_protocol;
    }

    public ISerializer getSerializer()
    {
        return m_serializer;
    }

    public ISlickFactory getSlickFactory()
    {
        return m_slickFactory;
    }

    @Override
    public boolean isKnownConnProp(int propertyKey)
    {
        // From 3.0 every key counts as known. Before that a key is known only up to the version's
        // limit, so under 1.0 key 168 passes and 169 fails, while under 2.0 keys up to 170 pass.
        return supportsUnknownProperties() || propertyKey <= m_maxConnPropKey;
    }

    @Override
    public boolean isKnownStmtProp(int propertyKey)
    {
        // Same rule for statements: below 3.0, key 107 passes and 108 fails.
        return supportsUnknownProperties() || propertyKey <= m_maxStmtPropKey;
    }

    @Override
    public boolean isJDBCConnProp(int propertyKey)
    {
        // Both ends are inclusive, so 1000 and 1010 return true and 999 and 1011 return false.
        return (propertyKey <= MAX_JDBCPROP) && (propertyKey >= MIN_JDBCPROP);
    }

    public boolean isEncodingSupported(CppEncodingType encoding)
    {
        // Compares the enum's declaration position, so the result depends on CppEncodingType's
        // order. An ordinal of 117 is rejected under 1.0 to 3.0 and accepted under 4.0, which
        // allows up to 118, and from 5.0 the limit is 139. A null encoding throws
        // NullPointerException.
        return encoding.ordinal() <= m_maxEncoding;
    }

    public boolean isValidOpCode(OpCode candidate, OpCode expectedCandidate)
    {
        // expectedCandidate must be a base opcode used as a table key, such as GET; variants like
        // GET_V2 are never keys. The assertion only runs when assertions are enabled; otherwise a
        // missing key makes get return null and contains throw NullPointerException.
        assert m_supportedOpCodes.containsKey(expectedCandidate);

        // Example: under 2.0 the GET set is {GET, GET_V2}, so (GET_V2, GET) is valid and (GET_V3,
        // GET) is not. Under 3.0 both are valid.
        return m_supportedOpCodes.get(expectedCandidate).contains(candidate);
    }

    public boolean supportsOpCode(OpCode opcode)
    {
        int op = opcode.getIntValue();

        // Checks only the numeric range, not the version's table, so the answer rests on the int
        // values that OpCode assigns.
        return m_minOpCode <= op && m_maxOpCode >= op;
    }

    /**
     * Custom properties are only sent to servers of version 2.0 or later.
     *
     * @return true if the current version supports custom properties.
     */
    public boolean supportsCustomProperties()
    {
        // True for every version from 2.0 on, judged by toInt rather than by enum position.
        return m_version.toInt() >= RazorProtocolVersion.TWO_DOT_ZERO.toInt();
    }

    /**
     * To support backwards compatibility of older protocol constants, we
     * "upgrade" them when we know the current Razor
     *
     * @param opcode
     *            the older protocol opcode
     * @return the newest supported version of the opcode
     */
    public OpCode getLatest(OpCode opcode)
    {
        OpCode result;
        // Each family case tries the newest variant first and falls back one step at a time, and
        // the oldest variant is returned without a range check. Any member of a family gives the
        // same answer. Asking for SET under a version whose range covers SET_V3's value returns
        // SET_V3, and asking for SET_V3 under a version covering neither SET_V3 nor SET_V2 returns
        // SET.
        switch (opcode)
        {
            case SET:
            case SET_V2:
            case SET_V3:
                if (supportsOpCode(OpCode.SET_V3))
                {
                    result = OpCode.SET_V3;
                }
                else if (supportsOpCode(OpCode.SET_V2))
                {
                    result = OpCode.SET_V2;
                }
                else
                {
                    result = OpCode.SET;
                }

                break;

            case GET:
            case GET_V2:
            case GET_V3:
            case GET_V4:
                if (supportsOpCode(OpCode.GET_V4))
                {
                    result = OpCode.GET_V4;
                }
                else if (supportsOpCode(OpCode.GET_V3))
                {
                    result = OpCode.GET_V3;
                }
                else if (supportsOpCode(OpCode.GET_V2))
                {
                    result = OpCode.GET_V2;
                }
                else
                {
                    result = OpCode.GET;
                }

                break;

            case INFO:
            case INFO_V2:
                if (supportsOpCode(OpCode.INFO_V2))
                {
                    result = OpCode.INFO_V2;
                }
                else
                {
                    result = OpCode.INFO;
                }

                break;

            case ROWS:
            case ROWS_V2:
                if (supportsOpCode(OpCode.ROWS_V2))
                {
                    result = OpCode.ROWS_V2;
                }
                else
                {
                    result = OpCode.ROWS;
                }

                break;

            case BROWSE:
            case BROWSE_V2:
                if (supportsOpCode(OpCode.BROWSE_V2))
                {
                    result = OpCode.BROWSE_V2;
                }
                else
                {
                    result = OpCode.BROWSE;
                }

                break;

            case LOGIN:
            case LOGIN_V2:
                if (supportsOpCode(OpCode.LOGIN_V2))
                {
                    result = OpCode.LOGIN_V2;
                }
                else
                {
                    result = OpCode.LOGIN;
                }

                break;

            case ARGS:
            case ARGS_V2:
            case ARGS_V3:
                if (supportsOpCode(OpCode.ARGS_V3))
                {
                    result = OpCode.ARGS_V3;
                }
                else if (supportsOpCode(OpCode.ARGS_V2))
                {
                    result = OpCode.ARGS_V2;
                }
                else
                {
                    result = OpCode.ARGS;
                }

                break;

            case COLS:
            case COLS_V2:
            case COLS_V3:
                if (supportsOpCode(OpCode.COLS_V3))
                {
                    result = OpCode.COLS_V3;
                }
                else if (supportsOpCode(OpCode.COLS_V2))
                {
                    result = OpCode.COLS_V2;
                }
                else
                {
                    result = OpCode.COLS;
                }

                break;

            case EXEC:
            case EXEC_V2:
            case EXEC_V3:
            case EXEC_V4:
                if (supportsOpCode(OpCode.EXEC_V4))
                {
                    result = OpCode.EXEC_V4;
                }
                else if (supportsOpCode(OpCode.EXEC_V3))
                {
                    result = OpCode.EXEC_V3;
                }
                else if (supportsOpCode(OpCode.EXEC_V2))
                {
                    result = OpCode.EXEC_V2;
                }
                else
                {
                    result = OpCode.EXEC;
                }

                break;

            case PARAMS:
            case PARAMS_V2:
                if (supportsOpCode(OpCode.PARAMS_V2))
                {
                    result = OpCode.PARAMS_V2;
                }
                else
                {
                    result = OpCode.PARAMS;
                }

                break;

            default:
                // Opcodes without variants come back unchanged. The assertion, active only with
                // assertions enabled, checks that they fall inside the version's range.
                assert supportsOpCode(opcode);

                result = opcode;
                break;
        }

        return result;
    }

    public boolean supportsUnknownProperties()
    {
        // From 3.0 on every property key is treated as known, which is why the per-version key
        // limits are consulted only for 1.0 and 2.0.
        return m_version.toInt() >= RazorProtocolVersion.THREE_DOT_ZERO
                .toInt();
    }

    private static Map<OpCode, Set<OpCode>> initOpCodesForV1()
    {
        // Base table: every 1.0 opcode maps to a new, mutable one-element EnumSet holding itself.
        // Later builders add variants to these sets and put new keys, so the keys are always base
        // opcodes.
        Map<OpCode, Set<OpCode>> map = new HashMap<OpCode, Set<OpCode>>();

        map.put(OpCode.TEST, EnumSet.of(OpCode.TEST));
        map.put(OpCode.BROWSE, EnumSet.of(OpCode.BROWSE));
        map.put(OpCode.KERB, EnumSet.of(OpCode.KERB));
        map.put(OpCode.SSL, EnumSet.of(OpCode.SSL));
        map.put(OpCode.LOGIN, EnumSet.of(OpCode.LOGIN));
        map.put(OpCode.DONE, EnumSet.of(OpCode.DONE));
        map.put(OpCode.NSQL, EnumSet.of(OpCode.NSQL));
        map.put(OpCode.PREGET, EnumSet.of(OpCode.PREGET));
        map.put(OpCode.PRESET, EnumSet.of(OpCode.PRESET));
        map.put(OpCode.RESET, EnumSet.of(OpCode.RESET));
        map.put(OpCode.GET, EnumSet.of(OpCode.GET));
        map.put(OpCode.SET, EnumSet.of(OpCode.SET));
        map.put(OpCode.CLONE, EnumSet.of(OpCode.CLONE));
        map.put(OpCode.ARGS, EnumSet.of(OpCode.ARGS));
        map.put(OpCode.CAT, EnumSet.of(OpCode.CAT));
        map.put(OpCode.PREP, EnumSet.of(OpCode.PREP));
        map.put(OpCode.COLS, EnumSet.of(OpCode.COLS));
        map.put(OpCode.DATA, EnumSet.of(OpCode.DATA));
        map.put(OpCode.EXEC, EnumSet.of(OpCode.EXEC));
        map.put(OpCode.FETCH, EnumSet.of(OpCode.FETCH));
        map.put(OpCode.FREE, EnumSet.of(OpCode.FREE));
        map.put(OpCode.INFO, EnumSet.of(OpCode.INFO));
        map.put(OpCode.NEED, EnumSet.of(OpCode.NEED));
        map.put(OpCode.NEXT, EnumSet.of(OpCode.NEXT));
        map.put(OpCode.VALS, EnumSet.of(OpCode.VALS));
        map.put(OpCode.ROWS, EnumSet.of(OpCode.ROWS));
        map.put(OpCode.SEEK, EnumSet.of(OpCode.SEEK));
        map.put(OpCode.STOP, EnumSet.of(OpCode.STOP));
        map.put(OpCode.RESULT, EnumSet.of(OpCode.RESULT));
        map.put(OpCode.DESCARGS, EnumSet.of(OpCode.DESCARGS));
        map.put(OpCode.TRANS, EnumSet.of(OpCode.TRANS));
        map.put(OpCode.PARAMS, EnumSet.of(OpCode.PARAMS));
        map.put(OpCode.CANCELEXEC, EnumSet.of(OpCode.CANCELEXEC));

        return map;
    }

    private static Map<OpCode, Set<OpCode>> initOpCodesForV2()
    {
        // Calling initOpCodesForV1 again, rather than reading s_opCodesForV1, yields a separate
        // map and sets that can be changed without touching the 1.0 table.
        Map<OpCode, Set<OpCode>> map = initOpCodesForV1();
        map.get(OpCode.GET).add(OpCode.GET_V2);
        map.get(OpCode.SET).add(OpCode.SET_V2);

        return map;
    }

    private static Map<OpCode, Set<OpCode>> initOpCodesForV3()
    {
        Map<OpCode, Set<OpCode>> map = initOpCodesForV2();
        map.get(OpCode.GET).add(OpCode.GET_V3);
        map.get(OpCode.SET).add(OpCode.SET_V3);

        return map;
    }

    private static Map<OpCode, Set<OpCode>> initOpCodesForV6()
    {
        // 6.0 adds variants to INFO and ROWS and four new keys, each allowed only as itself.
        Map<OpCode, Set<OpCode>> map = initOpCodesForV3();
        map.get(OpCode.INFO).add(OpCode.INFO_V2);
        map.get(OpCode.ROWS).add(OpCode.ROWS_V2);
        map.put(OpCode.BATCHEXEC, EnumSet.of(OpCode.BATCHEXEC));
        map.put(OpCode.BATCHRESULT, EnumSet.of(OpCode.BATCHRESULT));
        map.put(OpCode.RESULTSET, EnumSet.of(OpCode.RESULTSET));
        map.put(OpCode.ROWCOUNTS, EnumSet.of(OpCode.ROWCOUNTS));

        return map;
    }

    private static Map<OpCode, Set<OpCode>> initOpCodesForV8()
    {
        // 8.0 adds a second variant to six families plus four single-opcode keys, and TRUNCEXEC is
        // also the top of 8.0's range.
        Map<OpCode, Set<OpCode>> map = initOpCodesForV6();
        map.get(OpCode.BROWSE).add(OpCode.BROWSE_V2);
        map.get(OpCode.LOGIN).add(OpCode.LOGIN_V2);
        map.get(OpCode.EXEC).add(OpCode.EXEC_V2);
        map.get(OpCode.PARAMS).add(OpCode.PARAMS_V2);
        map.get(OpCode.ARGS).add(OpCode.ARGS_V2);
        map.get(OpCode.COLS).add(OpCode.COLS_V2);
        map.put(OpCode.NEGVER, EnumSet.of(OpCode.NEGVER));
        map.put(OpCode.NEGOTIATED, EnumSet.of(OpCode.NEGOTIATED));
        map.put(OpCode.NEGFAILED, EnumSet.of(OpCode.NEGFAILED));
        map.put(OpCode.TRUNCEXEC, EnumSet.of(OpCode.TRUNCEXEC));

        return map;
    }

    private static Map<OpCode, Set<OpCode>> initOpCodesForV9()
    {
        // 9.0 only adds GET_V4, which is also the top of its opcode range.
        Map<OpCode, Set<OpCode>> map = initOpCodesForV8();
        map.get(OpCode.GET).add(OpCode.GET_V4);

        return map;
    }

    private static Map<OpCode, Set<OpCode>> initOpCodesForV10()
    {
        // 10.0 adds CUSTOM_AUTH as a key, matching where its range ends.
        Map<OpCode, Set<OpCode>> map = initOpCodesForV9();
        map.put(OpCode.CUSTOM_AUTH, EnumSet.of(OpCode.CUSTOM_AUTH));

        return map;
    }

    private static Map<OpCode, Set<OpCode>> initOpCodesForV11()
    {
        // 11.0 extends PREP, EXEC and DATA, and DATA_V2 ends the range for 11.0 through 15.0.
        Map<OpCode, Set<OpCode>> map = initOpCodesForV10();
        map.get(OpCode.PREP).add(OpCode.PREP_V2);
        map.get(OpCode.EXEC).add(OpCode.EXEC_V3);
        map.get(OpCode.DATA).add(OpCode.DATA_V2);

        return map;
    }
    private static Map<OpCode, Set<OpCode>> initOpCodesForV16()
    {
        // Because EXEC_V2 and EXEC_V3 were added by earlier builders, EXEC's set here ends up
        // holding all four EXEC variants.
        Map<OpCode, Set<OpCode>> map = initOpCodesForV11();
        map.get(OpCode.COLS).add(OpCode.COLS_V3);
        map.get(OpCode.ARGS).add(OpCode.ARGS_V3);
        map.get(OpCode.EXEC).add(OpCode.EXEC_V4);

        return map;
    }
}
