// Part of the small working replacement of the CRM REST server: the consumer-goods resources (accounts with
// addresses, activities, routes, orders, shipments, invoices, payments, containers, promotions, contracts,
// plans, lookups...) that the consumer-goods app reads and writes, shipped as a second data file.
package com.oracle.determinations.stubs.crmrest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ConsumerGoodsData {
  /** The consumer-goods data file shipped with the server. */
  public static final String DATA = "/crm-data-cg.json";

  private ConsumerGoodsData() {
  }

  /** The names of the consumer-goods resources. */
  public static java.util.Set<String> resourceNames() throws IOException {
    try (InputStream in = ConsumerGoodsData.class.getResourceAsStream(DATA)) {
      if (in == null) {
        return java.util.Collections.emptySet();
      }
      return new java.util.TreeSet<String>(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                                           .getJSONObject("resources").keySet());
    }
  }

  /** Adds the consumer-goods resources to a server's data (a resource named in both keeps the data's). */
  public static JSONObject addTo(JSONObject data) throws IOException {
    try (InputStream in = ConsumerGoodsData.class.getResourceAsStream(DATA)) {
      if (in == null) {
        return data;
      }
      JSONObject resources = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("resources");
      JSONObject target = data.getJSONObject("resources");
      for (String name : resources.keySet()) {
        if (!target.has(name)) {
          target.put(name, resources.getJSONObject(name));
        }
      }
    }
    return data;
  }
}
