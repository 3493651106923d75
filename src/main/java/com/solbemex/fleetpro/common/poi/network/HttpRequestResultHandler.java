package com.solbemex.fleetpro.common.poi.network;

/**
 * Receives the outcome of an HttpRequestExecutionProcessor run, on its thread.
 */
public interface HttpRequestResultHandler
{
	/**
	 * A response arrived, whatever its status code.
	 */
	void connectionCompleted(RequestSuccess result);

	/**
	 * No response arrived (protocol, timeout, socket or other I/O error).
	 */
	void connectionCompletedWithErrors(RequestFailure result);
}
