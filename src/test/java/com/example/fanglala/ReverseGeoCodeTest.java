/*
 * Each test starts a local HTTP server through serve(), which queues every decoded query it
 * receives and always answers with one fixed body. serve() also points the "baidu.geocoder" system
 * property at that server. stop() restores the BD09LL coordinate type, clears the property and
 * stops the server, so no test sees another's settings. Tests poll the query queue and the result
 * queue with timeouts, because requests reach the server on its own threads.
 */
package com.example.fanglala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.platform.core.b.a;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The bundled Baidu reverse-geocode searcher (com.baidu.platform.core.b.a): the request it builds
 * from the option, and the answer it hands to the listener. A small local server plays the
 * geocoding service.
 */
public class ReverseGeoCodeTest {
    private HttpServer server;

    @After
    public void stop() {
        // GCJ02 is set in one test, so it is put back after each test.
        SDKInitializer.setCoordType(CoordType.BD09LL);
        System.clearProperty("baidu.geocoder");
        if (server != null) {
            server.stop(0);
        }
    }

    private BlockingQueue<String> serve(final String answer) throws Exception {
        final BlockingQueue<String> queries = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system choose a free port, which is then read back to build the property
        // value.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/geocoder", exchange -> {
            // Decoding turns escaped characters such as %2C back into commas, so assertions
            // compare plain text. The queue holds at most four queries.
            queries.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The content length must be the byte count of the UTF-8 body, not its character
            // count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("baidu.geocoder", "http://127.0.0.1:" + server.getAddress().getPort() + "/geocoder");
        return queries;
    }

    @Test
    public void gcj02PointIsConvertedAndTheAnswerReachesTheListener() throws Exception {
        BlockingQueue<String> queries = serve("{\"status\":0}");
        // With GCJ02 set, the test expects the point to be converted before it is sent.
        SDKInitializer.setCoordType(CoordType.GCJ02);
        final BlockingQueue<ReverseGeoCodeResult> results = new ArrayBlockingQueue<>(1);
        a searcher = new a();
        searcher.a(results::add);
        ReverseGeoCodeOption option = new ReverseGeoCodeOption();
        option.a = new LatLng(39.9, 116.4);

        assertTrue(searcher.a(option));

        String query = queries.poll(10, TimeUnit.SECONDS);
        // For "location=39.906,116.4064&coordtype=…", the part before the first "&" is taken,
        // "location=" is cut off, and the rest is split at the comma into latitude and longitude.
        String[] location = query.split("&")[0].substring("location=".length()).split(",");
        // The expected values lie about 0.006 above the given point on each axis, with a tolerance
        // of 0.001.
        assertEquals(39.9060, Double.parseDouble(location[0]), 0.001);
        assertEquals(116.4064, Double.parseDouble(location[1]), 0.001);
        assertTrue(query.endsWith("&coordtype=bd09ll&pois=1&output=json&from=android_map_sdk"));
        assertEquals("{\"status\":0}", results.poll(10, TimeUnit.SECONDS).json);
    }

    @Test
    public void bd09PointIsSentAsGiven() throws Exception {
        BlockingQueue<String> queries = serve("{}");
        final BlockingQueue<ReverseGeoCodeResult> results = new ArrayBlockingQueue<>(1);
        a searcher = new a();
        searcher.a(results::add);
        ReverseGeoCodeOption option = new ReverseGeoCodeOption();
        option.a = new LatLng(31.25, 121.5);

        assertTrue(searcher.a(option));

        // With the default BD09LL type, the point must be sent unchanged, and the parameter order
        // is fixed.
        assertEquals("location=31.25,121.5&coordtype=bd09ll&pois=1&output=json&from=android_map_sdk",
                queries.poll(10, TimeUnit.SECONDS));
        assertEquals("{}", results.poll(10, TimeUnit.SECONDS).json);
    }

    @Test
    public void aClearedListenerGetsNoResult() throws Exception {
        BlockingQueue<String> queries = serve("{}");
        final BlockingQueue<ReverseGeoCodeResult> results = new ArrayBlockingQueue<>(1);
        a searcher = new a();
        searcher.a(results::add);
        // The test expects this call to remove the listener registered just before it.
        searcher.a();
        ReverseGeoCodeOption option = new ReverseGeoCodeOption();

        assertTrue(searcher.a(option));

        // The option has no point, so the query starts directly with coordtype.
        assertEquals("coordtype=bd09ll&pois=1&output=json&from=android_map_sdk", queries.poll(10, TimeUnit.SECONDS));
        // Waits half a second and expects nothing, since no listener is left to receive the
        // answer.
        assertEquals(null, results.poll(500, TimeUnit.MILLISECONDS));
    }
}
