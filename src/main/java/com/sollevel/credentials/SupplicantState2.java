/*
 * Thirteen supplicant states, from scanning and association through handshakes to completion.
 */
package com.sollevel.credentials;

public enum SupplicantState2 {
	ASSOCIATED, ASSOCIATING, AUTHENTICATING, COMPLETED, DISCONNECTED, DORMANT, FOUR_WAY_HANDSHAKE, GROUP_HANDSHAKE, INACTIVE, INTERFACE_DISABLED, INVALID, SCANNING, UNINITIALIZED;
}
