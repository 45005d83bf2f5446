package com.galneno.controls;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.objects.Remote;
import com.galneno.controls.objects.SocketClient;
import com.galneno.controls.objects.TelnetClient;
import com.galneno.controls.objects.TelnetServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import host.AppHost;

/** The library's network calls, on loopback only. */
@RunWith(RobolectricTestRunner.class)
public class LibraryNetworkTest {

    /** An events listener that keeps the last arguments of each callback by its name. */
    @SuppressWarnings("unchecked")
    static <T> T events(Class<T> type, Map<String, Object[]> calls, BiConsumer<String, Object[]> also) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.put(method.getName(), args == null ? new Object[0] : args);
            also.accept(method.getName(), args);
            return null;
        });
    }

    /** A loopback web server that notes each request as "METHOD query body" and answers "ok". */
    static HttpServer web(List<String> seen) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(UTF_8));
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void remoteSendsValuesUnchangedByTheAskedMethodAndAttachesTheFile() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = web(seen);
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/r";
            Map<String, String> pairs = Map.of("q", "a+b&c=d 100%");
            assertEquals("ok", Remote.GetRemoteData(url, pairs, null, null, false));
            assertEquals("ok", Remote.GetRemoteData(url, pairs, null, null, true));
            assertEquals("ok", new Remote().GetServerResponse_Sync(url, "GET", pairs));
            assertEquals("POST null q=a+b&c=d 100%", URLDecoder.decode(seen.get(0), "UTF-8"));
            assertEquals("GET q=a+b&c=d 100% ", URLDecoder.decode(seen.get(1), "UTF-8"));
            assertEquals("GET q=a+b&c=d 100% ", URLDecoder.decode(seen.get(2), "UTF-8"));

            File file = File.createTempFile("upload", ".txt");
            Files.write(file.toPath(), "the file's text".getBytes(UTF_8));
            assertEquals("ok", Remote.UploadFile(url, null, "attachment", file));
            assertTrue(seen.get(3), seen.get(3).contains("name=\"attachment\"; filename=\"" + file.getName() + "\""));
            assertTrue(seen.get(3).contains("the file's text"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void imageDownloadWaitingForAnotherOfTheSameImageFetchesItWhenThatEnds() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = web(seen);
        try {
            File image = File.createTempFile("image", ".png");
            assertTrue(image.delete());
            File lock = new File(image + ".downloading");
            assertTrue(lock.createNewFile());
            new ImageDownloaderSimple().DownloadImage_Sync("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/i.png", false, image.getPath());
            assertFalse(image.exists());
            // The other download ends; the next check fetches the image.
            assertTrue(lock.delete());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ImageDownloaderSimple.WAIT_FOR_RETRY));
            AppHost.waitFor(() -> image.exists(), 10000);
            assertEquals("ok", new String(Files.readAllBytes(image.toPath()), UTF_8));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void telnetClientAndServerTalkOnLoopback() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Map<String, Object[]> server_calls = new ConcurrentHashMap<>();
        Map<String, Object[]> client_calls = new ConcurrentHashMap<>();
        TelnetServer server = new TelnetServer(port);
        server.SetEvents(events(TelnetServer.Events.class, server_calls, (name, args) -> {
            if (name.equals("IncomingData")) server.Send((String) args[0], "world\n");
        }));
        Thread listening = new Thread(server::Start);
        listening.setDaemon(true);
        listening.start();
        AppHost.waitFor(() -> server_calls.containsKey("ListeningStarted"), 10000);

        TelnetClient client = new TelnetClient("127.0.0.1", port)
                .SetEvents(events(TelnetClient.Events.class, client_calls, (name, args) -> { }));
        client.Connect();
        AppHost.waitFor(() -> client_calls.containsKey("ConnectedToServer"), 10000);
        assertTrue(client.Send("hello"));

        // Both ends write the text with its line end and read lines: each line arrives as it was sent.
        AppHost.waitFor(() -> client_calls.containsKey("IncomingData"), 10000);
        assertEquals("hello", server_calls.get("IncomingData")[2]);
        assertTrue(server_calls.containsKey("SendDataCompleted"));
        assertEquals("world", client_calls.get("IncomingData")[2]);
        client.Disconnect();
        assertTrue(client_calls.containsKey("DisconnectedFromServer"));

        // After Stop the loop ends and the port refuses connections.
        server.Stop();
        listening.join(10000);
        try (Socket refused = new Socket("127.0.0.1", port)) {
            fail("port " + port + " still accepts after Stop");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void socketClientSendsAndReadsTheAnswer() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String[] received = new String[1];
            Thread answering = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    received[0] = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    socket.getOutputStream().write("pong\n".getBytes());
                } catch (Exception e) {
                    received[0] = e.toString();
                }
            });
            answering.start();

            String answer = new SocketClient("127.0.0.1", server.getLocalPort())
                    .SendDataToServer("ping\n").GetDataFromServer();

            answering.join(10000);
            assertEquals("ping", received[0]);
            assertEquals("\npong", answer);
        }
    }
}
