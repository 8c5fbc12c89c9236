package com.wellato.rdbms.metadata.model;

/**
 * A catalog (MySQL) or schema (the other databases) under which the annotated explorer lists
 * tables, views, procedures, functions and custom queries.
 */
public class RDBMSAnnotatedGroup extends AbstractMetadata {
}
