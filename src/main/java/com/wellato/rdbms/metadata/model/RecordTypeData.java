/*
 * Defines a record-type service element that can hold nested record elements of the same type,
 * forming a tree.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.annotations.service.RecordType;
import com.wellato.adapter.annotations.service.ServiceElementTypeList;

import java.util.ArrayList;
import java.util.List;

@RecordType
public class RecordTypeData extends ServiceElementMetadata {

	/**
	 * Starts empty, so records built by either constructor have no children until the list is
	 * filled or replaced.
	 */
	@ServiceElementTypeList
	private List<RecordTypeData> recordElements = new ArrayList<>();

	public RecordTypeData() {
		super();
	}

	public RecordTypeData(String name, String displayName, String description, boolean nullable, ParamsType type,
			long length, long precision, String format, short inoutType, String defaultValue, int sqlDataType,
			int ordinalPosition, String typeName) {
		// Forwards all thirteen values unchanged to the parent.
		super(name, displayName, description, nullable, type, length, precision, format, inoutType, defaultValue,
				sqlDataType, ordinalPosition, typeName);
	}

	public List<RecordTypeData> getRecordElements() {
		return recordElements;
	}

	public void setRecordElements(List<RecordTypeData> recordElements) {
		this.recordElements = recordElements;
	}

}
