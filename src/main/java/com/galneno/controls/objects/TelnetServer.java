package com.galneno.controls.objects;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 
 * TelnetServer is a TCP Server using Telnet (or any other) protocol.<br/>
 * <br/>
 * It can be used with any kind of requests and responses, not only telnet compatible. It is
 * built on the standard Java classes for TCP Sockets.<br/>
 * <br/>
 * The server listens for incoming TCP connections in the port given when instantiating it.<br/>
 * <br/>
 * After the connection is established you will be notified by @see{TelnetServer.Events.IncomingConnection}
 * and receive all data using @see{TelnetServer.Events.IncomingData}, together with a {bold:connection_id}
 * string that can be used to send data back to the connection.<br/>
 */
public class TelnetServer {
    public static final String TAG = "TELNET_SERVER";

    private ServerSocket socket_server;
    /** Set by Stop(), so that the closed server socket does not make Start() listen again. */
    private volatile boolean stopped;
    /**
     * Keyed by the accepted socket's toString(). Each value holds exactly three slots: [0] Socket,
     * [1] BufferedReader, [2] DataOutputStream, and every reader of the map casts by that index.
     */
    private final Map<String, Object[]> connection_data = new HashMap<String, Object[]>();
    private int listen_port;
    private Events events;

    /**
     * Callbacks fire on the thread that runs the accept loop, so a slow handler delays reading and
     * accepting.
     */
    public interface Events {
        void ListeningStarted(final int port);
        void ListeningError(final String error, final Exception exception);
        void IncomingConnection(final String connection_id, final String connection_ip);
        void IncomingData(final String connection_id, final String connection_ip, final String data);
        void SendDataCompleted(final String connection_id, final String connection_ip);
        void SendDataError(final String connection_id, final String error_text, final Exception exception);
    }

    public TelnetServer(final int port) {
        this.listen_port = port;
        Initialize();
    }

    private static void Initialize() {

    }

    /**
     * Returns this so it can be chained after the constructor. A null events object turns off all
     * notifications, since every call site checks for null.
     */
    public TelnetServer SetEvents(final Events events) {
        this.events = events;
        return this;
    }

    /**
     * Returns "" when the id is unknown or the socket slot is empty, so log and event text never
     * holds a null.
     */
    private String GetRemoteIp(final String connection_id) {
        final Object[] connection_socket = connection_data.get(connection_id);
        if (connection_socket == null) {
            return "";
        }
        if (connection_socket[0] == null) {
            return "";
        }
        return Strings.NullToEmpty(((Socket)connection_socket[0]).getRemoteSocketAddress().toString());
    }

    /**
     * Starts listening in the server's listen port.<br>
     * <br>
     */
    public void Start() {
        // A non-null socket_server means a loop is already running. Starting a second one would
        // overwrite the field and leave the first socket unreachable.
        if (this.socket_server != null) {
            final String error_text = "ERROR: Server is already listening in port " + this.listen_port + ".";
            Log.e(TAG, error_text);
            if (events != null) {
                events.ListeningError(error_text, new Exception(error_text));
            }
            return;
        }
        // TCP ports run 1-65535. Port 0 is rejected too, although ServerSocket would treat it as
        // "any free port".
        if (this.listen_port <= 0 || this.listen_port > 65535) {
            Log.e(TAG, "ERROR: Invalid port number. Must be 1-65535.");
            if (events != null) {
                events.ListeningError("ERROR: Invalid port number. Must be 1-65535.", new Exception("ERROR: Invalid port number. Must be 1-65535."));
            }
            return;
        }
        String error_text = null;
        stopped = false;
        try {
            socket_server = new ServerSocket(this.listen_port, 50, InetAddress.getByName("0.0.0.0"));
            Log.d(TAG, "Listening started in port " + this.listen_port);
            if (events != null) {
                events.ListeningStarted(this.listen_port);
            }

            // Exits once any error_text is set. The finally block then restarts listening through
            // Start(), unless Stop() closed the socket.
            while (!Thread.currentThread().isInterrupted() && Strings.isEmptyOrNull(error_text)) {
                try {
                    /** SOCKET **/
                    final Socket socket = socket_server.accept();
                    // A connection is served to its end before accept() is called again, so only
                    // one client is handled at a time. Later clients wait in the backlog.
                    final String connection_id = socket.toString();

                    /** DATA IN **/
                    final BufferedReader data_in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    /** DATA OUT **/
                    final DataOutputStream data_out = new DataOutputStream(socket.getOutputStream());

                    /** REMEMBER VALUES **/
                    ClearConnectionData(connection_id); //Reset if previous data exists
                    connection_data.put(connection_id, new Object[] {socket, data_in, data_out});

                    /** NOTIFY **/
                    Log.d(TAG, "Client connected from " + GetRemoteIp(connection_id));
                    if (events != null) {
                        events.IncomingConnection(connection_id, GetRemoteIp(connection_id));
                    }

                    /** WAIT FOR DATA **/
                    String in_data;
                    // readLine() splits input on \n, \r or \r\n and drops the terminator. Each
                    // IncomingData event is one line.
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            in_data = data_in.readLine();
                            // null means end of stream, which is an orderly close by the peer.
                            // That is not an error, so the outer loop goes on accepting.
                            if (in_data == null) {
                                // Client closed the connection
                                break;
                            }
                            if (events != null) {
                                events.IncomingData(connection_id, GetRemoteIp(connection_id), in_data);
                            }
                        } catch (final Exception ex) {
                            // A read error ends only this connection. error_text stays unset, so
                            // the outer loop goes on accepting without closing the listener.
                            final String read_error_text = "ERROR: Listening error on port " + this.listen_port + ". ";
                            Log.e(TAG, read_error_text + ErrorHandler.PrintError(ex));
                            if (events != null) {
                                events.ListeningError(read_error_text, ex);
                            }
                            ClearConnectionData(connection_id);
                            break;
                        }
                    }

                    /** CLEANUP **/
                    ClearConnectionData(connection_id);
                    System.gc();
                } catch (final Exception ex) {
                    error_text = "ERROR: Listening error on port " + this.listen_port + ". ";
                    Log.e(TAG, error_text + ErrorHandler.PrintError(ex));
                    if (events != null) {
                        events.ListeningError(error_text, ex);
                    }
                    break;
                }
            }
            // This is reached after an error or an interrupt. Closing and nulling the socket lets
            // the recursive Start() pass its "already listening" check.
            if (socket_server != null) {
                //noinspection EmptyCatchBlock
                try {
                    socket_server.close();
                } catch (final Exception ignored) {}
                socket_server = null;
            }
        } catch (final Exception ex) {
            error_text = "ERROR: Listening error on port " + this.listen_port + ". " + ErrorHandler.PrintError(ex);
            Log.e(TAG, error_text);
            if (events != null) {
                events.ListeningError("Failed to open port " + this.listen_port + " for listening.", ex);
            }
            // A failure here does not restart listening
            error_text = null;
        } finally {
            // A restart is a recursive call, so each error-triggered restart adds one stack frame.
            if (!stopped && !Strings.isEmptyOrNull(error_text)) {
                Start();
            }
        }
    }

    /**
     * Closes all streams relative to a connection and removes it from connection data.<br>
     * <br>
     * @params   connection_id                       Unique connection id.
     */
    private void ClearConnectionData(final String connection_id) {
        // Never throws. Every close is attempted on its own, so one failing close does not skip
        // the others or the map removal.
        try {
            final Object[] connection_socket = connection_data.get(connection_id);
            if (connection_socket == null) {
                return;
            }
            //noinspection EmptyCatchBlock
            try {
                if (connection_socket[0] != null) {
                    ((Socket)connection_socket[0]).close();
                }
            } catch (final Exception ignored) {}
            //noinspection EmptyCatchBlock
            try {
                if (connection_socket[1] != null) {
                    ((BufferedReader)connection_socket[1]).close();
                }
            } catch (final Exception ignored) {}
            //noinspection EmptyCatchBlock
            try {
                if (connection_socket[2] != null) {
                    ((DataOutputStream)connection_socket[2]).close();
                }
            } catch (final Exception ignored) {}
            // The entry is removed even if a close failed, so a later Send finds no socket.
            connection_data.remove(connection_id);
        } catch (final Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Closes all TCP connections, closes the main server socket and restores initial state of the server.<br>
     * <br>
     */
    public void Stop() {
        /** CLOSE SERVER SOCKET **/
        stopped = true;
        if (socket_server != null) {
            try {
                // Closing the server socket makes a blocked accept() throw in the loop thread.
                // That path sets error_text, but stopped keeps Start() from reopening the port.
                socket_server.close();
            } catch (final Exception ignored) {
            }
            socket_server = null;
        }

        /** CLOSE ALL ACTIVE SOCKETS **/
        final Map<String, Object[]> temp_connection_data = new HashMap<String, Object[]>();
        // Iterates over a copy because ClearConnectionData removes entries from connection_data.
        // Removing during iteration of the live HashMap would throw
        // ConcurrentModificationException.
        temp_connection_data.putAll(connection_data);
        Iterator it = temp_connection_data.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            if (pairs.getKey() != null && pairs.getValue() != null) {
                ClearConnectionData((String)pairs.getKey());
                it.remove();
            }
        }
        temp_connection_data.clear();
        // Also drops entries that the loop skipped because of a null key or value.
        connection_data.clear();
    }

    /**
     * Sends data in specified connection_id.<br>
     * <br>
     * Calls {bold:SendDataCompleted} from events if data is sent with success.<br>
     * Calls {bold:SendDataError} from events if data is not sent.<br>
     * <br>
     * @params   connection_id            Unique connection id that we received in {bold:IncomingConnection} event.
     * @params   data                     Data to send through the connection.
     *
     * @return                            True if operation is complete or false if it not.
     */
    public boolean Send(final String connection_id, final String data) {
        String error_text = null;

        //noinspection IfStatementWithTooManyBranches
        if (Strings.isEmptyOrNull(connection_id) || Strings.isEmptyOrNull(data)) {
            return false;
        }

        final Object[] connection_socket = connection_data.get(connection_id);
        if (connection_socket == null || connection_socket[0] == null) {
            error_text = "ERROR: Active socket not found. Cannot send data.";
            Log.e(TAG, error_text);
            if (events != null) {
                events.SendDataError(connection_id, error_text, new Exception(error_text));
            }
        } else {
            if (connection_socket[2] == null) {
                error_text = "ERROR: Active output stream not found. Cannot send data to " + GetRemoteIp(connection_id) + ".";
                Log.e(TAG, error_text);
                if (events != null) {
                    events.SendDataError(connection_id, error_text, new Exception(error_text));
                }
            } else {
                //noinspection Duplicates
                try {
                    ((DataOutputStream)connection_socket[2]).write(data.getBytes());
                    if (events != null) {
                        events.SendDataCompleted(connection_id, GetRemoteIp(connection_id));
                    }
                } catch (final Exception ex) {
                    error_text = "ERROR: Cannot send data to " + GetRemoteIp(connection_id) + ". ";
                    Log.e(TAG, error_text + ErrorHandler.PrintError(ex));
                    if (events != null) {
                        events.SendDataError(connection_id, error_text, ex);
                    }
                }
            }
        }
        // true only if no branch set error_text.
        return Strings.isEmptyOrNull(error_text);
    }
}
