package com.solbemex.fleetpro.common.network;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * A network sender that uses Apache's Http client
 * to send a request. Call create() to generate a new instance.
 */
class NetworkSender
{
  public static final int LOW = 0;
  public static final int HIGH = 1;

  public static interface ISender
  {
    HttpResponse execute(HttpUriRequest request) throws IOException;
    void shutdown();
  }

  protected static ISender create()
  {
    return create(HIGH);
  }

  static ISender create(int step)
  {
    return new NetworkSender7();
  }
}
