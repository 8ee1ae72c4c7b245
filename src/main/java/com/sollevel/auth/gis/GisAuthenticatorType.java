/*
 * Marker interface for GIS authenticators that adds nothing beyond LogOffUrlProvider.
 */
package com.sollevel.auth.gis;

public interface GisAuthenticatorType extends LogOffUrlProvider
{


}
