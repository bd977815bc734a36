/*
 * Sends a JSON or form body to a URL over HTTP or HTTPS and returns the response body as a string,
 * and also checks that a terminal has the settings a request needs. doHttpRequest opens the
 * connection, picks headers from HeaderParameters or the isSonr flag, and writes the body unless
 * the call is a GET. It then reads the response, or reads the error stream if an I/O error occurs.
 * The connect timeout is a static value shared by every caller and changed through
 * setConnectionTimeOut; the read timeout is fixed at 30 seconds. validateTerminal throws a
 * CoreException tagged ERROR_SETTINGS at the first missing setting.
 */
package com.elvevo.core.admin.rest;

import com.google.gson.Gson;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.LogLevel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

class RestConnectorBase
{
  //  <editor-fold defaultstate="collapsed" desc="Members">
  
  private static Gson gson = new Gson();

  /**
   * The default connect timeout is 30000 ms. Because it is static, a change applies to every later
   * request in the process.
   */
  protected static int connectionTimeout = 30000;
  
  /**
   * These are error category tags passed as the third argument of CoreException. Only
   * ERROR_SETTINGS is used in this class.
   */
  protected static String ERROR_SALE = "ERROR_SALE";
  protected static String ERROR_REFUND = "ERROR_REFUND";
  protected static String ERROR_REVERSAL = "ERROR_REVERSAL";
  protected static String ERROR_REPORTING = "ERROR_REPORTING";
  protected static String ERROR_SETTINGS = "ERROR_SETTINGS";
  protected static String ERROR_UPDATE = "ERROR_UPDATE";
  protected static String ERROR_SECURE_CARD = "ERROR_SECURE_CARD";
  
  // </editor-fold>
  //  <editor-fold defaultstate="collapsed" desc="Methods">
  
  /**
   * This method is used to modify the connection time out.
   *
   * @param timeout The timeout in milliseconds to set.
   * @return If the timeout was set.
   */
  public static boolean setConnectionTimeOut(int timeout)
  {
    // Values under one second are rejected and the current timeout stays in place. For example,
    // 500 returns false, while 1000 is stored and returns true.
    if (timeout >= 1000)
    {
      RestConnectorBase.connectionTimeout = timeout;
      return true;
    } 
    else 
    {
      //time out value less than 1 second is not possible, return false.
      return false;
    }
  }

  /**
   * This method is used to obtain the connection time out value.
   *
   * @return The time out in milliseconds.
   */
  public static int getConnectionTimeout()
  {
    return RestConnectorBase.connectionTimeout;
  }
  
  static String doHttpRequest(String inputJson, String urllink, HeaderParameters headerParameters, boolean isGlobalAPI, boolean isSonr) throws Exception
  {
    // Delegates with logOutput set to true, so the request body is logged at full level.
    return doHttpRequest(inputJson, urllink, headerParameters, isGlobalAPI, isSonr, true);
  }
  
  static String doHttpRequest(String inputJson, String urllink, HeaderParameters headerParameters, boolean isGlobalAPI, boolean isSonr, boolean logOutput) throws Exception
  {
    // logOutput only suppresses this request log; the response is still logged after it is read.
    if (logOutput) 
    {
      AdminLogger.getInstance().log("Request to " + urllink + " json is: " + inputJson, LogLevel.LEVEL_FULL);
    }
    
    URL url = new URL(urllink);
    HttpURLConnection urlConnection;

    String result = "";

    if (urllink.startsWith("https"))
    {
      urlConnection = (HttpsURLConnection) url.openConnection();

      SSLContext sslcontext;
      // Passing null to init makes the TLS 1.2 context use the default key managers, trust
      // managers and random source, so the JVM's default trust store checks the server
      // certificate.
      sslcontext = SSLContext.getInstance("TLSv1.2");
      sslcontext.init(null, null, null);

      ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslcontext.getSocketFactory());
      
      AdminLogger.getInstance().log("Using HTTPS Connection", LogLevel.LEVEL_INFO);
    } 
    else 
    {
      urlConnection = (HttpURLConnection) url.openConnection();

      AdminLogger.getInstance().log("Using HTTP Connection", LogLevel.LEVEL_INFO);
    }
    
    if (headerParameters != null)
    {
      // The header value is sent in dotted form, 1.5.13, once the underscores are replaced.
      urlConnection.setRequestProperty("sdk-version", "1_5_13".replace("_", "."));
      urlConnection.setRequestProperty("Accept", "application/json");
      urlConnection.setRequestProperty("Content-Type", "application/json");
      
      // Each optional header is set only when its value is non-null and non-empty.
      if (headerParameters.getToken() != null && headerParameters.getToken().length() != 0)
      {
        urlConnection.setRequestProperty("authentication-token", headerParameters.getToken());
      }
      
      if (headerParameters.getIsvToken() != null && headerParameters.getIsvToken().length() != 0)
      {
      urlConnection.setRequestProperty("isv-integration-token", headerParameters.getIsvToken());
      }
      
      if (headerParameters.getDeviceFirmwareVersion() != null && headerParameters.getDeviceFirmwareVersion().length() != 0)
      {
      urlConnection.setRequestProperty("pinpad-firmware-version", headerParameters.getDeviceFirmwareVersion());
      }
      
      if (headerParameters.getDeviceName() != null && headerParameters.getDeviceName().length() != 0)
      {
      urlConnection.setRequestProperty("pinpad-model", headerParameters.getDeviceName());
    }
    } 
    else 
    {
      // Without header parameters no token or device headers are sent. isSonr selects JSON
      // headers; otherwise the content type is form-encoded.
      if (isSonr)
    {
      urlConnection.setRequestProperty("Accept", "application/json");
      urlConnection.setRequestProperty("Content-Type", "application/json");
    }
    else
    {
      urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    }
    }

    // Global API calls are GETs, and the body is never written for them below, even when inputJson
    // is set.
    if (isGlobalAPI) 
    {
      urlConnection.setRequestMethod("GET");
    }

    // setting connectTimeout to milliseconds (set by the user or default)
    urlConnection.setConnectTimeout(connectionTimeout);

    // setting readTimeout to 30 seconds
    urlConnection.setReadTimeout(30000);

    // doOutput has to be true before getOutputStream is called below to write the body.
    if (inputJson != null) 
    {
      urlConnection.setDoInput(true);
      urlConnection.setDoOutput(true);
    }

    StringBuilder data = new StringBuilder();

    try 
    {
      if (inputJson != null && !isGlobalAPI) 
      {
        DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(dos, "UTF-8"));
        
        writer.write(inputJson);

        dos.flush();
        // Closing the writer flushes its buffered characters into the connection's output stream.
        writer.close();
        dos.close();
      }
      
      if (isGlobalAPI)
      {
        // Reading the response code sends the GET. If the status is an error, the following
        // getInputStream throws an IOException.
        urlConnection.getResponseCode();
      }
      
      InputStream in = urlConnection.getInputStream();
      
      // The response is decoded as UTF-8, the same charset the request is written in.
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

      String line;
      // readLine drops line terminators, so a multi-line body comes back joined without newlines.
      while ((line = reader.readLine()) != null) 
      {
        data.append(line);
      }

      result = data.toString();
      
      AdminLogger.getInstance().log("Response from " + urllink + " json is: " + result, LogLevel.LEVEL_FULL);
    }
    catch (java.net.SocketTimeoutException e) 
    {
      // This catch must come before the IOException one because SocketTimeoutException is an
      // IOException. A connect or read timeout becomes an IOException with the message "Socket
      // Timeout", and no error body is read.
      throw new IOException("Socket Timeout");
    }
    catch (IOException e) 
    {
      // On an HTTP error status, the server's error body is read into the same buffer and returned
      // like a normal response, so callers receive error JSON instead of an exception. The
      // IOException is rethrown only when there is no error stream.
      InputStream err = urlConnection.getErrorStream();

      String errorData;

      if (err != null) 
      {
        BufferedReader reader = new BufferedReader(new InputStreamReader(err, "UTF-8"));
        
        String line;
        while ((line = reader.readLine()) != null) 
        {
          data.append(line);
        }
        
        errorData = data.toString();
        
        AdminLogger.getInstance().log("Error Response from " + urllink + " json is: " + errorData, LogLevel.LEVEL_ERROR);
      }
      else
      {
        throw e;
      }
    }
    finally
    {
      // Runs on every exit path, including the rethrows, so the connection is always released.
      urlConnection.disconnect();
    }
    
    // Returning the buffer covers both the success path and the error-body path.
    return data.toString();
  }
  
  /**
   * The checks run in order and the first one that fails throws. Setting
   * currencyAndTerminalTypeOptional to true skips only the currency check; terminal type is
   * checked either way.
   */
  static void validateTerminal(CoreTerminal coreTerminal, boolean currencyAndTerminalTypeOptional) throws CoreException
  {
    if (coreTerminal == null) 
    {
      // Terminal can not be null.
      throw new CoreException(CoreError.INCORRECT_SETTINGS_TERMINAL, "Terminal can not be null.", ERROR_SETTINGS);
    }
    if (coreTerminal.getSecret() == null || coreTerminal.getSecret().isEmpty()) 
    {
      // Secret can not be null or empty.
      throw new CoreException(CoreError.INCORRECT_SETTINGS_SECRET, "Secret can not be null or empty.", ERROR_SETTINGS);
    }
    if (coreTerminal.getTerminalId() == null || coreTerminal.getTerminalId().isEmpty()) 
    {
      // TerminalId can not be null or empty.
      throw new CoreException(CoreError.SETTINGS_MISSING, "TerminalId can not be null or empty.", ERROR_SETTINGS);
    }
    if (!currencyAndTerminalTypeOptional && coreTerminal.getCurrency() == null) 
    {
      // Currency can not be null.
      throw new CoreException(CoreError.ERROR_CURRENCY_NOT_SUPPORTED, "Currency can not be null.", ERROR_SETTINGS);
    }
    if(coreTerminal.getTerminalType() == null)
    {
      // TerminalType can not be null.
      throw new CoreException(CoreError.SETTINGS_MISSING, "TerminalType can not be null.", ERROR_SETTINGS);
    }
  }
  
  /**
   * This form also requires a non-null currency.
   */
  static void validateTerminal(CoreTerminal coreTerminal) throws CoreException {
    validateTerminal(coreTerminal, false);
  }
  
  // </editor-fold>
  //  <editor-fold defaultstate="collapsed" desc="Child Classes">
  
  static class HeaderParameters
  {
    /**
     * deviceName and deviceFirmwareVersion start as null and are set only through the setters.
     * Until then their pinpad headers are left out.
     */
    String token;
    String isvToken;
    String deviceName;
    String deviceFirmwareVersion;
    
    /**
     * integrationToken becomes the isv-integration-token header value.
     */
    HeaderParameters(String token, String integrationToken)
    {
      this.token = token;
      this.isvToken = integrationToken;
    }
    
    String getToken()
    {
      return this.token;
    }
    
    String getIsvToken()
    {
      return this.isvToken;
    }
    
    String getDeviceName()
    {
      return this.deviceName;
    }
    
    String getDeviceFirmwareVersion()
    {
      return this.deviceFirmwareVersion;
    }
    
    void setDeviceName(String deviceName)
    {
      this.deviceName = deviceName;
    }
    
    void setDeviceFirmwareVersion(String deviceFirmwareVersion)
    {
      this.deviceFirmwareVersion = deviceFirmwareVersion;
    }
  }
  
  // </editor-fold>
}
