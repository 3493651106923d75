/*
 * Carries no fields beyond those inherited from BaseRequest.
 */
package com.solbemex.fleetpro.common.request;

public class LogoutRequest extends BaseRequest {
}
