package com.brameto.googlebigquery.client.protocol.razorutils;

import com.brameto.googlebigquery.client.protocol.DiagRecord;
import com.brameto.googlebigquery.client.protocol.RazorVariantKey;
import com.brameto.googlebigquery.dsi.core.utilities.Variant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An attribute read back from the server, together with its diagnostic
 * records.
 * 
 */
public class AttributeRecord {
    private final RazorVariantKey m_key;
    private final Variant m_attrData;
    private List<DiagRecord> m_diagRecords;

    public AttributeRecord(RazorVariantKey key, Variant attrData) {
        m_key = key;
        m_attrData = attrData;
        m_diagRecords = new ArrayList<DiagRecord>();
    }

    /*
     * Add zero or more new diagnostic records to the existing list. Adds to the
     * end and preserves existing ordering.
     */
    public void addDiagRecords(Collection<? extends DiagRecord> diagRecord) {
        // Passing null throws; pass an empty collection to add nothing.
        m_diagRecords.addAll(diagRecord);
    }

    public Variant getAttributeData() {
        return m_attrData;
    }

    public List<DiagRecord> getDiagRecords() {
        // The view is read-only but live, so records added later through addDiagRecords show up in
        // it.
        return Collections.unmodifiableList(m_diagRecords);
    }

    public RazorVariantKey getKey() {
        return m_key;
    }

    /**
     * Whether this AttributeRecord carries no attribute data.
     * 
     * @return True if the attribute data is null.
     */
    public boolean isErrorType() {
        // Only a null value counts as an error; a non-null Variant of any type does not.
        return null == m_attrData;
    }
}
