package com.oracle.determinations.stubs.crmrest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The replacement CRM REST server over its shipped data, on 127.0.0.1 with a free port. */
public class CrmRestServerTest {
  private CrmRestServer server;
  private String base;
  private int status;

  @Before
  public void start() throws Exception {
    server = CrmRestServer.withShippedData().start("127.0.0.1", 0);
    base = server.getBaseUrl("salesApi");
  }

  @After
  public void stop() {
    server.stop();
  }

  private JSONObject call(String method, String path, String body, String contentType) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    connection.setRequestMethod(method.equals("PATCH") ? "POST" : method);
    if (method.equals("PATCH")) {
      connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
    }
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    status = connection.getResponseCode();
    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    return text.isEmpty() ? null : new JSONObject(text);
  }

  private JSONObject get(String path) throws IOException {
    return call("GET", path, null, null);
  }

  private static String q(String expression) throws IOException {
    return URLEncoder.encode(expression, "UTF-8");
  }

  private static String names(JSONObject page) {
    StringBuilder sb = new StringBuilder();
    JSONArray items = page.getJSONArray("items");
    for (int i = 0; i < items.length(); i++) {
      sb.append(i > 0 ? "," : "").append(items.getJSONObject(i).getString("OrganizationName"));
    }
    return sb.toString();
  }

  @Test
  public void describesResourcesWithHrefsOnThisServer() throws Exception {
    JSONObject accounts = get("/accounts/describe").getJSONObject("Resources").getJSONObject("accounts");
    JSONObject collection = accounts.getJSONObject("collection");
    String href = collection.getJSONArray("links").getJSONObject(0).getString("href");
    assertTrue(href, href.startsWith("http://127.0.0.1:" + server.getPort() + "/salesApi/resources/") &&
               href.endsWith("/accounts"));
    assertEquals("PartyId", collection.getJSONArray("finders").getJSONObject(0).getJSONArray("attributes")
                 .getJSONObject(0).getString("name"));
    assertTrue(collection.getJSONArray("actions").toString().contains("\"countByOwner\""));
    assertEquals(href + "/{id}/child/Note", accounts.getJSONObject("children").getJSONObject("Note")
                 .getJSONObject("collection").getJSONArray("links").getJSONObject(0).getString("href"));
    assertTrue(accounts.getJSONObject("item").getJSONArray("actions").toString().contains("\"PATCH\""));
  }

  @Test
  public void filtersSortsAndPagesCollections() throws Exception {
    assertEquals("Acme Stores,Corner Market", names(get("/accounts?q=" + q("City='Austin'") + "&orderBy=PartyId")));
    assertEquals("Delta Foods,Evergreen Pharmacy,Acme Stores",
                 names(get("/accounts?q=" + q("Revenue>=250000") + "&orderBy=Revenue:desc")));
    assertEquals("Bayside Grocers,Corner Market", names(get("/accounts?q=" +
                 q("(City IN ('Boston','Austin') AND Active='N') OR OrganizationName LIKE 'bay*'") + "&orderBy=PartyId")));
    assertEquals("Acme Stores,Bayside Grocers", names(get("/accounts?q=" + q("Revenue BETWEEN 100000 AND 260000;Active=Y") +
                                                          "&orderBy=lower(OrganizationName):asc")));
    JSONObject page = get("/accounts?orderBy=PartyId&limit=2&offset=2&totalResults=true");
    assertEquals("Corner Market,Delta Foods", names(page));
    assertTrue(page.getBoolean("hasMore"));
    assertEquals(5, page.getInt("totalResults"));
    assertFalse(get("/accounts?orderBy=PartyId&limit=2&offset=4").getBoolean("hasMore"));
    JSONObject row = get("/accounts?fields=OrganizationName&onlyData=true&limit=1").getJSONArray("items").getJSONObject(0);
    assertEquals(2, row.length());
    assertFalse(row.has("links"));
    get("/accounts?q=" + q("City LIKE"));
    assertEquals(400, status);
  }

  @Test
  public void findersBindTheirVariables() throws Exception {
    assertEquals("Acme Stores,Bayside Grocers,Evergreen Pharmacy",
                 names(get("/accounts?finder=" + q("MyAccountsFinder;OwnerName=jordan") + "&orderBy=PartyId")));
    assertEquals("Corner Market", names(get("/accounts?finder=" + q("PrimaryKey;PartyId=1003"))));
    assertEquals("EMEA", get("/userSettings?finder=ProfileOptionsFinder;UserName=jordan&offset=0&limit=15")
                 .getJSONArray("items").getJSONObject(0).getString("Territory"));
    get("/accounts?finder=NoSuchFinder");
    assertEquals(400, status);
  }

  @Test
  public void createsUpdatesAndDeletesItems() throws Exception {
    JSONObject created = call("POST", "/accounts", "{\"OrganizationName\":\"Fresh Foods\",\"City\":\"Reno\"}",
                              "application/vnd.oracle.adf.resourceitem+json");
    assertEquals(201, status);
    long id = created.getLong("PartyId");
    assertEquals(true, created.get("Active"));
    assertTrue(created.getJSONArray("links").getJSONObject(0).getString("href").endsWith("/accounts/" + id));
    call("POST", "/accounts", "{\"City\":\"Reno\"}", "application/json");
    assertEquals(400, status);

    assertEquals("Sparks", call("PATCH", "/accounts/" + id, "{\"City\":\"Sparks\"}",
                                "application/vnd.oracle.adf.resourceitem+json").getString("City"));
    assertEquals("Fresh Foods", get("/accounts/" + id).getString("OrganizationName"));
    call("PATCH", "/accounts/" + id, "{\"PartyId\":1}", "application/json");
    assertEquals(400, status);

    call("DELETE", "/accounts/" + id, null, null);
    assertEquals(204, status);
    get("/accounts/" + id);
    assertEquals(404, status);
  }

  @Test
  public void servesChildResourcesAndCustomActions() throws Exception {
    assertEquals("Visit planned for the new shelf layout",
                 get("/accounts/1001/child/Note").getJSONArray("items").getJSONObject(0).getString("NoteTxt"));
    JSONObject note = call("POST", "/accounts/1002/child/Note", "{\"NoteTxt\":\"Call back\"}", "application/json");
    assertEquals("GENERAL", note.getString("NoteTypeCode"));
    assertEquals("Call back", get("/accounts/1002/child/Note/" + note.get("NoteId")).getString("NoteTxt"));
    assertEquals(1, get("/accounts/1002?expand=Note").getJSONArray("Note").length());

    String action = "application/vnd.oracle.adf.action+json";
    assertEquals(3, call("POST", "/accounts", "{\"name\":\"countByOwner\",\"parameters\":[{\"OwnerName\":\"jordan\"}]}",
                         action).getInt("result"));
    call("POST", "/accounts", "{\"name\":\"reassignAccounts\",\"parameters\":[{\"FromOwner\":\"casey\"},{\"ToOwner\":\"jordan\"}]}",
         action);
    assertEquals(5, call("POST", "/accounts", "{\"name\":\"countByOwner\",\"parameters\":[{\"OwnerName\":\"jordan\"}]}",
                         action).getInt("result"));
    assertEquals("AustinAccounts", call("POST", "/savedSearches", "{\"name\":\"getSavedSearches\",\"parameters\":[{\"resourceName\":\"all\"}]}",
                                        action).getJSONArray("result").getJSONObject(0).getString("Name"));
  }

  @Test
  public void runsBatchParts() throws Exception {
    JSONObject reply = call("POST", "/", "{\"parts\":[" +
                            "{\"id\":\"p1\",\"path\":\"" + base + "/accounts/1003\",\"operation\":\"update\",\"payload\":{\"City\":\"Waco\"}}," +
                            "{\"id\":\"p2\",\"path\":\"/salesApi/resources/latest/accounts/1003/child/Note\",\"operation\":\"create\"," +
                            "\"payload\":{\"NoteTxt\":\"Moved\"}}," +
                            "{\"id\":\"p3\",\"path\":\"/salesApi/resources/latest/accounts/1004\",\"operation\":\"delete\"}]}",
                            "application/vnd.oracle.adf.batch+json");
    assertEquals("p2", reply.getJSONArray("parts").getJSONObject(1).getString("id"));
    assertEquals("Waco", get("/accounts/1003").getString("City"));
    assertEquals(1, get("/accounts/1003/child/Note").getJSONArray("items").length());
    get("/accounts/1004");
    assertEquals(404, status);
  }
}
