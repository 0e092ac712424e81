/*
 * Turns parsed JDBC escape clauses into BigQuery SQL text: the caller passes the escape type with
 * its already converted children and gets back the replacement text. Scalar function names are
 * looked up in a static map of JDBC-to-BigQuery names and left upper-cased when they have no
 * entry. Escape types with no case are recorded in m_escapeTypes and produce an empty builder.
 */
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.brameto.googlebigquery.support.EscapeTypes;
import com.brameto.googlebigquery.support.IReplacer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 
 *	Implementation of IReplacer based on BigQuery's supported functions
 */
public class BQStandardReplacer implements IReplacer
{
	/***************** Members *****************/
	private Set<EscapeTypes> m_escapeTypes = new HashSet<EscapeTypes>();

	private int m_numParams;
	
	/**
	 * Keys are the enum constant names, all upper case, which is why the lookup upper-cases the
	 * function name first.
	 */
	private static Map<String, String> jdbcToBigQueryScalarFnMap;
	static
	{
		jdbcToBigQueryScalarFnMap = new HashMap<String, String>();
		jdbcToBigQueryScalarFnMap.put(JDBCScalarFunctions.LCASE.name(), "LOWER");
		jdbcToBigQueryScalarFnMap.put(JDBCScalarFunctions.OCTET_LENGTH.name(), "BYTE_LENGTH");
		jdbcToBigQueryScalarFnMap.put(JDBCScalarFunctions.SUBSTRING.name(), "SUBSTR");
		jdbcToBigQueryScalarFnMap.put(JDBCScalarFunctions.UCASE.name(), "UPPER");
		jdbcToBigQueryScalarFnMap.put(JDBCScalarFunctions.TRUNCATE.name(), "TRUNC");
		jdbcToBigQueryScalarFnMap.put(JDBCScalarFunctions.NOW.name(), "CURRENT_TIMESTAMP");
	}
	
	/***************** Methods *****************/

	@Override
	public StringBuilder replace(EscapeTypes in_escapeType, ArrayList<StringBuilder> in_children)
	{
		StringBuilder replacement = new StringBuilder();
		
		switch (in_escapeType)
		{
			case FN:
				// Example: children ["ucase", "name"] become "UPPER(name)", while ["abs", "x"]
				// have no mapping and become "ABS(x)"; the caller's list is changed at index 0
				// either way.
				String fnKey = in_children.get(0).toString().toUpperCase();
				if (jdbcToBigQueryScalarFnMap.containsKey(fnKey)) {
					in_children.set(0, new StringBuilder(jdbcToBigQueryScalarFnMap.get(fnKey)));
				} else {
					in_children.set(0, new StringBuilder(fnKey));
				}
				
				// With only the name child, the loop adds nothing, so "now" becomes
				// "CURRENT_TIMESTAMP()".
				int numChildren = in_children.size();
				
				replacement.append(in_children.get(0)).append("(");
				
				//Function parameters are separated by ", "
				for (int i = 1 ; i < numChildren ; ++i)
				{
					replacement.append(in_children.get(i));
					if (i != numChildren - 1)	
					{
						replacement.append(", ");
					}
				}
				
				replacement.append(")");
				break;
			case LIMIT_OFFSET:
				// One child gives "LIMIT n", two give "LIMIT n OFFSET m", and any other count
				// leaves the replacement empty.
				if (in_children.size() == 1)
				{
					replacement.append("LIMIT").append(" ").append(in_children.get(0));
				}
				else if (in_children.size() == 2)
				{
					replacement.append("LIMIT")
						.append(" ")
						.append(in_children.get(0)) //limit
						.append(" ")
						.append("OFFSET")
						.append(" ")
						.append(in_children.get(1)); //offset
				}
				
				break;
			case OUTERJOIN:
				numChildren = in_children.size();
				
				// The outer join's children are joined with single spaces and wrapped in
				// parentheses.
				replacement.append("(");
				
				for (int i = 0 ; i < numChildren ; ++i)
				{
					replacement.append(in_children.get(i));
					if (i != numChildren - 1)
					{
						replacement.append(" ");
					}
				}
				
				replacement.append(")");
				break;
			case TIMESTAMP:
			case DATE:
			case TIME:
				// The text is the escape type's toString followed directly by the literal child,
				// with no space between them.
				replacement.append(in_escapeType.toString()).append(in_children.get(0));
				break;
				
			case PARAM:
				replacement.append("?");
				break;
			
			default:
				// Unhandled types are remembered in the set and replaced with empty text.
				m_escapeTypes.add(in_escapeType);
				break;
		}
		return replacement;
	}

	/**
	 * JDBC scalar function names the replacer recognizes; only six of them are renamed in the map,
	 * and the rest keep their names once upper-cased.
	 */
	public enum JDBCScalarFunctions {
		// Numeric
		ABS,
		ACOS,
		ASIN,
		ATAN,
		CEILING,
		COS,
		EXP,
		FLOOR,
		LOG,
		LOG10,
		MOD,
		POWER,
		ROUND,
		SIGN,
		SIN,
		SQRT,
		TAN,
		TRUNCATE,

		// String
		CHAR_LENGTH,
		CHARACTER_LENGTH,
		CONCAT,
		LCASE,
		LTRIM,
    OCTET_LENGTH,
		REPLACE,
		RTRIM,
		SUBSTRING,
		UCASE,

		// Time and Date
		CURRENT_TIMESTAMP,
		EXTRACT,
		NOW,

		// System
		IFNULL,

		NOT_RECOGNIZED
	}

}
