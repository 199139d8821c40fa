/*
 * Mutable contract describing one result column: its position, name and label, numeric type code
 * and type name, display size and catalog name, each exposed as a getter and setter pair.
 */
package com.mivarex.dbflare.datahandler.models;

public interface IMetadataResult {
    int getPosition();

    void setPosition(int position);

    String getColumnName();

    void setColumnName(String columnName);

    String getColumnLabel();

    void setColumnLabel(String columnLabel);

    int getColumnType();

    void setColumnType(int columnType);

    String getColumnTypeName();

    void setColumnTypeName(String columnTypeName);

    int getColumnDisplaySize();

    void setColumnDisplaySize(int columnDisplaySize);

    String getCatalogName();

    void setCatalogName(String catalogName);
}
