/*
 * Declares no members; the username and access token come from AccountRequest.
 */
package com.solbemex.fleetpro.common.request;

public class GetAccountRequest extends AccountRequest {
}
