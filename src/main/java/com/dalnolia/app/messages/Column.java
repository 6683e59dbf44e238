package com.dalnolia.app.messages;

import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;

/**
 * THIS CLASS IS USED SPECIFICALLY TO HANDLE COLUMN CREATION FOR DATABASE
 */
public class Column {
    /**
     * MEMBER VARIABLES
     */
    private String name;
    private String dataType;
    private boolean isIdentity;
    private String defaultValue;
    private boolean IsPrimaryKey;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the dataType
     */
    public String getDataType() {
        return dataType;
    }

    /**
     * @param dataType the dataType to set
     */
    public void setDataType(String dataType) {
        // Checks run in this order and the first match wins, so "bigint" becomes "integer" and
        // "datetime" becomes "numeric". The "int" test is case-sensitive, so "INT" passes through
        // unchanged, as do unmatched types. A null type is caught and logged, and the field keeps
        // its previous value.
        try {
            // map the incoming data types to types used in SQLite
            if (dataType.contains("int")) {
                this.dataType = "integer";
            } else if (dataType.toLowerCase().contains("varchar(50)")) {
                this.dataType = "varchar";
            } else if (dataType.toLowerCase().contains("datetime")) {
                this.dataType = "numeric";
            } else if (dataType.toLowerCase().contains("varchar(max)")) {
                this.dataType = "varchar";
            } else if (dataType.toLowerCase().contains("varbinary(max)")) {
                this.dataType = "varbinary";
            } else if (dataType.toLowerCase().contains("xml")) {
                this.dataType = "xml";
            } else {
                this.dataType = dataType;
            }


        } catch (Exception ex) {
            LogHelper.LogError("Error when setDataType", ex);
        }
    }

    /**
     * @param isIdentity the isIdentity to set
     */
    public void setIsIdentity(boolean isIdentity) {
        this.isIdentity = isIdentity;
    }

    /**
     * @return the defaultValue
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * @param defaultValue the defaultValue to set
     */
    public void setDefaultValue(String defaultValue, String dataType) {
        // The result is SQL literal text. A blank value ("" or " ") gives "" for int types, "0"
        // for binary, and "''" otherwise.
        if (defaultValue.equals("") || defaultValue.equals(" ")) {
            if (dataType.toLowerCase().contains("int")) {
                this.defaultValue = "";
            } else if (dataType.toLowerCase().contains("binary")) {
                this.defaultValue = "0";
            } else {
                this.defaultValue = "'" + "" + "'";
            }
        } else {
            // For a non-blank value, "numeric" always gets the quoted EMPTY_DATE string whatever
            // value was given. Int types keep the value unquoted and binary gets "0". Others are
            // quoted, so abc becomes 'abc'. "numeric" is tested by equality before the "int"
            // contains test.
            if (dataType.toLowerCase().equals("numeric")) {
                this.defaultValue = "'" + DateOp.toDbString(DateOp.EMPTY_DATE) + "'";
            } else if (dataType.toLowerCase().contains("int")) {
                this.defaultValue = defaultValue;
            } else if (dataType.toLowerCase().contains("binary")) {
                this.defaultValue = "0";
            } else {
                this.defaultValue = "'" + defaultValue + "'";
            }
        }
    }

    /**
     * @param IsPrimaryKey the IsPrimaryKey to set
     */
    public void setIsPrimaryKey(boolean IsPrimaryKey) {
        this.IsPrimaryKey = IsPrimaryKey;
    }
}
