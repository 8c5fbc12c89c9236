package com.wellato.rdbms.adapter;

import com.wellato.adapter.annotations.Adapter;
import com.wellato.adapter.annotations.Adapter.CriteriaParamType;
import com.wellato.adapter.criteria.BatchContext;

//...@formatter:off
@Adapter(name = "RDBMSAdapter", displayName = "RDBMS Adapter", 
         description = "Connects to RDBMS systems", 
         supportedCriteriaParams = { 
        		 CriteriaParamType.$filter, 
        		 CriteriaParamType.$orderby, 
        		 CriteriaParamType.$skip, 
        		 CriteriaParamType.$top, 
        		 CriteriaParamType.$select, 
        		 CriteriaParamType.$expand 
        		 }, 
        		 preferredBatchingType = BatchContext.BATCHTYPE.PAGE_BASED)
public class AnnotatedRDBMSAdapter {}

//...@formatter:on
