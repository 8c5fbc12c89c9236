// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.service.runtime;

import com.wellato.adapter.service.constants.CollectionType;

/** A node of a service's input or output: a param, a record or a dataset. */
public interface ServiceData {
    String getName();
    CollectionType getType();
}