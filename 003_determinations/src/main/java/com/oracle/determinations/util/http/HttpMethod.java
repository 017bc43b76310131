/*
 * Lists the request methods the HTTP code supports and reports which ones may carry a body.
 * fromString needs the exact constant name, so "get" fails. toEnumSet splits a comma list, trims
 * and upper-cases each entry in the English locale, turning "get, Post" into {GET, POST}; null
 * gives null, repeated names collapse, and an unknown name throws.
 */
package com.oracle.determinations.util.http;

import com.oracle.determinations.util.text.StringUtils;

import java.util.EnumSet;
import java.util.Locale;

public enum HttpMethod
{
 GET,
 POST,
 PUT,
 PATCH,
 LIST,
 DELETE,
 OPTIONS,
 HEAD
 ;
 
 public static HttpMethod fromString(String name) throws IllegalArgumentException
 {
  for (HttpMethod m : HttpMethod.values())
    if (name.equals(m.toString()))
      return m;
  throw new IllegalArgumentException("Name " + name + " is not a supported HTTP method");
 }
 
 public boolean allowsRequestBody()
 {
  // Only POST, PUT and PATCH send a body; any other method is sent without one.
  return this == POST || this == PUT || this == PATCH;
 }
 
 public boolean allowsResponseBody()
 {
  return this != HEAD;
 }
 
 public static EnumSet<HttpMethod> toEnumSet(String allowMethods) throws IllegalArgumentException
 {
  EnumSet<HttpMethod> enumMethods;
  if (allowMethods == null)
    enumMethods = null;
  else
  {
   enumMethods = EnumSet.noneOf(HttpMethod.class);
   for (String m : StringUtils.split(allowMethods, ","))
   {
    HttpMethod method = HttpMethod.fromString(m.trim().toUpperCase(Locale.ENGLISH));
    enumMethods.add(method);
   }
  }
  return enumMethods;
 }
}
