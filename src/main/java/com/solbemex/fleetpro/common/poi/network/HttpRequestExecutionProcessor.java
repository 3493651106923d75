/*
 * Runs one HTTP request on whatever thread executes it and hands the outcome to a result handler.
 * Any response, whatever its status code, becomes a RequestSuccess with code, reason phrase and
 * body. A thrown exception becomes a RequestFailure whose negative code depends on the exception
 * type. Callers build it with client, request and handler, then give it to a thread or executor.
 */
package com.solbemex.fleetpro.common.poi.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpRequestExecutionProcessor implements Runnable
{

	// Fields.
	private HttpClient httpClient;
	private HttpRequestBase httpRequest;
	private HttpRequestResultHandler httpRequestResultHandler;

	public HttpRequestExecutionProcessor(HttpClient httpClient, HttpRequestBase httpRequest,
			HttpRequestResultHandler httpRequestResultHandler)
	{
		// Checking the arguments here makes a bad setup fail on the caller's thread rather than
		// later inside run.
		if (httpClient == null)
			throw new NullPointerException("The 'httpClient' arg cannot be null.");
		if (httpRequest == null)
			throw new NullPointerException("The 'httpRequest' arg cannot be null.");
		if (httpRequestResultHandler == null)
			throw new NullPointerException("The 'httpRequestResultHandler' arg cannot be null.");

		this.httpClient = httpClient;
		this.httpRequest = httpRequest;
		this.httpRequestResultHandler = httpRequestResultHandler;
	}

	@Override
	public void run()
	{
		BufferedReader responseContentBuffer = null;
		try
		{
			HttpResponse response = this.httpClient.execute(this.httpRequest);
			StatusLine httpStatus = response.getStatusLine();

			int statusCode = httpStatus.getStatusCode();
			String statusReasonText = httpStatus.getReasonPhrase();
			// A response without an entity leaves the reader null, so the loop below is skipped
			// and the body passed on is null rather than empty.
			responseContentBuffer = response.getEntity() == null ? null
					: new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			StringBuffer responseBodyBuffer = new StringBuffer("");
			String line = "";
			// readLine drops line terminators, so a body of "a\nb" is delivered as "ab".
			while (responseContentBuffer != null && (line = responseContentBuffer.readLine()) != null)
				responseBodyBuffer.append(line);

			String responseBody = responseContentBuffer == null ? null : responseBodyBuffer.toString();

			httpRequestResultHandler.connectionCompleted(new RequestSuccess(statusCode, statusReasonText, responseBody));
		}

		catch (ClientProtocolException protocolError)
		{
			if (this.httpRequestResultHandler != null)
				this.httpRequestResultHandler.connectionCompletedWithErrors(
						new RequestFailure(protocolError.getMessage(), -104));
		}
		catch (SocketTimeoutException timeoutError)
		{
			// SocketTimeoutException is an InterruptedIOException, and both it and SocketException
			// are IOExceptions, so these catches must stay ordered from most to least specific for
			// each code to be reachable.
			if (this.httpRequestResultHandler != null)
				this.httpRequestResultHandler.connectionCompletedWithErrors(
						new RequestFailure(timeoutError.getMessage(), -102));
		}
		catch (InterruptedIOException interruptedError)
		{
			if (this.httpRequestResultHandler != null)
				this.httpRequestResultHandler.connectionCompletedWithErrors(
						new RequestFailure(interruptedError.getMessage(), -105));
		}
		catch (SocketException socketError)
		{
			if (this.httpRequestResultHandler != null)
				this.httpRequestResultHandler.connectionCompletedWithErrors(
						new RequestFailure(socketError.getMessage(), -100));
		}
		catch (IOException ioError)
		{
			if (this.httpRequestResultHandler != null)
				this.httpRequestResultHandler.connectionCompletedWithErrors(
						new RequestFailure(ioError.getMessage(), -106));
		}
		catch (Exception otherError)
		{
			// This catch-all also receives any exception thrown by the handler's
			// connectionCompleted, so such a failure is reported to the same handler with -103.
			if (this.httpRequestResultHandler != null)
				this.httpRequestResultHandler.connectionCompletedWithErrors(
						new RequestFailure(otherError.getMessage(), -103));
		}
		finally
		{
			// The stream is closed on every path, and a failure to close is ignored so it cannot
			// replace the result already delivered.
			try
			{
				if (responseContentBuffer != null)
					responseContentBuffer.close();
			}
			catch (IOException closeError) {}
		}
	}

}
