package com.solbemex.fleetpro.common.network;

import com.solbemex.fleetpro.common.AppProfile;
import com.solbemex.fleetpro.common.util.Hex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This is the authentication class. The interface is consist of two method.
 * <ul>
 * <li>getAuthHeader: it returns the authentication header name, which should contain the authentication value
 * <li>getAuthValue. It returns the authentication value for the authentication header.
 * </ul>
 */
public class Authenticater
{
  /** Authentication header name */
  private static final String AUTH_HEADER = "X_Secure_Token";

  /** Authenticate version */
  private static final String AUTH_VERSION = "v1";

  /** App secret */
  private static final String AUTH_SECRETE = AppProfile.getInstance().getAppSecrete();

  /** App id */
  private static final String AUTH_APP_ID = AppProfile.getInstance().getAppId();

  /**
   * It returns the authentication header name, which should contain the authentication value
   * @return the authentication header name
   */
  public String getAuthHeader()
  {
    return AUTH_HEADER;
  }

  /**
   * It returns the authentication value for the authentication header.
   * @return the authentication value for the authentication header
   */
  public String getAuthValue()
  {
    StringBuffer result = new StringBuffer();
    String curTime = String.valueOf(System.currentTimeMillis());

    result.append(AUTH_VERSION).append(':').append(AUTH_APP_ID).append(':').append(curTime).append(':')
        .append(getMd5(curTime));

    return result.toString();
  }

  /**
   * The MD5 is calculated in the following pattern:
   * MD5(<auth version>"_"<app id>"_"<current time>"{"<auth secrete>"}")
   */
  private String getMd5(String curTime)
  {

    String source = AUTH_VERSION + "_" + AUTH_APP_ID + "_" + curTime + "{" + AUTH_SECRETE + "}";

    String str = "";

    try
    {
      MessageDigest mdEnc = MessageDigest.getInstance("MD5"); // Hash algorithm

      byte[] result = mdEnc.digest(source.getBytes("UTF8"));

      str = new String(Hex.encode(result));
    }
    catch (NoSuchAlgorithmException e)
    {
      System.out.println("Exception while encrypting to md5");
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return str;

  }

}
