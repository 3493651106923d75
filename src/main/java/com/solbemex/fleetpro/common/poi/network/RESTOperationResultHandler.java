package com.solbemex.fleetpro.common.poi.network;

/**
 * Receives the outcome of a ServiceProxy call.
 */
public interface RESTOperationResultHandler
{
	/**
	 * A 2xx response whose body is a JSON object, or empty.
	 */
	void operationCompleted(OperationSuccess result);

	/**
	 * Any other status, a body that is not a JSON object, or no response at all.
	 */
	void operationCompletedWithErrors(OperationFailure result);
}
