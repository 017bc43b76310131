// Part of the small working replacement of the CRM REST server: the enclosures of attachment rows
// (GET <item>/child/<child>/<id>/enclosure/<attribute>). For the offline packages that the
// consumer-goods app downloads, the enclosure is a zip built from the server's current rows:
//   <route>_Route.zip        one folder per consumer-goods resource (lookups among them), <resource>/1.json = {"items": [...]}
//   <route>_Appt.zip         the activities of the route, the same way
//   <route>_attachments.zip  <resource>/<id>/<AttachedDocumentId>_<FileName> for each attachment row
//   lov.zip                  <LookupType>/1.json = {"items": [...], "links": [{"href": <lookups of that type>}]}
// Any other attachment answers the bytes of its attribute (Base64 text in the data, decoded).
package com.oracle.determinations.stubs.crmrest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflinePackages {
  /** Resources not packed in the route zip (they travel in their own zip, or are the package holders). */
  private static final List<String> NOT_IN_ROUTE_ZIP =
    java.util.Arrays.asList("activities", "__ORACO__Route_c", "__ORACO__ObjConfig_c");

  private OfflinePackages() {
  }

  /**
   * The content of an enclosure path, or null when the path names no enclosure. {@code base} is
   * "http://host:port"; the path is raw (URL-encoded).
   */
  static byte[] enclosure(CrmRestServer server, String base, String rawPath) {
    List<String> segments = new ArrayList<String>();
    for (String segment : rawPath.split("/")) {
      if (!segment.isEmpty()) {
        segments.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
      }
    }
    int n = segments.size();
    if (n < 6 || !segments.get(n - 2).equals("enclosure")) {
      return null;
    }
    int start = segments.size() > 2 && segments.get(1).equals("resources") ? 3 : 1;
    String prefix = base + "/" + String.join("/", segments.subList(0, start));
    Resource resource = server.getResource(segments.get(start));
    if (resource == null || start + 1 >= n - 2) {
      return null;
    }
    JSONObject row = resource.find(resource.getRows(), segments.get(start + 1));
    Resource owner = resource;
    for (int i = start + 2; row != null && i + 2 < n - 1; i += 3) {
      if (!segments.get(i).equals("child") || owner.getChild(segments.get(i + 1)) == null) {
        return null;
      }
      Resource child = owner.getChild(segments.get(i + 1));
      row = child.find(Resource.childRows(row, segments.get(i + 1), false), segments.get(i + 2));
      owner = child;
    }
    if (row == null) {
      throw new CrmRestServer.RestException(404, "no attachment at " + rawPath);
    }
    String fileName = row.optString("FileName", "");
    String routeId = segments.get(start + 1);
    try {
      if (fileName.equals(routeId + "_Route.zip")) {
        return dataZip(server, prefix, false);
      } else if (fileName.equals(routeId + "_Appt.zip")) {
        return dataZip(server, prefix, true);
      } else if (fileName.equals(routeId + "_attachments.zip")) {
        return attachmentsZip(server);
      } else if (fileName.equals("lov.zip")) {
        return lovZip(server, prefix);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Object content = row.opt(segments.get(n - 1));
    return content == null || content == JSONObject.NULL ? new byte[0] : Base64.getMimeDecoder().decode(content.toString());
  }

  /** The consumer-goods resources with their rows (activities only, or all others), one folder each. */
  private static byte[] dataZip(CrmRestServer server, String prefix, boolean activities) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String name : ConsumerGoodsData.resourceNames()) {
        if (activities != name.equals("activities") || (!activities && NOT_IN_ROUTE_ZIP.contains(name))) {
          continue;
        }
        Resource resource = server.getResource(name);
        JSONArray items = new JSONArray();
        synchronized (resource.getRows()) {
          for (JSONObject row : resource.getRows()) {
            items.put(item(resource, row, prefix + "/" + name));
          }
        }
        put(zip, name + "/1.json", page(items));
      }
    }
    return bytes.toByteArray();
  }

  /** Every attachment row of the consumer-goods resources, as <resource>/<id>/<document id>_<file name>. */
  private static byte[] attachmentsZip(CrmRestServer server) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String name : ConsumerGoodsData.resourceNames()) {
        Resource resource = server.getResource(name);
        if (NOT_IN_ROUTE_ZIP.contains(name)) {
          continue;
        }
        for (Map.Entry<String, Resource> child : resource.getChildren().entrySet()) {
          if (child.getValue().getAttribute("FileContents") == null) {
            continue;
          }
          for (JSONObject row : resource.getRows()) {
            for (JSONObject attachment : Resource.childRows(row, child.getKey(), false)) {
              String content = attachment.optString("FileContents", "");
              put(zip, name + "/" + row.get(resource.getKey()) + "/" + attachment.opt("AttachedDocumentId") + "_" +
                  attachment.optString("FileName", "file"), Base64.getMimeDecoder().decode(content));
            }
          }
        }
      }
    }
    return bytes.toByteArray();
  }

  /** The lookups grouped by type, each with the link of its list of values. */
  private static byte[] lovZip(CrmRestServer server, String prefix) throws IOException {
    Resource lookups = server.getResource("lookups");
    Map<String, JSONArray> byType = new LinkedHashMap<String, JSONArray>();
    for (JSONObject row : lookups.getRows()) {
      String type = row.optString("LookupType");
      if (!byType.containsKey(type)) {
        byType.put(type, new JSONArray());
      }
      byType.get(type).put(item(lookups, row, prefix + "/lookups"));
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (Map.Entry<String, JSONArray> type : byType.entrySet()) {
        JSONObject page = new JSONObject(new String(page(type.getValue()), StandardCharsets.UTF_8));
        page.put("links", new JSONArray().put(Resource.link("self", prefix + "/lookups?finder=LookupTypeFinder;BindLookupType=" +
                                                            type.getKey(), "lookups", "collection")));
        put(zip, type.getKey() + "/1.json", page.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  /** A row as the server answers it: every attribute of its resource (null where it has none), its child rows inline, and its links. */
  private static JSONObject item(Resource resource, JSONObject row, String collectionHref) {
    JSONObject item = new JSONObject();
    String itemHref = collectionHref + "/" + row.opt(resource.getKey());
    for (int i = 0; i < resource.getAttributes().length(); i++) {
      item.put(resource.getAttributes().getJSONObject(i).getString("name"), JSONObject.NULL);
    }
    for (String name : row.keySet()) {
      Resource child = resource.getChild(name);
      if (child == null) {
        item.put(name, row.get(name));
      } else {
        JSONArray rows = new JSONArray();
        for (JSONObject childRow : Resource.childRows(row, name, false)) {
          JSONObject copy = item(child, childRow, itemHref + "/child/" + name);
          copy.remove("FileContents");
          rows.put(copy);
        }
        item.put(name, rows);
      }
    }
    JSONArray links = new JSONArray().put(Resource.link("self", itemHref, resource.getName(), "item"));
    for (String childName : resource.getChildren().keySet()) {
      links.put(Resource.link("child", itemHref + "/child/" + childName, childName, "collection"));
    }
    item.put("links", links);
    return item;
  }

  private static byte[] page(JSONArray items) {
    return new JSONObject().put("items", items).put("count", items.length()).put("hasMore", false)
      .put("limit", Math.max(items.length(), 1)).put("offset", 0).toString().getBytes(StandardCharsets.UTF_8);
  }

  private static void put(ZipOutputStream zip, String name, byte[] content) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(content);
    zip.closeEntry();
  }
}
