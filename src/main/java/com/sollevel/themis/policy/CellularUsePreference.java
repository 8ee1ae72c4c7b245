/*
 * Two-valued choice of whether cellular use is allowed.
 */
package com.sollevel.themis.policy;

public enum CellularUsePreference
{
	use,
	doNotUse
}
