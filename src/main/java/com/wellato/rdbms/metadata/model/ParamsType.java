/*
 * Value kinds a service parameter can be declared with, ending in OTHER.
 */
package com.wellato.rdbms.metadata.model;

public enum ParamsType {
    BASE64,
    BOOLEAN,
    BYTE,
    DATE,
    DATETIME,
    TIMESTAMP,
    DOUBLE,
    INT,
    LONG,
    STRING,
    TIME,
    BINARY,
    PASSWORD,
    PICKLIST,
    OTHER
}
