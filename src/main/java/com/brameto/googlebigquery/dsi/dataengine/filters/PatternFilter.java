package com.brameto.googlebigquery.dsi.dataengine.filters;

import com.brameto.googlebigquery.dsi.dataengine.utilities.DataWrapper;
import com.brameto.googlebigquery.dsi.dataengine.utilities.MetadataSourceColumnTag;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Passes the values that match one of a list of JDBC search patterns: '%' matches any characters,
 * '_' any one character, and the escape character makes the next character stand for itself.
 */
public class PatternFilter implements IFilter
{
    private final MetadataSourceColumnTag m_tag;

    private final List<Pattern> m_patterns = new ArrayList<>();

    /**
     * @param in_tag        The column.
     * @param in_patterns   The search patterns; a value passes if it matches any of them.
     * @param in_escapeChar The escape character; null or empty for none.
     */
    public PatternFilter(MetadataSourceColumnTag in_tag, List<String> in_patterns, String in_escapeChar)
    {
        m_tag = in_tag;
        for (String pattern : in_patterns)
        {
            // DOTALL lets the '.' made from '%' and '_' match line breaks, so a value holding a
            // newline still passes '%'.
            m_patterns.add(Pattern.compile(toRegex(pattern, in_escapeChar), Pattern.DOTALL));
        }
    }

    /**
     * @param in_pattern    A search pattern.
     * @param in_escapeChar The escape character; null or empty for none.
     * @return True if the pattern holds a wildcard that is not escaped.
     */
    public static boolean hasWildcard(String in_pattern, String in_escapeChar)
    {
        // A pattern has a wildcard exactly when its regex differs from its quoted, unescaped text.
        // With escape "\\", "a\\_b" turns into the same quote of "a_b" both ways, so it has none.
        // "a_b" turns into a quoted "a", then ".", then a quoted "b".
        return !toRegex(in_pattern, in_escapeChar).equals(Pattern.quote(unescape(in_pattern, in_escapeChar)));
    }

    private static String unescape(String in_pattern, String in_escapeChar)
    {
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < in_pattern.length(); ++i)
        {
            if (isEscape(in_pattern, i, in_escapeChar))
            {
                ++i;
            }
            literal.append(in_pattern.charAt(i));
        }
        return literal.toString();
    }

    private static boolean isEscape(String in_pattern, int in_index, String in_escapeChar)
    {
        // An escape as the last character has nothing after it to escape, so it stays a literal
        // character.
        return null != in_escapeChar && !in_escapeChar.isEmpty() && in_index + 1 < in_pattern.length()
            && in_pattern.startsWith(in_escapeChar, in_index);
    }

    private static String toRegex(String in_pattern, String in_escapeChar)
    {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < in_pattern.length(); ++i)
        {
            char c = in_pattern.charAt(i);
            if (isEscape(in_pattern, i, in_escapeChar))
            {
                // The escaped character is kept as literal text, even if it is '%', '_' or the
                // escape itself.
                literal.append(in_pattern.charAt(++i));
            }
            else if ('%' == c || '_' == c)
            {
                // Each run of literal text is quoted as one block, so characters such as '.' or
                // '(' in it match only themselves.
                if (0 < literal.length())
                {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append('%' == c ? ".*" : ".");
            }
            else
            {
                literal.append(c);
            }
        }
        // An empty pattern still yields the quote of an empty string, which matches only an empty
        // value.
        if (0 < literal.length() || 0 == regex.length())
        {
            regex.append(Pattern.quote(literal.toString()));
        }
        return regex.toString();
    }

    @Override
    public MetadataSourceColumnTag getColumnTag()
    {
        return m_tag;
    }

    @Override
    public boolean filter(DataWrapper in_data)
    {
        // A NULL value passes no pattern, not even '%'.
        if (null == in_data.getObject())
        {
            return false;
        }
        String value = in_data.getObject().toString();
        for (Pattern pattern : m_patterns)
        {
            // matches() needs the whole value to match, not just a part of it.
            if (pattern.matcher(value).matches())
            {
                return true;
            }
        }
        return false;
    }
}
