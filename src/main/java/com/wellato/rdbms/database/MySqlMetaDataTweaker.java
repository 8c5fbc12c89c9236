package com.wellato.rdbms.database;

/**
 * MetaDataTweaker for MySQL; uses the default behaviour of
 * AbstractMetaDataTweaker.
 */
public class MySqlMetaDataTweaker extends AbstractMetaDataTweaker{

	
}
