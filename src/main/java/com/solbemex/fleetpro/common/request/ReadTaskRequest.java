/*
 * A TaskActionRequest with nothing beyond its gps, timestamp and taskId.
 */
package com.solbemex.fleetpro.common.request;

public class ReadTaskRequest extends TaskActionRequest {
}
