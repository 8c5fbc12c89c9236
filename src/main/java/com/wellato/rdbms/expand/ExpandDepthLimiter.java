/*
 * Tracks how many more levels of $expand may be built below the current table. NO_DEPTH_LIMIT is a
 * shared sentinel with depth -1, recognised by identity, and forDepth maps any negative depth to
 * it. extractFrom reads the limit from the advanced settings JSON. Each level passes reduceAndGet
 * to its children, so the count drops by one per level.
 */
package com.wellato.rdbms.expand;

import com.wellato.rdbms.adapter.exception.RDBMSException;
import com.wellato.rdbms.util.RDBMSConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public final class ExpandDepthLimiter {
	private static final Logger LOGGER = LogManager.getLogger(ExpandDepthLimiter.class);
	public static final ExpandDepthLimiter NO_DEPTH_LIMIT = new ExpandDepthLimiter(-1);
	private final int depth;

	private ExpandDepthLimiter(int depth) {
		this.depth = depth;
	}

	public int getAllowedDepth() {
		return depth;
	}

	public boolean canExpandFurther() {
		if (this == NO_DEPTH_LIMIT) {
			return true;
		}
		// With a limit of 2, the root may expand (2 > 0), its children get 1 and may expand, and
		// grandchildren get 0 and are built without children.
		return depth > 0;
	}

	public ExpandDepthLimiter reduceAndGet() {
		return this == NO_DEPTH_LIMIT ? NO_DEPTH_LIMIT : forDepth(depth - 1);
	}

	public static ExpandDepthLimiter forDepth(int depth) {
		if (depth < 0) {
			return NO_DEPTH_LIMIT;
		}
		return new ExpandDepthLimiter(depth);
	}

	public static ExpandDepthLimiter extractFrom(JSONObject advProps) throws RDBMSException {
		if (advProps.has(RDBMSConstants.EXPAND_DEPTH_LIMIT)
				&& !advProps.isNull(RDBMSConstants.EXPAND_DEPTH_LIMIT)) {
			try {
				// intValueExact throws for fractional or out-of-int values such as 2.5, and
				// getBigDecimal throws for non-numeric text; both are wrapped below.
				final int maxAllowedDepth = advProps.getBigDecimal(RDBMSConstants.EXPAND_DEPTH_LIMIT).intValueExact();
				if (maxAllowedDepth <= 0) {
					final String message = "Value for $expand_depth_limit should be > 0";
					LOGGER.error(message);
					throw new RDBMSException(message);
				}
				LOGGER.debug("Taking {} as {}", RDBMSConstants.EXPAND_DEPTH_LIMIT, maxAllowedDepth);
				return forDepth(maxAllowedDepth);
			} catch (RDBMSException e) {
				throw e;
			} catch (Exception e) {
				final String message = "Error while Parsing the property $expand_depth_limit as Integer";
				LOGGER.error(message, e);
				throw new RDBMSException(message, e);
			}
		} 
		// A missing key or a JSON null both mean no limit.
		LOGGER.debug("Taking {} as NO_DEPTH_LIMIT", RDBMSConstants.EXPAND_DEPTH_LIMIT);
		return NO_DEPTH_LIMIT;
	}
}
