/*
 * Marks views as a table entity kind, with plural name Views.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.annotations.entity.EntityType;

@EntityType(pluralName = "Views")
public class AnnotatedView extends AnnotatedTable {
    
}
