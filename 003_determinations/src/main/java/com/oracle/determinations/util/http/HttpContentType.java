/*
 * Each constant pairs the Content-Type sent with a request and the Accept value that
 * HttpClientRequestBuilder.withContentType sends with it. Accept lists put the wanted types first
 * and allow anything else at q=0.1, and a null accept value means no Accept header is added.
 */
package com.oracle.determinations.util.http;

/**
 * Known HTTP content types
 */
public enum HttpContentType
{
 JSON("application/json", "application/json,*/*;q=0.1"),
 TEXT("text/plain", "text/plain,*/*;q=0.1"), 
 XML("application/xml", "application/xml,text/xml;charset=UTF-8,*/*;q=0.1"),
 TEXT_XML("text/xml", "application/xml,text/xml;charset=UTF-8,*/*;q=0.1"),
 XML_UTF8("text/xml;charset=UTF-8", "application/xml,text/xml;charset=UTF-8,*/*;q=0.1"),
 POST("application/x-www-form-urlencoded", null),
 POST_JSON("application/x-www-form-urlencoded", "application/json,*/*;q=0.1"),
 /**
  * Sends JSON but asks only for a zip archive in reply, with no fallback type.
  */
 JSON_ZIP("application/json", "application/zip"),
 ORACLE_ADF_JSON_ACTION("application/vnd.oracle.adf.action+json", null),
 ORACLE_ADF_JSON_RESOURCEITEM("application/vnd.oracle.adf.resourceitem+json", null),
 ;
 
 private final String requestType, acceptType;
 
 private HttpContentType(String requestType, String acceptType)
 {
  this.requestType = requestType;
  this.acceptType = acceptType;
 }
 
 public String getRequestType()
 {
  return requestType;
 }
 
 public String getAcceptType()
 {
  return acceptType;
 }
}
