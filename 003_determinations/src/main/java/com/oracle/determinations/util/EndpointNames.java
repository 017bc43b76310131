/*
 * Builds the endpoint names (last URL segments) for a rulebase name in the current form and in the
 * older 11.2 form.
 */
package com.oracle.determinations.util;

import com.w3c.encoding.URLUTF8Encoder;

import java.nio.charset.StandardCharsets;

/**
 * The endpoint names under which the determinations server publishes a policy model (the last segment of
 * the service URL).
 */
public final class EndpointNames
{
  private EndpointNames()
  {
  }

  /**
   * The current form: '/' is replaced by {@link URI#FORWARD_SLASH_SUBSTITUTE}, then the name is URL encoded
   * the way {@link URI} encodes path segments (space as '+').
   */
  public static String getRulebaseEndpointNameForDS(String rulebaseName)
  {
    // '/' is substituted before encoding so it never shows as an encoded slash in the segment;
    // rulebaseName must not be null.
    return URLUTF8Encoder.encode(rulebaseName.replace("/", URI.FORWARD_SLASH_SUBSTITUTE));
  }

  /**
   * The older (11.2) form: every character other than A-Z, a-z, 0-9 is written as %XX for each byte of its
   * UTF-8 form (space as %20, '/' as %2F).
   */
  public static String getRulebaseEndpointNameForDS112(String rulebaseName)
  {
    StringBuilder sb = new StringBuilder(rulebaseName.length() + 16);
    // Encoding works per UTF-8 byte, so "a b/é" becomes "a%20b%2F%C3%A9".
    for (byte b : rulebaseName.getBytes(StandardCharsets.UTF_8))
    {
      // Java bytes are signed, so masking maps them to 0–255; without it, 0xC3 would be -61 and
      // fail the range checks.
      int ch = b & 0xFF;
      if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9'))
      {
        sb.append((char) ch);
      }
      else
      {
        // Character.forDigit gives lower-case hex digits, which are upper-cased here to give %2F
        // rather than %2f.
        sb.append('%').append(Character.toUpperCase(Character.forDigit(ch >> 4, 16)))
          .append(Character.toUpperCase(Character.forDigit(ch & 0x0F, 16)));
      }
    }
    return sb.toString();
  }
}
