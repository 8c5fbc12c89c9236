// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.annotations;

import com.wellato.adapter.criteria.BatchContext;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Adapter {
    String name();
    String displayName();
    String description();
    CriteriaParamType[] supportedCriteriaParams();
    BatchContext.BATCHTYPE preferredBatchingType();

    enum CriteriaParamType { $filter, $orderby, $skip, $top, $select, $expand }
}
