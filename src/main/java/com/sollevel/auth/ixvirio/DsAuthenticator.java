/*
 * Declares the DS authenticator type as an AuthController that adds no members of its own.
 */
package com.sollevel.auth.ixvirio;

import com.sollevel.auth.AuthController;

public interface DsAuthenticator extends AuthController {
    
}
