package com.oracle.determinations.runtime.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * B10: stopping the runtime runs the web apps' context listener, which shuts the hub runtime down.
 */
public class RuntimeShutdownHttpTest
{
    private HubRuntimeFixture hub;

    private static boolean monitorRunning()
    {
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if ("HubRuntimeMonitorThread".equals(thread.getName()) && thread.isAlive())
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void stopShutsTheHubMonitorDown() throws Exception
    {
        hub = new HubRuntimeFixture();
        hub.start();
        assertEquals(200, hub.get("/web-determinations/version").statusCode());
        assertTrue(monitorRunning());
        hub.stop();
        assertFalse(monitorRunning());
    }

    @After
    public void dropDatabase() throws Exception
    {
        if (hub != null)
        {
            hub.close();
        }
    }
}
