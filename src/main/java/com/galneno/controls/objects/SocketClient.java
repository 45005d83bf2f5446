package com.galneno.controls.objects;

import android.os.Handler;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketClient {

    // =========================================
    // ==================PUBLIC=================
    // =========================================
    /**
     * Tag for logging
     */
    public static final String TAG = "SocketClient";
    /**
     * Default socket input stream buffer size. Public and non-final so that users of
     * [[SocketClient]] can change it
     */
    public static int BUFFER_SIZE = 2 * 1024;   //2kB

    /// socket service flags
    /**
     * Internal error
     */
    public static final String ERROR_TAG = "#SOCKET_ERROR#";
    /**
     * Internal timeout
     */
    public static final String ERROR_TIMEOUT = "#SOCKET_TIMEOUT#";
    /**
     * Special symbol sequence where server indicates that end of sending data occur
     */
    public static final String DEFAULT_TRANSMITTION_END = "#TRANSMITTION_END#";

    // =========================================
    // ============OVERRIDES INTERFACES=========
    // =========================================

    /**
     * Socket client events handling interface
     */
    public interface Events {
        /**
         * Incoming data from server
         *
         * @param data string
         */
        void IncomingData(String data);
    }

    // =========================================
    // ================PRIVATE==================
    // =========================================

    // main objects
    private Socket socket = null;
    private PrintWriter out = null;
    private BufferedReader in = null;

    // configuration initial vars
    private String HOST = null;
    private int PORT = 5655;
    private int TIMEOUT = 7000;
    private boolean ALLOW_TIMEOUT = false;
    private String transmittion_end = DEFAULT_TRANSMITTION_END;

    // events
    private SocketClient.Events events;

    // listen thread internals
    private Handler handler_listen = Threads.handler_background;
    // listener to work with simple newLiner
    private Thread thread_listen = new Thread(new Runnable() {
        @Override
        public void run() {
            if (events != null) {
                handler_listen.removeCallbacksAndMessages(null);

                String response_data = GetDataFromServer(false);

                if (!Strings.isEmptyOrNull(response_data)) {
                    events.IncomingData(response_data);
                }

                handler_listen.post(this);
            }
        }
    });
    // listener to work with symbol counting
    private Thread thread_listen_buffered = new Thread(new Runnable() {
        @Override
        public void run() {
            if (events != null) {
                handler_listen.removeCallbacksAndMessages(null);

                String response_data = GetDataFromServer(true);

                if (!Strings.isEmptyOrNull(response_data)) {
                    events.IncomingData(response_data);
                }

                handler_listen.post(this);
            }
        }
    });

    // =========================================
    // ==============PUBLIC METHODS=============
    // =========================================

    // Constructors
    public SocketClient(String HOST_todo, int PORT_todo) {
        HOST = HOST_todo;
        PORT = PORT_todo;
    }

    public SocketClient(String HOST_todo, int PORT_todo, int TIMEOUT_todo) {
        HOST = HOST_todo;
        PORT = PORT_todo;
        TIMEOUT = TIMEOUT_todo;
    }

    public SocketClient(String HOST_todo, int PORT_todo, int TIMEOUT_todo, boolean ALLOW_TIMEOUT_todo) {
        HOST = HOST_todo;
        PORT = PORT_todo;
        TIMEOUT = TIMEOUT_todo;
        ALLOW_TIMEOUT = ALLOW_TIMEOUT_todo;
    }

    public SocketClient(String HOST_todo, int PORT_todo, int TIMEOUT_todo, boolean ALLOW_TIMEOUT_todo, SocketClient.Events events_todo) {
        HOST = HOST_todo;
        PORT = PORT_todo;
        TIMEOUT = TIMEOUT_todo;
        ALLOW_TIMEOUT = ALLOW_TIMEOUT_todo;
        events = events_todo;
    }

    // Set external callback
    public void SetEvents(SocketClient.Events events_todo) {
        events = events_todo;
    }

    // change transmittion end pattern
    public void SetTransmittionEnd(String val) {
        transmittion_end = val;
    }

    // =========================================
    // =========CONNECTIONS INTERFACES==========
    // =========================================

    @Override
    protected void finalize() throws Throwable {
        try {
            if (thread_listen != null && thread_listen.isAlive()){
                thread_listen.interrupt();
            }
        } catch (Exception ignored) {

        }
        try {
            if (thread_listen_buffered != null && thread_listen_buffered.isAlive()){
                thread_listen_buffered.interrupt();
            }
        } catch (Exception ignored) {

        }
        super.finalize();
    }

    // Check if socket is already connected
    public boolean IsConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    // Create new socket connection. If connection is already opened doing nothing (reuse)
    public void Connect() {
        try {
            if (!IsConnected()) {
                // create new socket
                socket = new Socket(HOST, PORT);
                // set timeout to socket
                socket.setSoTimeout(TIMEOUT);
                // create socket writer
                out = new PrintWriter(socket.getOutputStream());
                // create socket reader
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // start thread listeners
                thread_listen.start();
                thread_listen_buffered.start();

            } else {
                Log.d(TAG, "SOCKET IS ALREADY CONNECTED. SOCKET REUSED");
            }
        } catch (Exception e) {
            Log.e(TAG, "SOCKET NOT CONNECTED");
            ErrorHandler.PrintError(e);
        }

    }

    // Properly close socket connection
    public void Disconnect() {
        if (IsConnected()) {
            try { in.close(); } catch (Exception ignored) { }
            try { out.close(); } catch (Exception ignored) { }
            try { socket.close(); } catch (Exception ignored) { }
        }
    }

    // Internal or external send. If argument is null, it will not be sent. Chain method response
    public SocketClient SendDataToServer(String data) {

        if (data==null) { return this; }

        try {
            Connect();
            out.write(data);
            out.flush();

        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            Log.e(TAG, "CANNOT SEND DATA");
        }

        return this;
    }

    // =========================================
    // ==========CONNECTIONS IMPLEMENT==========
    // =========================================

    // Wrapper method with default input stream buffer reading
    public String GetDataFromServer() {
        return GetDataFromServer(false);
    }


    // Read incoming stream data with possibility to read stream by symbol
    public synchronized String GetDataFromServer(boolean buffered_stream_read) {
        StringBuilder response = new StringBuilder();

        try {
            if (buffered_stream_read) {
                char[] cbuffer = new char[BUFFER_SIZE];
                int chars_read;

                // read stream by buffer capacity
                while ((chars_read = in.read(cbuffer)) != -1) {
                    response.append(new String(cbuffer).substring(0, chars_read));
                    int end_index = response.indexOf(transmittion_end);
                    if (end_index >= 0) {
                        response.setLength(end_index);
                        break;
                    }
                }
            } else {
                String currentLine = in.readLine();
                while (currentLine != null) {
                    int end_index = currentLine.indexOf(transmittion_end);
                    response.append("\n");
                    response.append(end_index < 0 ? currentLine : currentLine.substring(0, end_index));
                    if (end_index >= 0) {
                        break;
                    }
                    currentLine = in.readLine();
                }
            }

        } catch (Exception e) {

            if (ALLOW_TIMEOUT && e instanceof SocketTimeoutException) {
                Log.d(TAG, "ALLOWED TIMEOUT OCCURRED");
            } else {
                ErrorHandler.PrintError(e);
                Log.e(TAG, "CANNOT RECEIVE DATA");
                response = new StringBuilder(ERROR_TAG);
            }
        }

        // disconnect socket after incoming transmission complete only if socket used not for listening immediately
        if (events == null) {
            Disconnect();
        }

        return response.toString();
    }
}
