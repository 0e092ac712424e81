package com.brameto.googlebigquery.dsi.core.impl;

import com.brameto.googlebigquery.dsi.core.interfaces.IEnvironment;

/**
 * A base for environments: knows its driver.
 */
public abstract class DSIEnvironment implements IEnvironment
{
    private final DSIDriver m_driver;

    protected DSIEnvironment(DSIDriver in_driver)
    {
        m_driver = in_driver;
    }

    public DSIDriver getParentDriver()
    {
        return m_driver;
    }

    @Override
    public void close()
    {
    }
}
