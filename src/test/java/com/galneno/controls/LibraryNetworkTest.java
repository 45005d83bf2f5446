package com.galneno.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galneno.controls.objects.SocketClient;
import com.galneno.controls.objects.TelnetClient;
import com.galneno.controls.objects.TelnetServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
