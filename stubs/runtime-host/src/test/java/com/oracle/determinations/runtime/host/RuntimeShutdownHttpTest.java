package com.oracle.determinations.runtime.host;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Ending the started runtime's JVM (SIGTERM, as Ctrl-C does) stops its web apps, so their
 * context listener shuts the hub runtime down.
 */
public class RuntimeShutdownHttpTest
{
    private HubRuntimeFixture hub;
    private Process runtime;

    @Test
    public void terminatedRuntimeShutsTheHubMonitorDown() throws Exception
    {
        hub = new HubRuntimeFixture();
        List<String> command = new ArrayList<String>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-Druntime.port=0");
        command.addAll(hub.runtimeSettings());
        command.add(RuntimeHost.class.getName());
        runtime = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(runtime.getInputStream(), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = out.readLine()) != null)
            {
                output.append(line).append('\n');
                if (line.endsWith("/compat-server"))
                {
                    runtime.toHandle().destroy();
                }
            }
        }
        assertTrue(runtime.waitFor(30, TimeUnit.SECONDS));
        assertTrue(output.toString(), output.indexOf("/compat-server") > 0 && output.indexOf("HubRuntimeMonitor shutdown() called") > 0);
    }

    @After
    public void dropDatabase() throws Exception
    {
        if (runtime != null)
        {
            runtime.destroyForcibly();
        }
        if (hub != null)
        {
            hub.close();
        }
    }
}
