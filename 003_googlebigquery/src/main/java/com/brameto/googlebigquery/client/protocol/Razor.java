package com.brameto.googlebigquery.client.protocol;

import com.brameto.googlebigquery.client.core.SCDriver;
import com.brameto.googlebigquery.client.exceptions.SCMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static methods and constants used extensively throughout the client driver.
 */
@SuppressWarnings("RedundantMethodOverride")
public final class Razor
{
    public enum SSLOptions
    {
        SSL_DIABLED,
        SSL_OPTIONAl,
        SSL_REQUIRED
    }

    public enum KerberosOptions
    {
        KERBEROS_DISABLED,
        KERBEROS_OPTIONAL,
        KERBEROS_REQUIRED
    }

    private Razor()
    {
    }

    /**
     * Enumeration of the attribute data types.
     */
    public static final int ATTR_DATA_TYPE_POINTER   = 80;  // 'P'.
    public static final int ATTR_DATA_TYPE_UINT16    = 83;  // 'S'.
    public static final int ATTR_DATA_TYPE_INT16     = 115; // 's'.
    public static final int ATTR_DATA_TYPE_UINT32    = 73;  // 'I'.
    public static final int ATTR_DATA_TYPE_INT32     = 105; // 'i'.
    public static final int ATTR_DATA_TYPE_UNATIVE   = 78;  // 'N'.
    public static final int ATTR_DATA_TYPE_NATIVE    = 110; // 'n'.
    public static final int ATTR_DATA_TYPE_WSTRING   = 87;  // 'W'.
    public static final int ATTR_DATA_TYPE_NULL      = 88;  // 'X' indicates null pointer.

    public static final String RAZOR_PROTOCOL_VERSION_KEY = "RAZORVERSION";
    public static final String RAZOR_API_TYPE_KEY = "APITYPE";
    public static final String RAZOR_API_VERSION_KEY = "APIVERSION";
    public static final String RAZOR_ENDIANNESS_KEY = "ENDIANNESS";
    public static final String RAZOR_SLICK_VERSION_KEY = "SLICKVERSION";
    public static final String RAZOR_CONN_STMT_LIMIT_KEY = "CONNSTMTLIMIT";
    public static final String RAZOR_DSIITYPE_KEY = "DSIITYPE";
    public static final String RAZOR_STANDARD_PREGET_KEY = "STANDARD";

    public static final int BASE_SLICK_VERSION = 0;

    public static final String WORKERID_KEY = "worker";
    public static final String CONNID_KEY = "conn";

    public static final String CLONE_KEY = "cloneKey";
    public static final String ENCRYPT_KEY = "encryptKey";
    public static final String SIGN_KEY = "signKey";

    public static final int HEADER_LENGTH = 12;

    // Used for the ARGS OP Code that has a parameter called flags, its value is not applicable when calling
    // the server
    public static final int NOT_APPLICABLE = -1;

    public static final int UNKNOWN = -2;
    /**
     * Represents the type of API used to issue the query.
     */
    public static final int EXEC_MODE_CLASSIC = 0;
    public static final int EXEC_MODE_STREAMED = 1;

    /**
     * Represents how prep should process returned metadata.
     */
    public static final int PREP_NO_PARAM_META = 0;         // meta contains things like placeholders.
    public static final int PREP_WITH_PARAM_META = 1;         // meta contains valid meta for the returned param row.
    public static final int PREP_EXEC_DIRECT = 2;         // meta contains valid meta for a SELECT statement.

    public static final long PUSH_PARAM_NULL = -1;
    public static final long PUSH_PARAM_DEFAULT = -2;
    public static final long PUSH_PARAM_COMPLETE = -3;

    public static final int EXECUTION_COMPLETE = 0;
    public static final int EXECUTION_PENDING_SUCCESS = 1;
    public static final int EXECUTION_PENDING_WARNING = 2;

    /**
     * Represents the size of a field value which indicates it is large enough to be sent as a blob
     */
    public static final int LONG_DATA_THRESHOLD = 1024;

    /**
     * Represents the protocol versions known by server
     */
    public enum RazorProtocolVersion
    {
        ONE_DOT_ZERO("1.0"),
        TWO_DOT_ZERO("2.0"),
        THREE_DOT_ZERO("3.0"),
        FOUR_DOT_ZERO("4.0"),
        FIVE_DOT_ZERO("5.0"),
        SIX_DOT_ZERO("6.0"),
        SEVEN_DOT_ZERO("7.0"),
        EIGHT_DOT_ZERO("8.0"),
        NINE_DOT_ZERO("9.0"),
        TEN_DOT_ZERO("10.0"),
        ELEVEN_DOT_ZERO("11.0"),
        TWELVE_DOT_ZERO("12.0"),
        THIRTEEN_DOT_ZERO("13.0"),
        FOURTEEN_DOT_ZERO("14.0"),
        FIFTEEN_DOT_ZERO("15.0"),
        SIXTEEN_DOT_ZERO("16.0"),
        UNKNOWN("UNKNOWN");

        private final String m_strVer;
        private final int m_version;

        private static final Map<String, RazorProtocolVersion> s_versionMap;

        /**
         * Keys are the version strings from toString(), e.g. "3.0", not the constant names.
         * UNKNOWN is left out, so only real versions are listed. The LinkedHashMap keeps them in
         * declaration order.
         */
        static
        {
            s_versionMap = new LinkedHashMap<>();

            for (RazorProtocolVersion version : RazorProtocolVersion.values())
            {
                if (version != RazorProtocolVersion.UNKNOWN)
                {
                    s_versionMap.put(version.toString(), version);
                }
            }
        }

        RazorProtocolVersion(String ver)
        {
            m_strVer = ver;
            m_version = parseVersion(m_strVer);
        }

        /**
         * Needs an exact string match. "3.0" finds THREE_DOT_ZERO, while "3", "3.00" or null give
         * UNKNOWN rather than an exception.
         */
        public static RazorProtocolVersion GetVersion(String versionStr)
        {
            if (s_versionMap.containsKey(versionStr))
            {
                return s_versionMap.get(versionStr);
            }
            else
            {
                return RazorProtocolVersion.UNKNOWN;
            }
        }

        /**
         * Must stay the plain version text, because the static map keys on it.
         */
        @Override
        public String toString()
        {
            return m_strVer;
        }

        /**
         * Returns the value packed by parseVersion, or -1 for UNKNOWN.
         */
        public int toInt()
        {
            return m_version;
        }

        /**
         * Packs "X.Y" into one int with the major part 8 bits above the minor part. Only the
         * constructor calls this, so a malformed literal fails while the enum class initialises.
         */
        private int parseVersion(String versionStr)
        {
            // UNKNOWN has no dot. Without this early return the split yields one part and
            // versionParts[1] throws.
            if ("UNKNOWN".equalsIgnoreCase(versionStr))
            {
                return -1;
            }

            final String[] versionParts = versionStr.split(Pattern.quote("."));
            // This is checked only when assertions are enabled. Otherwise a string with no dot
            // fails at the index, and one with extra dots keeps just its first two parts.
            assert versionParts.length == 2 : "Must be X.X format";

            short activeVer = Short.parseShort(versionParts[0]);
            short activeMin = Short.parseShort(versionParts[1]);

            short uVal = NumberUtils.uInt8ToByte(activeVer);
            short lVal = NumberUtils.uInt8ToByte(activeMin);

            return NumberUtils.shortToUInt16((short) ((uVal << 8) | lVal));
        }
    }

    /**
     * Enumeration of out-of-band opcodes. These are static constants that
     * specify action to take on the server while the server is processing
     * a regular command or receiving data related to that command.
     * This is not the request opcode value, rather it is a value that is
     * sent as the action that should be taken, currently the request
     * that is being processed. These go into the action part of the
     * four byte status field inside the headers sent to the server within
     * a request.
     */
    public enum OB_OpCode
    {
        CANCEL(0xe0),
        CHIME(0xe1),
        CHIMECAST(0xe2),
        STOP(0xe3);

        private final short m_opCodeNumber;

        private static final HashMap<Short, OB_OpCode> s_codeMap;

        static
        {
            s_codeMap = new HashMap<>();

            for (OB_OpCode code : OB_OpCode.values())
            {
                // Keys are boxed Short, so lookups must pass a short. An Integer with the same
                // value would not match.
                s_codeMap.put(code.getShortValue(), code);
            }
        }

        OB_OpCode(int number)
        {
            // Values up to 0xe3 fit in a short without changing sign.
            m_opCodeNumber = (short) number;
        }

        /**
         * Get the protocol opcode short value of this enum.
         */
        public short getShortValue()
        {
            return m_opCodeNumber;
        }

        /**
         * Given a valid opcode byte value this method will return the opcode, the value should
         * be one of the bytes alloted in the status portion of response headers received from
         * the server that are not an {@link OpCode}
         */
        public static OB_OpCode getCodeByValue(short value)
        {
            // The assert runs only with assertions enabled. Otherwise an unlisted value returns
            // null.
            assert s_codeMap.containsKey(value);
            return s_codeMap.get(value);
        }
    }

    /**
     * Enumeration of opcodes. These are static constants that specify action to take
     * on the server. This is NOT the same thing as action to take locally.
     * These go into the action part of the four byte status field inside
     * the headers sent to the server within a request.
     */
    public enum OpCode
    {
        TEST(0x90),
        BROWSE(0x91),
        BROWSE_V2(0xb1, 0x05),
        KERB(0x92),
        SSL(0x93),
        LOGIN(0x94),
        LOGIN_V2(0xb2, 0x05),
        DONE(0x95),
        NSQL(0x96),
        PREGET(0x97),
        PRESET(0x98),
        RESET(0x99),
        GET(0x9a),
        GET_V2(0x9a, 0x02),
        GET_V3(0x9a, 0x03),
        GET_V4(0xbb, 0x05),
        SET(0x9b),
        SET_V2(0x9b, 0x02),
        SET_V3(0x9b, 0x03),
        CLONE(0x9c),
        ARGS(0x9d),
        ARGS_V2(0xb5, 0x05),
        ARGS_V3(0xc1, 0x05),
        CAT(0x9e),
        PREP(0x9f),
        PREP_V2(0xbd, 0x05),
        COLS(0xa0),
        COLS_V2(0xb6, 0x05),
        COLS_V3(0xc0, 0x05),
        DATA(0xa1),
        DATA_V2(0xbf, 0x05),
        EXEC(0xa2),
        EXEC_V2(0xb3, 0x05),
        EXEC_V3(0xbe, 0x05),
        EXEC_V4(0xc2, 0x05),
        FETCH(0xa3),
        FREE(0xa4),
        INFO(0xa5),
        INFO_V2(0xb1, 0x04),
        NEED(0xa6),
        NEXT(0xa7),
        VALS(0xa8),
        ROWS(0xa9),
        ROWS_V2(0xb2, 0x04),
        SEEK(0xaa),
        STOP(0xab),
        RESULT(0xac),
        DESCARGS(0xad),
        TRANS(0xae),
        PARAMS(0xaf),
        PARAMS_V2(0xb4, 0x05),
        CANCELEXEC(0xb0),
        BATCHEXEC(0xb3, 0x04),
        BATCHRESULT(0xb4, 0x04),
        RESULTSET(0xb5, 0x04),
        ROWCOUNTS(0xb6, 0x04),
        NEGVER(0xb7, 0x05),
        NEGOTIATED(0xb8, 0x05),
        NEGFAILED(0xb9, 0x05),
        TRUNCEXEC(0xba, 0x05),
        CUSTOM_AUTH(0xbc, 0x05);

        private final int m_opCodeNumber;
        private final short m_opCodeVersion;

        private static final Map<Integer, OpCode> s_codeMap;
        private static final Map<String, OpCode> s_nameMap;

        static
        {
            s_codeMap = new HashMap<>();
            s_nameMap = new HashMap<>();

            for (OpCode code : OpCode.values())
            {
                // The key includes the version byte, which keeps pairs such as BROWSE_V2 (0xb1, 5)
                // and INFO_V2 (0xb1, 4) apart. If two constants had the same int value, only the
                // later one would stay in the map.
                s_codeMap.put(code.getIntValue(), code);
                // OpCode does not override toString, so the names are the constant names, e.g.
                // "GET_V2", and are case-sensitive.
                s_nameMap.put(code.toString(), code);
            }
        }

        /**
         * The version separates opcodes that share a command byte, e.g. GET_V2 is 0x9a with
         * version 0x02.
         */
        OpCode(int number, int version)
        {
            m_opCodeNumber = number;
            m_opCodeVersion = (short) version;
        }

        OpCode(int number)
        {
            m_opCodeNumber = number;
            m_opCodeVersion = 0x00;
        }

        /**
         * Get the protocol opcode int value of this enum, the lower byte
         * of the opcode is the command that the razor server recognizes,
         * the highest byte is the optional version of this particular
         * command.
         */
        public int getIntValue()
        {
            // For example, GET_V2 gives 0x9a | (0x02 << 24) = 0x0200009A, while opcodes without a
            // version keep their plain number. The version fills the top byte, so a version above
            // 0x7f would make the result negative.
            return m_opCodeNumber | (m_opCodeVersion << 24);
        }

        /**
         * Get the driver exception that is thrown when the driver encounters an
         * unexpected or invalid request opcode.
         */
        public ErrorException getInvalidRequestOpCodeException()
        {
            return SCDriver.s_SCExceptionBuilder.createGeneralException(
                SCMessageKey.INVALID_REQUEST_OPCODE.name(), toString());
        }

        /**
         * Given a valid opcode int value, as returned by {@link #getIntValue()}, this method
         * will return the opcode
         */
        public static OpCode getCodeByValue(int value)
        {
            // Takes the combined value, not just the command byte. With assertions disabled an
            // unlisted value returns null.
            assert s_codeMap.containsKey(value);
            return s_codeMap.get(value);
        }

        /**
         * Given a valid opcode string this method will return the opcode with that string value
         */
        public static OpCode getCodeByName(String name)
        {
            // With assertions disabled an unlisted name returns null.
            assert s_nameMap.containsKey(name);
            return s_nameMap.get(name);
        }
    }

    public enum ParamSourceState
    {
        PARAM_DATA((short) 0x0000),
        PARAM_PUSHED((short) 0x0001),
        PARAM_DEFAULT((short) 0x0002);

        private final short m_paramSourceState;

        ParamSourceState(short state)
        {
            m_paramSourceState = state;
        }

        public short getAsShort()
        {
            return m_paramSourceState;
        }
    }

    public enum TransactionType
    {
        BEGIN('B'),
        COMMIT('C'),
        ROLLBACK('R');

        private final char m_val;

        TransactionType(char val)
        {
            m_val = val;
        }

        /**
         * Returns the character code widened to long, e.g. COMMIT gives 67 ('C').
         */
        public long getRazorValue()
        {
            return m_val;
        }
    }

    public enum TransactionState
    {
        UNKNOWN(0x0),
        STARTED(0x1),
        COMMITTED_NOMETA(0x2),
        COMMITTED_META(0x3),
        ROLLBACK_NOMETA(0x4),
        ROLLBACK_META(0x5);

        private final int m_enumNum;

        private static final HashMap<Integer, TransactionState> s_enumMap;
        static
        {
            s_enumMap = new HashMap<>();

            for (TransactionState state : TransactionState.values())
            {
                s_enumMap.put(state.getIntValue(), state);
            }
        }

        TransactionState(int val)
        {
            this.m_enumNum = val;
        }

        public int getIntValue()
        {
            return m_enumNum;
        }

        public static TransactionState getEnumByValue(int value)
        {
            // With assertions disabled an unlisted value returns null.
            assert s_enumMap.containsKey(value);

            return s_enumMap.get(value);
        }
    }
}
