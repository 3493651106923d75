/*
 * Declares no members, so all its fields come from TaskActionRequest.
 */
package com.solbemex.fleetpro.common.request;

public class AcceptTaskRequest extends TaskActionRequest {
}
