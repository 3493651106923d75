/*
 * Sends an HTTP GET and reports the outcome to a RequestManager.RequestListener: the body as a
 * String on status 200, otherwise "error:" plus the status code or the thrown error's text. Each
 * request gets a new sender, which is shut down when the request ends.
 */
package com.solbemex.fleetpro.common.network;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * The GetRequester send http GET request and receive the response from the network.
 */
class GetRequster
{
  /**
   * The following code is required in manifest:
   * <uses-permission android:name="android.permission.INTERNET" />
   */
  public void send(final String url, final RequestManager.RequestListener listener)
  {

    // send returns at once; the listener is called on this worker thread, not on the caller's
    // thread.
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        nativeSend(url, listener);
      }
    }).start();

  }

  void nativeSend(String url, RequestManager.RequestListener listener)
  {

	  NetworkSender.ISender sender = NetworkSender.create();
	    try 
	    {
	      HttpGet get = new HttpGet(url);
	      HttpResponse response = sender.execute(get);

	      // Any status other than 200, e.g. 404, is reported as "error:404" and the body is never
	      // read.
	      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
	      {
	          if (listener != null)
	          {
	            listener.requestFailed("error:" + response.getStatusLine().getStatusCode());
	          }
	          return;
	      }

	      byte[] buff = EntityUtils.toByteArray(response.getEntity());

	      if (listener == null)
	      {
	        return;
	      }

	      // Bytes are decoded with the platform default charset.
	      listener.requestSuccessed(new String(buff));

	    }
	    catch (Throwable throwable)
	    {
	      throwable.printStackTrace();
	      if (listener != null)
	      {
	        listener.requestFailed(throwable.toString());
	      }
	    }
	    finally 
	    {
	      // Runs on success, failure and early return, so the client's connections are always
	      // closed.
	      sender.shutdown();
	    }
  }
}
