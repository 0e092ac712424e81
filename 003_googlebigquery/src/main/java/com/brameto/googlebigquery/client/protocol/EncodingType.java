/*
 * Maps each supported character encoding to a JDK charset name and to an integer razor ID, so an
 * encoding given as a number can be turned into a java.nio Charset. Each constant carries a
 * java.nio name, a second java.io style name and its ID. A static initializer indexes all
 * constants by ID and by NIO name once the enum has loaded. Callers resolve an ID with getEncoding
 * and then call getCharset on the result, or take UTF-8 from getDefaultEncodingType.
 */
package com.brameto.googlebigquery.client.protocol;

import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Razor IDs are unique across the constants but not contiguous, so an ID cannot be used as an
 * ordinal. Several constants share the same charset names: ENC_MSWIN31_EASTERN_EUROPE,
 * ENC_IBM_1250_EASTERN_EUROPE and ENC_IBM_5346_EASTERN_EUROPE_V2 all resolve to windows-1250,
 * under IDs 82, 91 and 92.
 */
public enum EncodingType
{
	ENC_UTF8("UTF-8", "UTF8", 0),
	ENC_UTF16_LE("UTF-16LE", "UnicodeLittleUnmarked", 1),
	ENC_UTF16_BE("UTF-16BE", "UnicodeBigUnmarked", 2),
	ENC_UTF32_LE("UTF-32LE", "UTF_32LE", 3),
	ENC_UTF32_BE("UTF-32BE", "UTF_32BE", 4),
	ENC_LATIN1("ISO-8859-1", "ISO-8859_1", 5),
	ENC_CP1252("CP1252", "Cp1252", 6),
	ENC_US_ASCII("US-ASCII", "ASCII", 7),
	ENC_ISO_8859_2("ISO-8859-2", "ISO8859_2", 8),
	ENC_ISO_8859_3("ISO-8859-3", "ISO8859_3", 9),
	ENC_ISO_8895_4("ISO-8859-4", "ISO8859_4", 10),
	ENC_ISO_8859_5("ISO-8859-5", "ISO8859_5", 11),
	ENC_ISO_8859_6("ISO-8859-6", "ISO8859_6", 12),
	ENC_ISO_8895_7("ISO-8859-7", "ISO8859_7", 13),
	ENC_ISO_8859_8("ISO-8859-8", "ISO8859_8", 14),
	ENC_ISO_8859_9("ISO-8859-9", "ISO8859_9", 15),
	ENC_SHIFT_JIS("Shift_JIS", "SJIS", 18),
	ENC_EUC_JP("EUC-JP", "EUC_JP", 19),
	ENC_KS_C_5601("EUC-KR", "EUC_KR", 21),
	ENC_ISO_2022_KR("ISO-2022-KR", "ISO2022KR", 22),
	ENC_EUC_KR("EUC-KR", "EUC_KR", 23),
	ENC_ISO_2022_JP("ISO-2022-JP", "ISO2022JP", 24),
	ENC_GB_2312_80("x-ISO2022-CN-GB", "ISO2022_CN_GB", 26),
	ENC_ISO_2022_CN("ISO-2022-CN", "ISO2022CN", 27),
	ENC_ISO_2022_CN_EXT("x-ISO2022-CN-CNS", "ISO2022_CN_CNS", 28),
	ENC_ISO_8859_13("ISO-8859-13", "ISO8859_13", 29),
	ENC_ISO_8859_15("ISO-8859-15", "ISO8859_15", 31),
	ENC_GBK("GBK", "GBK", 32),
	ENC_CP850("IBM850", "Cp850", 34),
	ENC_PC_EASTERN_EUROPE("IBM852", "Cp852", 35),
	ENC_CP437_US("IBM437", "Cp437", 36),
	ENC_MS_CP932("windows-31j", "MS932", 37),
	ENC_EUC_CNS("GB2312", "EUC_CN", 38),
	ENC_BIG5("Big5", "Big5", 39),
	ENC_STD_MAC_ROMAN("x-MacRoman", "MacRoman", 40),
	ENC_IBM_EBCDIC_8859_1("IBM037", "Cp037", 41),
	ENC_IBM_EBCDIC_GERMANY_AUSTRIA("IBM273", "Cp273", 42),
	ENC_IBM_EBCDIC_DENMARK_NORWAY("IBM277", "Cp277", 43),
	ENC_IBM_EBCDIC_FINLAND_SWEDEN("IBM278", "Cp278", 44),
	ENC_IBM_280("IBM280", "Cp280", 45),
	ENC_IBM_EBCDIC_SPAIN_LATIN_AMERICA("IBM284", "Cp284", 46),
	ENC_IBM_EBCDIC_UK("IBM285", "Cp285", 47),
	ENC_IBM_EBCDIC_FRANCE("IBM297", "Cp297", 49),
	ENC_IBM_EBCDIC_ARAB_BILINGUAL("IBM420", "Cp420", 50),
	ENC_IBM_424("IBM424", "Cp424", 51),
	ENC_IBM_EBCDIC_W_EUROPE("IBM500", "Cp500", 52),
	ENC_PC_CYRILLIC("IBM855", "Cp855", 54),
	ENC_PC_TURKISH("IBM857", "Cp857", 55),
	ENC_PC_PORTUGUESE("IBM860", "Cp860", 56),
	ENC_PC_ICELANDIC("IBM861", "Cp861", 57),
	ENC_PC_CANADIAN_FRENCH("IBM863", "Cp863", 58),
	ENC_PC_ARABIC("IBM864", "Cp864", 59),
	ENC_PC_NORDIC("IBM865", "Cp865", 60),
	ENC_PC_GREEK("IBM869", "Cp869", 61),
	ENC_IBM_EBCDIC_EASTERN_EUROPE("IBM870", "Cp870", 62),
	ENC_IBM_871("IBM871", "Cp871", 63),
	ENC_IBM_918("IBM918", "Cp918", 64),
	ENC_IBM_1026("IBM1026", "Cp1026", 65),
	ENC_KO18_CYRILLIC("KOI8-R", "KOI8_R", 66),
	ENC_IBM_866("IBM866", "Cp866", 68),
	ENC_IBM_775("IBM775", "Cp775", 69),
	ENC_IBM_00858("IBM00858", "Cp858", 70),
	ENC_IBM_1140("IBM01140", "Cp1140", 71),
	ENC_IBM_1141("IBM01141", "Cp1141", 72),
	ENC_IBM_1142("IBM01142", "Cp1142", 73),
	ENC_IBM_1143("IBM01143", "Cp1143", 74),
	ENC_IBM_1144("IBM01144", "Cp1144", 75),
	ENC_IBM_1145("IBM01145", "Cp1145", 76),
	ENC_IBM_1146("IBM01146", "Cp1146", 77),
	ENC_IBM_1147("IBM01147", "Cp1147", 78),
	ENC_IBM_1148("IBM01148", "Cp1148", 79),
	ENC_IBM_1149("IBM01149", "Cp1149", 80),
	ENC_MVS_OPEN_EDITION("IBM1047", "Cp1047", 81),
	ENC_MSWIN31_EASTERN_EUROPE("windows-1250", "Cp1250", 82),
	ENC_MSWIN31_CYRILLIC("windows-1251", "Cp1251", 83),
	ENC_MSWIN31_GREEK("windows-1253", "Cp1253", 84),
	ENC_MSWIN31_TURKISH("windows-1254", "Cp1254", 85),
	ENC_MSWIN31_HEBREW("windows-1255", "Cp1255", 86),
	ENC_MSWIN31_ARABIC("windows-1256", "Cp1256", 87),
	ENC_MSWIN31_BALTIC("windows-1257", "Cp1257", 88),
	ENC_MSWIN31_VIETNAMESE("windows-1258", "Cp1258", 89),
	ENC_TIS_620("TIS-620", "TIS620", 90),
	ENC_IBM_1250_EASTERN_EUROPE("windows-1250", "Cp1250", 91),
	ENC_IBM_5346_EASTERN_EUROPE_V2("windows-1250", "Cp1250", 92),
	ENC_IBM_1251_CYRILLIC("windows-1251", "Cp1251", 93),
	ENC_IBM_5347_CYRILLIC_V2("windows-1251", "Cp1251", 94),
	ENC_IBM_1252_LATIN1("windows-1252", "Cp1252", 95),
	ENC_IBM_5348_LATIN1_V2("windows-1252", "Cp1252", 96),
	ENC_IBM_1253_GREEK("windows-1253", "Cp1253", 97),
	ENC_IBM_5349_GREEK_V2("windows-1253", "Cp1253", 98),
	ENC_IBM_1254_TURKISH("windows-1254", "Cp1254", 99),
	ENC_IBM_5350_TURKISH_V2("windows-1254", "Cp1254", 100),
	ENC_IBM_9447_HEBREW("windows-1255", "Cp1255", 101),
	ENC_IBM_9448_ARABIC("windows-1256", "Cp1256", 103),
	ENC_IBM_9449_BALTIC("windows-1257", "Cp1257", 105),
	ENC_IBM_1258_VIETNAMESE("windows-1258", "Cp1258", 107),
	ENC_IBM_5354_VIETNAMESE_V2("windows-1258", "Cp1258", 108),
	ENC_IBM_874_SBSC("x-IBM874", "Cp874", 110),
	ENC_MSWIN31_949_KOREAN("x-IBM949", "Cp949", 111),
	ENC_MSWIN31_936_SIMPLIFIED_CHINESE("x-mswin-936", "MS936", 113),
	ENC_MSWIN31_950_TRADITIONAL_CHINESE("x-windows-950", "MS950", 115),
	ENC_IBM_862("IBM862", "Cp862", 117),
	ENC_IBM_868("IBM868", "Cp868", 118);

	/**
	 * Returns ENC_UTF8, the constant whose razor ID is 0.
	 */
	public static EncodingType getDefaultEncodingType()
	{
		return ENC_UTF8;
	}

	/**
	 * Resolves the ID through the ID map built when the enum loads; for example 37 yields
	 * ENC_MS_CP932, while 16, which no constant uses, fails. An unknown ID raises an unchecked
	 * RuntimeException carrying the ID in its message, not the declared ErrorException, so a
	 * caller that catches only ErrorException will not see it.
	 */
	public static EncodingType getEncoding(int razorID) throws ErrorException
	{
		if (!s_razorIDToEncodingType.containsKey(razorID))
		{
			throw new RuntimeException("Invalid razor encoding constant "
					+ razorID);
		}
		return s_razorIDToEncodingType.get(razorID);
	}

	/**
	 * Looks the charset up by its NIO name on every call rather than keeping it; Charset.forName
	 * throws UnsupportedCharsetException if the running JVM does not provide that charset.
	 */
	public Charset getCharset()
	{
		return Charset.forName(m_javaNIOName);
	}

	private String getNIOName()
	{
		return m_javaNIOName;
	}

	public int getRazorID()
	{
		return m_razorID;
	}

	private EncodingType(String javaNIOName, String javaIOName, int razorID)
	{
		m_javaNIOName = javaNIOName;
		m_javaIOName = javaIOName;
		m_razorID = razorID;
	}

	private final String m_javaNIOName;
	private final String m_javaIOName;
	private final int m_razorID;

	private static final Map<String, EncodingType> s_canonNameToEncodingType;
	private static final Map<Integer, EncodingType> s_razorIDToEncodingType;

	/**
	 * Enum static initializers run only after every constant has been constructed, so the maps are
	 * filled here from values() rather than in the constructor. Constants that share a NIO name,
	 * such as ENC_KS_C_5601 and ENC_EUC_KR for EUC-KR, overwrite each other in the name map, and
	 * the one declared later is kept. The ID map holds one entry per constant because no ID
	 * repeats.
	 */
	static
	{
		s_canonNameToEncodingType = new HashMap<String, EncodingType>();
		s_razorIDToEncodingType = new HashMap<Integer, EncodingType>();
		for (final EncodingType type : EncodingType.values())
		{
			s_canonNameToEncodingType.put(type.getNIOName(), type);
			s_razorIDToEncodingType.put(type.getRazorID(), type);
		}
	}
}
