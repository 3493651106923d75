/*
 * Adds nothing to AccountRequest and differs from GetAccountRequest only by type.
 */
package com.solbemex.fleetpro.common.request;

public class GetCardLockReasonsRequest extends AccountRequest {
}
