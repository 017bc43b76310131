/*
 * Collects the settings of one HTTP request through chained with* calls that each return this,
 * then build() hands the builder to the chosen BuildStrategy, which reads the package-private
 * fields in ApacheClientBuilder or JavaNetClientBuilder and returns the HttpResponse. Headers pile
 * up in one list in call order, and any Content-Type header also updates requestContentType, so
 * withHeader and withContentType share that state. Query parameters start in the shared immutable
 * empty map and move to an ArrayMap on the first add.
 */
package com.oracle.determinations.util.http;

import com.oracle.determinations.util.collections.ArrayMap;
import com.oracle.determinations.util.io.CharSequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class HttpClientRequestBuilder
{
 public static final String SOAP_ACTION = "SOAPAction";

 public static enum BuildStrategy
 {
  DEFAULT,
  APACHE,
  JAVA_NET;

  HttpResponse build(HttpClientRequestBuilder b) throws IOException
  {
   switch (this)
   {
    case DEFAULT:
     // DEFAULT picks the Apache path as soon as either a trust store or a key store builder has
     // been set, and the java.net path otherwise, so TLS client settings decide the backend.
     return (b.trustStore != null || b.keyStoreBuilder != null ? ApacheClientBuilder.buildResponse(b) : JavaNetClientBuilder.buildResponse(b));
    case APACHE:
     return ApacheClientBuilder.buildResponse(b);
    case JAVA_NET:
     return JavaNetClientBuilder.buildResponse(b);
    default:
     // Every constant has a case above, so this is reached only if a constant is added without
     // one.
     throw new IllegalStateException("Unexpected strategy " + this);
   }
  }
 }
 
 public static final class HttpHeader
 {
  public final String name;
  public final String value;
  
  public HttpHeader(String name, String value)
  {
   this.name = Objects.requireNonNull(name);
   this.value = Objects.requireNonNull(value);
  }

  @Override
  public String toString()
  {
   StringBuilder sb = new StringBuilder("HttpHeader { ");
   sb.append(name).append(": ").append(value).append(" }");
   return sb.toString();
  }
 }
 
 protected HttpMethod method = HttpMethod.GET;
 URL location;
 KeyStore trustStore;
 KeyStore.Builder keyStoreBuilder;
 String proxyUrl;
 protected InputStream inputStream;
 String requestContentType;
 String userAgent;
 /**
  * Headers are appended, never replaced, so two calls with the same name send both values.
  */
 protected List<HttpHeader> requestParams = new ArrayList<>();
 Map<String,String> queryParams = Collections.<String,String>emptyMap();
 /**
  * Both timeouts stay at -1 until a with*Timeout call sets them; the strategy builders decide what
  * -1 means.
  */
 int readTimeout = -1;
 int connectTimeout = -1;
 BuildStrategy builder = BuildStrategy.DEFAULT; 
 
 public HttpClientRequestBuilder withMethod(HttpMethod method)
 {
  this.method = Objects.requireNonNull(method);
  return this;
 }
 
 public HttpClientRequestBuilder withTrustStore(KeyStore ks)
 {
  trustStore = ks;
  return this;
 }
 
 public HttpClientRequestBuilder withKeyStore(KeyStore.Builder b)
 {
  keyStoreBuilder = b;
  return this;
 }
 
 public HttpClientRequestBuilder withProxy(String proxyUrl)
 {
  this.proxyUrl = proxyUrl;  
  return this;
 }

 public HttpClientRequestBuilder withLocation(String location) throws MalformedURLException
 {
  this.location = new URL(Objects.requireNonNull(location));
  return this;
 }

 public HttpClientRequestBuilder withLocation(URL location)
 {
  this.location = Objects.requireNonNull(location);
  return this;
 }
 
 public URL getLocation()
 {
  return location;
 }
 
 public HttpClientRequestBuilder withQueryParameter(String name, String value)
 {
  Map<String, String> params = queryParams;
  // The initial map is Collections.emptyMap(), which rejects put, so the first parameter swaps in
  // a writable ArrayMap before storing.
  if (params.isEmpty())
    queryParams = params = new ArrayMap<>();
  params.put(name, value);
  return this;
 }

 public HttpClientRequestBuilder withReadTimeout(int readTimeoutMillis)
 {
  this.readTimeout = readTimeoutMillis;
  return this;
 }

 public HttpClientRequestBuilder withConnectTimeout(int connectTimeoutMillis)
 {
  this.connectTimeout = connectTimeoutMillis;
  return this;
 }
 
 public HttpClientRequestBuilder withInput(InputStream is)
 {
  inputStream = is;
  return this;
 }
 
 /**
  * Uses the given text as the request body; null clears it.
  */
 public HttpClientRequestBuilder withInputString(CharSequence text)
 {
  inputStream = text == null ? null : new CharSequenceInputStream(text);
  return this;
 }
 
 /**
  * Sets request content type and accept method types to suit the requested content type
  * @param contentType
  * @return
  */
 public HttpClientRequestBuilder withContentType(HttpContentType contentType)
 {
  String requestType = contentType.getRequestType();
  String acceptType = contentType.getAcceptType();
  // Goes through withHeader so the Content-Type header and requestContentType stay in step; the
  // explicit assignment below sets the same value.
  withHeader("Content-Type", requestType);
  // Types such as POST carry no accept value, and then no Accept header is added.
  if (acceptType != null)
    withHeader("Accept", acceptType);
  requestContentType = requestType;
  return this;
 }

 public HttpClientRequestBuilder withUserAgent(String userAgent)
 {
  this.userAgent = userAgent;
  return this;
 }

 public HttpClientRequestBuilder withSOAPAction(String soapAction)
 {
  String v;
  if (soapAction == null)
    v = null;
  else if (soapAction.length() > 0 && soapAction.charAt(0) == '"')
    v = soapAction;
  else
    v = '"' + soapAction + '"';
  return withHeader(SOAP_ACTION, v);
 }
 
 public HttpClientRequestBuilder withHeader(String name, String value)
 {
  // The match ignores case, so "CONTENT-TYPE" also updates requestContentType, and the last such
  // header wins there while every one stays in the list.
  if (name.equalsIgnoreCase("content-type"))
    requestContentType = value;
  requestParams.add(new HttpHeader(name, value));
  return this;
 }

 public HttpClientRequestBuilder withBuildStrategy(BuildStrategy r)
 {
  this.builder = Objects.requireNonNull(r);
  return this;
 }
 
 public HttpResponse build() throws IOException
 {
  return builder.build(this);
 }
 
 @Override
 public String toString()
 {
  return method == null ? "null" : method.toString() + ' ' + location;
 }
 
}
