/*
 * J39: with metrics.enabled the relocated bStats Metrics starts with its four charts (answering
 * from the config) and is shut down on disable; with it off nothing starts. bStats itself stays
 * switched off in plugins/bStats/config.yml, so no network is reached.
 */
package net.torvaren.core.platform;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

import net.torvaren.core.CoreApi;
import net.torvaren.core.TestServer;
import net.torvaren.libs.bstats.MetricsBase;
import net.torvaren.libs.bstats.bukkit.Metrics;
import net.torvaren.libs.bstats.charts.CustomChart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Both tests start a TestServer with a one-key metrics config and then read private state of the
 * PlatformFeatures service through reflection.
 */
class MetricsTest {

    @TempDir
    Path folder;

    /**
     * The lookup uses only the runtime class of owner, so a field declared on a superclass would
     * throw NoSuchFieldException; setAccessible lets the test read private fields.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void metricsStartWithFourChartsAndStopOnDisable() throws Exception {
        // Declared outside the try so the scheduler can still be read after close() has shut the
        // server down.
        MetricsBase base;
        try (TestServer server = TestServer.start(folder, "metrics:\n  enabled: true\n", new String[0])) {
            PlatformFeatures platform = CoreApi.get().service(PlatformFeatures.class);
            // Two hops: the metrics field of PlatformFeatures holds the bukkit Metrics, and its
            // metricsBase field holds the MetricsBase that owns the charts and the scheduler.
            base = (MetricsBase) field(field(platform, "metrics"), "metricsBase");
            Map<String, String> charts = new TreeMap<>();
            for (CustomChart chart : (Set<CustomChart>) field(base, "customCharts")) {
                // Each chart builds its request JSON with a no-op error handler and logging off,
                // and the two regexes pull the quoted chartId and value out of that one string,
                // for example "chartId":"redis" … "value":"off" becomes redis → off; a value that
                // is not a quoted string leaves the whole JSON in the map.
                String json = chart.getRequestJsonObject((message, error) -> { }, false).toString();
                charts.put(json.replaceAll(".*\"chartId\":\"([^\"]*)\".*", "$1"),
                        json.replaceAll(".*\"value\":\"([^\"]*)\".*", "$1"));
            }
            // Map equality ignores order, so the TreeMap only has to hold exactly these four ids
            // with these answers.
            assertEquals(Map.of("default_language", "en", "lobby", "not installed", "redis", "off",
                    "storage_mode", "LOCAL"), charts);
        }
        // This runs after try-with-resources has closed the server, so it shows that disabling the
        // plugin shut the bStats scheduler down.
        assertTrue(((ExecutorService) field(base, "scheduler")).isShutdown());
    }

    @Test
    void metricsOffStartsNothing() throws Exception {
        try (TestServer server = TestServer.start(folder, "metrics:\n  enabled: false\n", new String[0])) {
            // With metrics.enabled false the metrics field stays null.
            assertNull(field(CoreApi.get().service(PlatformFeatures.class), "metrics"));
        }
    }
}
