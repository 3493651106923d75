/*
 * Wraps one DefaultHttpClient, set up in the constructor for HTTP/1.1, UTF-8 content charset and
 * 90-second timeouts. execute passes requests straight to that client, and shutdown closes its
 * connection manager.
 */
package com.solbemex.fleetpro.common.network;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Sender implementation based on Apache's DefaultHttpClient.
 */
class NetworkSender7 implements NetworkSender.ISender
{

  HttpClient client;

  @Override
  public void shutdown()
  {
    try
    {
      // Any error here is printed and swallowed, so a caller's finally block does not throw.
      client.getConnectionManager().shutdown();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  @Override
  public HttpResponse execute(HttpUriRequest request) throws IOException
  {
    return client.execute(request);
  }

  public NetworkSender7()
  {
    HttpParams params = new BasicHttpParams();
    HttpProtocolParams.setVersion(params,HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

    client = new DefaultHttpClient(params);
    
    // 1000 ms × 90 = 90000 ms, set on the client's own params both as the connect timeout and as
    // the socket read timeout.
    int timeOut = 1000 * 90; // 90sec
    HttpConnectionParams.setConnectionTimeout(client.getParams(), timeOut);
    HttpConnectionParams.setSoTimeout(client.getParams(), timeOut);

  }
}
