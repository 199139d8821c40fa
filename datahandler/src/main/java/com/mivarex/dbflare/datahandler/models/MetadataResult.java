/*
 * Mutable holder for the description of one result column, filled per column by extractMetadata
 * and read back through IMetadataResult.
 */
package com.mivarex.dbflare.datahandler.models;

public class MetadataResult implements IMetadataResult {
    /**
     * Numbered from 1 in select order, so the first selected column has position 1.
     */
    private int position;
    private String columnName;
    /**
     * The alias when the query gives one: for name as label the label is LABEL while columnName
     * stays NAME.
     */
    private String columnLabel;
    /**
     * A java.sql.Types code such as Types.BIGINT; columnTypeName holds the database's name for it.
     */
    private int columnType;
    private String columnTypeName;
    private int columnDisplaySize;
    private String catalogName;

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String getColumnName() {
        return columnName;
    }

    @Override
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String getColumnLabel() {
        return columnLabel;
    }

    @Override
    public void setColumnLabel(String columnLabel) {
        this.columnLabel = columnLabel;
    }

    @Override
    public int getColumnType() {
        return columnType;
    }

    @Override
    public void setColumnType(int columnType) {
        this.columnType = columnType;
    }

    @Override
    public String getColumnTypeName() {
        return columnTypeName;
    }

    @Override
    public void setColumnTypeName(String columnTypeName) {
        this.columnTypeName = columnTypeName;
    }

    @Override
    public int getColumnDisplaySize() {
        return columnDisplaySize;
    }

    @Override
    public void setColumnDisplaySize(int columnDisplaySize) {
        this.columnDisplaySize = columnDisplaySize;
    }

    @Override
    public String getCatalogName() {
        return catalogName;
    }

    @Override
    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }
}
