package oracle.apps.mobile.usage;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import oracle.apps.mobile.MobileFixture;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;

import org.json.JSONObject;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J15 usage records: logged on the device, then sent gzipped and Base64-encoded to the server. */
public class UsageMonitorTest {
    @Test
    public void logsUsageAndSendsItToTheServer() throws Exception {
        MobileFixture.reset();
        MobileFixture.ROUTES.put("/salesApi/mobileUsages", "{}");
        // Usage goes up once a day; forget an earlier upload of this run.
        new OfflineCache().setProperty("last_sync_usage", "");
        Map<String, String> info = new HashMap<String, String>();
        info.put("action", UsageConstants.Action.READ.getValue());
        info.put("object", "accounts");
        UsageMonitor.logMapInfo(info);
        String body = null;
        for (int i = 0; i < 300 && body == null; i++) {
            Thread.sleep(100);
            body = MobileFixture.BODIES.get("/salesApi/mobileUsages");
        }
        assertNotNull("usage was sent", body);
        String record = new JSONObject(body).getString("EventLogRecord");
        byte[] gzipped = Base64.getDecoder().decode(Base64.getDecoder().decode(record));
        String records = new String(new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes(), "UTF-8");
        assertTrue(records, records.contains("\"object\":\"accounts\""));
        assertTrue(records, records.contains("\"action\":\"read\""));
    }
}
