/*
 * Describes the input of a stored-procedure service as one record with no declared headers and no
 * pass-through, reusing the generic metadata storage of AbstractGenericMetaData.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.service.constants.CollectionType;
import com.wellato.adapter.service.meta.ServiceHeadersMetadata;
import com.wellato.adapter.service.meta.ServiceInputMetadata;
import com.wellato.adapter.service.util.AbstractGenericMetaData;

public class StoreProcServiceInputMetadata extends AbstractGenericMetaData implements ServiceInputMetadata {

	public StoreProcServiceInputMetadata() {
	}

	@Override
	public ServiceHeadersMetadata getServiceInputHeaders() {
		// No input headers are defined, so callers get null rather than an empty header object.
		return null;
	}

	@Override
	public boolean isPassThrough() {
		return false;
	}

	@Override
	public CollectionType getType() {
		// service input is always a single record (map)
		return CollectionType.RECORD;
	}

}
