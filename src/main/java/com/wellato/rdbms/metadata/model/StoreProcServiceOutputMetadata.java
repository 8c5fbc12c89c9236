/*
 * Describes the output of a stored-procedure service as one record with no declared headers and no
 * pass-through, reusing the generic metadata storage of AbstractGenericMetaData.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.service.constants.CollectionType;
import com.wellato.adapter.service.meta.ServiceHeadersMetadata;
import com.wellato.adapter.service.meta.ServiceOutputMetadata;
import com.wellato.adapter.service.util.AbstractGenericMetaData;

public class StoreProcServiceOutputMetadata extends AbstractGenericMetaData implements ServiceOutputMetadata {

	public StoreProcServiceOutputMetadata() {
	}

	@Override
	public ServiceHeadersMetadata getServiceOutputHeaders() {
		// No output headers are defined, so callers get null rather than an empty header object.
		return null;
	}

	@Override
	public CollectionType getType() {
		// service output is always a single record (map)
		return CollectionType.RECORD;
	}

	@Override
	public boolean isPassThrough() {
		return false;
	}

}
