/*
 * Lists the two expand strategy kinds, JSON and LOJ.
 */
package com.wellato.rdbms.expand;

public enum ExpandStrategyType {
	JSON, LOJ;
}
