/*
 * Declares no members; every field comes from TaskActionRequest.
 */
package com.solbemex.fleetpro.common.request;

public class CompleteTaskRequest extends TaskActionRequest {
}
