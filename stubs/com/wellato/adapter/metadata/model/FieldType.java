// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.metadata.model;

public enum FieldType { STRING, INT, LONG, DOUBLE, BOOLEAN, DATE, TIME, DATETIME, TIMESTAMP, BINARY, PASSWORD, OTHER }