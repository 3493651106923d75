package com.solbemex.fleetpro.common.poi.network;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Proxy that executes a REST request on a background thread and reports the result
 * to a result handler.
 */
public class ServiceProxy
{
    /**
     * Only the current invocation reports to it; abort() starts a new count, so results of an
     * aborted invocation are dropped.
     */
    private final RESTOperationResultHandler restOperationResultHandler;
    private HttpRequestBase httpRequestBase;
    private HttpClient httpClient;
    private HttpRequestResultHandler httpRequestResultHandler;
    /**
     * Guards against overlapping invocations. It is set by invoke() and cleared by abort() or when
     * either completion callback of the current invocation finishes.
     */
    private boolean connectionInProgress = false;
    /**
     * Number of the most recent invocation; callbacks of earlier invocations leave the flag alone.
     */
    private int invocationCount = 0;

    /**
     * Constructor
     * @param httpRequestBase The request to run
     * @param restOperationResultHandler The result handler
     */
    public ServiceProxy(HttpRequestBase httpRequestBase, RESTOperationResultHandler restOperationResultHandler)
    {
        super();

        if (httpRequestBase == null)
        {
            throw new NullPointerException("The 'httpRequestBase' arg cannot be null.");
        }

        if (restOperationResultHandler == null)
        {
            throw new NullPointerException("The 'restOperationResultHandler' arg cannot be null.");
        }

        this.restOperationResultHandler = restOperationResultHandler;
        this.httpRequestBase = httpRequestBase;
        this.httpRequestResultHandler = new HttpRequestResponseHandler(0);
        // One client per proxy, reused by every invoke() on this instance together with the same
        // request object (a fresh copy of it after an abort).
        this.httpClient = new DefaultHttpClient();
    }

    /**
     * Returns true if a connection is currently in progress.
     * @return true if connection in progress
     */
    protected synchronized boolean isConnectionInProgress()
    {
        return this.connectionInProgress;
    }

    /**
     * Sets whether a connection is currently in progress.
     * @param value whether connection is in progress
     */
    protected synchronized void setConnectionInProgress(boolean value)
    {
        this.connectionInProgress = value;
    }

    private synchronized int nextInvocation()
    {
        return ++this.invocationCount;
    }

    private synchronized RESTOperationResultHandler handlerFor(int invocation)
    {
        return invocation == this.invocationCount ? this.restOperationResultHandler : null;
    }

    private synchronized void finishInvocation(int invocation)
    {
        if (invocation == this.invocationCount)
        {
            this.connectionInProgress = false;
        }
    }

    /**
     * Abort ongoing operation.
     */
    public synchronized void abort()
    {
        // Abort has no effect when nothing is running, so calling it twice or before invoke()
        // changes nothing.
        if (isConnectionInProgress())
        {
            // Counted before aborting, so any completion callback of the aborted invocation
            // arriving afterwards finds no handler and reports nothing.
            nextInvocation();
            this.httpRequestBase.abort();
            // An aborted request cannot run again; the next invoke() runs a fresh copy of it.
            try
            {
                this.httpRequestBase = (HttpRequestBase) this.httpRequestBase.clone();
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }

            // Cleared here as well, so a new invoke() is accepted right after an abort.
            setConnectionInProgress(false);
        }
    }

    /**
     * Invoke request
     */
    public void invoke() throws SolbeMexApplicationException
    {
        // Only one request may run per proxy. A second call while one is running throws with code
        // 104 and leaves the running request untouched.
        if (isConnectionInProgress())
        {
            throw new SolbeMexApplicationException(104);
        }

        // Set before the thread starts, because the completion callback clears it. Setting it
        // after start could overwrite a completion that had already cleared it.
        setConnectionInProgress(true);
        this.httpRequestResultHandler = new HttpRequestResponseHandler(nextInvocation());

        HttpRequestExecutionProcessor httpRequestExecutionProcessor =
            new HttpRequestExecutionProcessor(
                this.httpClient,
                this.httpRequestBase,
                this.httpRequestResultHandler);

        // The request runs on a new thread, so invoke() returns at once and results arrive only
        // through the handler callbacks.
        Thread httpRequestExecutionManager = new Thread(httpRequestExecutionProcessor);
        httpRequestExecutionManager.start();
    }

    /**
     * HTTP request response handler
     */
    private class HttpRequestResponseHandler
        implements HttpRequestResultHandler
    {
        private final int invocation;

        HttpRequestResponseHandler(int invocation)
        {
            this.invocation = invocation;
        }

        /**
         * Connection completed
         * @param result the request results
         */
        @Override
        public void connectionCompleted(RequestSuccess result)
        {
            final RESTOperationResultHandler restOperationResultHandler = handlerFor(invocation);
            // A null status text becomes an empty string, so every reported result carries
            // non-null text.
            String httpStatusText = result.getText();

            if (httpStatusText == null)
            {
                httpStatusText = "";
            }

            // Results with an invalid status are not reported; neither are results arriving after an abort.
            if (result.hasValidStatus() && restOperationResultHandler != null)
            {
                // The status falls within a valid range for an HTTP request.  Let's check
                // whether it is reported as a success.
                int httpStatus = result.getStatus();

                // Success means 200 to 299 inclusive. For example, 204 is a success, while 304 is
                // reported as a failure with the body as its message.
                if (httpStatus >= 200 &&
                    httpStatus < 300)
                {
                    String responseContent = result.getResponseContent();

                    try
                    {
                        if (responseContent != null)
                        {
                            // An empty string is not null: the tokenizer finds no value and
                            // throws, so it is reported through the JSON exception path with
                            // status 109, not as an empty success.
                            JSONTokener jsonTokener = new JSONTokener(responseContent);
                            // The payload may not be a JSON object (it might be an array, for example);
                            // only JSON objects are accepted here.
                            Object genericJSONObject = jsonTokener.nextValue();

                            // The payload was not empty
                            if (genericJSONObject instanceof JSONObject)
                            {
                                // The return parameters were formatted as a JSON object.
                                OperationSuccess opResult = new OperationSuccess(
                                    httpStatus,
                                    (JSONObject)genericJSONObject,
                                    httpStatusText);

                                restOperationResultHandler.operationCompleted(opResult);
                            }
                            else
                            {
                                // The payload wasn't a JSON object.
                                OperationFailure opResult = new OperationFailure(
                                    httpStatus, httpStatusText,
                                    String.format(
                                        "Failure to convert response to JSON.  Response content: [%s]",
                                        result.getResponseContent()));

                                restOperationResultHandler.operationCompletedWithErrors(opResult);
                            }
                        }
                        else
                        {
                            // The response is empty.  That's to be expected in some cases (POST comes to mind).
                            // This is not an error.
                            OperationSuccess opResult = new OperationSuccess(
                                httpStatus,
                                null,
                                httpStatusText);

                            restOperationResultHandler.operationCompleted(opResult);
                        }
                    }
                    catch (JSONException e)
                    {
                        OperationFailure opResult = new OperationFailure(
                            httpStatus, httpStatusText,
                            String.format(
                                "JSON Exception received: [%s].  Response content: [%s]",
                                e.getMessage(),
                                result.getResponseContent()));

                        // Only parse failures carry error status 109; non-object payloads above
                        // are reported without it.
                        opResult.setErrorStatus(109);

                        restOperationResultHandler.operationCompletedWithErrors(opResult);
                    }
                }
                else
                {
                    // The status falls outside of the "success" range for an HTTP request.
                    String responseContent = result.getResponseContent();

                    // A missing body becomes an empty message, so the failure always has non-null
                    // text.
                    if (responseContent == null)
                    {
                        responseContent = "";
                    }

                    OperationFailure opResult = new OperationFailure(
                        httpStatus, httpStatusText, responseContent);

                    restOperationResultHandler.operationCompletedWithErrors(opResult);
                }
            }

            // Cleared for the current invocation whether or not a result was reported, including
            // after an invalid status, so the proxy can be invoked again.
            finishInvocation(invocation);
        }

        /**
         * Connection completed with errors
         * @param result the request results
         */
        @Override
        public void connectionCompletedWithErrors(RequestFailure result)
        {
            // The connection attempt failed.  No status code, headers, or payload are available to report.
            OperationFailure opResult = new OperationFailure(
                result.getDescription());

            final RESTOperationResultHandler restOperationResultHandler = handlerFor(invocation);

            // After abort() the handler is null and the failure is dropped.
            if (restOperationResultHandler != null)
            {
                restOperationResultHandler.operationCompletedWithErrors(opResult);
            }

            // Cleared on failure too, allowing another invoke().
            finishInvocation(invocation);
        }
    }
}
