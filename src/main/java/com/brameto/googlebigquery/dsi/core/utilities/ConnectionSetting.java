package com.brameto.googlebigquery.dsi.core.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection setting that a connection still needs: whether it is required, its label, and the values
 * it may take.
 */
public class ConnectionSetting
{
    /** The type of a setting the connection cannot be made without. */
    public static final short REQUIRED = 0;

    /** The type of a setting the connection can be made without. */
    public static final short OPTIONAL = 1;

    private final short m_settingType;

    private String m_label;

    /**
     * The list is empty until setValues.
     */
    private List<Variant> m_values = new ArrayList<>();

    /**
     * @param in_settingType REQUIRED or OPTIONAL.
     */
    public ConnectionSetting(short in_settingType)
    {
        // Any short is accepted; nothing checks that it is REQUIRED or OPTIONAL.
        m_settingType = in_settingType;
    }

    public void setLabel(String in_label)
    {
        m_label = in_label;
    }

    public void setValues(ArrayList<Variant> in_values)
    {
        // The list itself is held, not copied, so later changes to it show here.
        m_values = in_values;
    }
}
