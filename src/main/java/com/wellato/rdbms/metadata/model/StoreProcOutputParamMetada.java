/*
 * Marks stored-procedure output parameters and adds no state of its own; its constructor passes
 * every argument unchanged to AbstractStoreProcParamMetadata.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.metadata.model.FieldType;

public class StoreProcOutputParamMetada extends AbstractStoreProcParamMetadata {

	/**
	 * Leaves every inherited field at its default value.
	 */
	public StoreProcOutputParamMetada() {
	
	}
	
	public StoreProcOutputParamMetada(String name, String displayName, String description, boolean nullable, FieldType type, long length, long precision, String format, short inoutType, String defaultValue, int sqlDataType, int ordinalPosition, String typeName) {
		super(name, displayName, description, nullable, type, length, precision, format, inoutType, defaultValue, sqlDataType, ordinalPosition, typeName);
	}

}
