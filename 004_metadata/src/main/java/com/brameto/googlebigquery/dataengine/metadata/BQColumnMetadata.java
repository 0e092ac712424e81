package com.brameto.googlebigquery.dataengine.metadata;

import com.brameto.dsi.dataengine.utilities.ColumnMetadata;
import com.brameto.dsi.dataengine.utilities.Nullable;
import com.brameto.dsi.dataengine.utilities.TypeMetadata;

/**
 * BQColumnMetadata
 * <p>
 * Stores the column metadata needed for the metadata queries and the BigQuery REST API.
 */
public class BQColumnMetadata extends ColumnMetadata {

    /**
     * The type of the column as a BQTypeString.
     */
    private String m_bqTypeName;

    /**
     * The nullable value of the column.
     */
    private String m_nullable = "UNKNOWN";

    /**
     * The position of the column in its table.
     */
    private int m_columnPosition = 1;

    public BQColumnMetadata(TypeMetadata i_metadata) throws NullPointerException {
        super(i_metadata);
    }

    public String getBqTypeName() {
        return m_bqTypeName;
    }

    @Override
    public Nullable getNullable(){

        // Maps the BigQuery field mode: "NULLABLE" and "REQUIRED" are matched exactly; null or any
        // other mode gives UNKNOWN.
        if (m_nullable != null && m_nullable.equals("NULLABLE")){
            return Nullable.NULLABLE;
        } else if (m_nullable != null && m_nullable.equals("REQUIRED")){
            return Nullable.NO_NULLS;
        }
        return Nullable.UNKNOWN;

    }

    public int getPosition() {
        return m_columnPosition;
    }

    public void setbqTypeName(final String i_bqTypeName) {
        m_bqTypeName = i_bqTypeName;
    }

    public void setNullable(final String i_nullable){
        m_nullable = i_nullable;
    }

    /**
     * Positions are 1-based; the default of 1 holds until BQMetadataUtils.fillColumnPositions sets
     * the real value.
     */
    public void setPosition(int i_columnPosition){
        m_columnPosition = i_columnPosition;
    }

}
