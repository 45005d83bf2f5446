package com.galneno.controls.objects;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;

public class TelnetClient {
    public static final String TAG = "TELNET_CLIENT";

    public interface Events {
        /**
         * On connected to server event
         * @param server network address
         * @param port server port
         */
        void ConnectedToServer(String server, int port);

        /**
         * On disconnected from server event
         * @param server address
         * @param port server port
         */
        void DisconnectedFromServer(String server, int port);

        /**
         * On connection error event
         * @param message message
         * @param exc original exception
         */
        void ConnectionError(String message, Exception exc);

        /**
         * On send data completed event
         * @param server address
         * @param port server port
         */
        void SendDataCompleted(String server, int port);

        /**
         * On send data error event
         * @param message message
         * @param exc original exception
         */
        void SendDataError(String message, Exception exc);

        /**
         * On incoming data event
         * @param server address
         * @param port server port
         * @param data income data
         */
        void IncomingData(String server, int port, String data);

        /**
         * On listening error event
         * @param message message
         * @param exc original exception
         */
        void ListeningError(String message, Exception exc);
    }

    private Events events;
    private Socket socket;
    private BufferedReader input_stream_buffer;
    private DataOutputStream output_stream;

    private String remote_address;
    private int port;


    /**
     * Constructor
     * @param remote_address network address
     * @param port server port
     */
    public TelnetClient(String remote_address, int port) {
        this.remote_address = remote_address;
        this.port = port;
    }

    /**
     * Set callback events handlers
     * @param events listener
     * @return self
     */
    public TelnetClient SetEvents(Events events){
        this.events = events;

        return this;
    }

    /**
     * Connection
     */
    public void Connect(){
        // prepare looper, then connect off the main thread
        Threads.PrepareLooper();
        if (Threads.isMainThread()){
            Threads.RunOnBackground(run_connect);
        } else {
            run_connect.run();
        }

    }

    /**
     * Disconnection
     */
    public void Disconnect(){
        ClearConnectionData();

        if (events != null) {
            events.DisconnectedFromServer(remote_address, port);
        }
    }

    /**
     * Close and clear streams and socket
     */
    private void ClearConnectionData(){
        // disconnect actions
        if (socket != null) {
            try {socket.close();} catch (Exception ignored) { }
        }
        if (input_stream_buffer != null) {
            try {input_stream_buffer.close();} catch (Exception ignored) { }
        }
        if (output_stream != null) {
            try {output_stream.close();} catch (Exception ignored) { }
        }

        input_stream_buffer = null;
        output_stream = null;
        socket = null;
    }

    /**
     * Send data with delimiter
     * @param data data string
     * @return result sending status
     */
    public boolean Send(String data){
        String line_end = "\r\n";
        String error_message = null;

        if (Strings.isEmptyOrNull(data)){
            return false;
        }

        try {
            if (socket == null) {
                error_message = "ERROR: No active connection found.";
                Log.e(TAG, "ERROR: No active connection found.");
                if (events != null) {
                    events.SendDataError(error_message, new Exception(error_message));
                }
            } else if (output_stream == null) {
                error_message = "ERROR: No output stream found.";
                Log.e(TAG, "ERROR: No output stream found.");
                if (events != null) {
                    events.SendDataError(error_message, new Exception(error_message));
                }
            } else {
                output_stream.write((data+(data.endsWith("\r\n")?"":line_end)).getBytes());
                if (events != null) {
                    events.SendDataCompleted(remote_address, port);
                }
            }
        } catch (Exception e){
            error_message = "ERROR: Cannot sent data to "+remote_address+". ";
            Log.e(TAG, error_message+ ErrorHandler.PrintError(e));
            if (events != null) {
                events.SendDataError(error_message, e);
            }
        }

        return Strings.isEmptyOrNull(error_message);
    }

    // ====================================================
    // ---------------PRIVATE---------------
    // ====================================================

    /**
     * Response listener
     */
    private final transient Runnable run_listen = new Runnable() {
        @Override
        public void run() {
            try {
                while(socket != null && input_stream_buffer != null){
                    String data = input_stream_buffer.readLine();
                    if (data == null){
                        // end of stream, server closed the connection
                        Disconnect();
                        break;
                    }
                    if (!Strings.isEmptyOrNull(data)){
                        Log.d(TAG, "Incoming data "+data.length()+" bytes");
                        if (events != null){
                            Threads.RunOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        events.IncomingData(remote_address, port, data);
                                    } catch (Exception ignored) { }
                                }
                            });
                        }
                    }
                }
            } catch (Exception e){
                String error_message = "ERROR: Error listening from " + remote_address + ":"+ port +". ";
                Log.e(TAG, error_message+ ErrorHandler.PrintError(e));
                if (events != null){
                    events.ListeningError(error_message, new Exception(error_message));
                }
                // clear all resources
                ClearConnectionData();
            }
        }
    };

    /**
     * Connection process
     */
    private final transient Runnable run_connect = new Runnable() {
        @Override
        public void run() {
            try {

                // verify address
                if (Strings.isEmptyOrNull(remote_address)) {
                    Log.e(TAG, "ERROR: Remote address is not set.");
                    if (events != null){
                        events.ConnectionError("ERROR: Remote address is not set.", new Exception("ERROR: Remote address is not set."));
                    }
                    // clear all resources
                    ClearConnectionData();
                    return;
                }

                // verify port
                if (port <= 0 || port > 65535){
                    Log.e(TAG, "ERROR: Invalid port number. Must be 1-65535.");
                    if (events != null) {
                        events.ConnectionError("ERROR: Invalid port number. Must be 1-65535.", new Exception("ERROR: Invalid port number. Must be 1-65535."));
                    }
                    // clear all resources
                    ClearConnectionData();
                    return;
                }

                socket = new Socket(remote_address, port);
                output_stream = new DataOutputStream(socket.getOutputStream());
                input_stream_buffer = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                if (events != null){
                    events.ConnectedToServer(remote_address, port);
                }
                // start listening
                Threads.RunOnBackground(run_listen);

            } catch (Exception e){
                String error_message = "ERROR: Cannot connect to "+ remote_address + ":"+ port +". ";
                Log.e(TAG, error_message+ ErrorHandler.PrintError(e));
                if (events != null){
                    events.ConnectionError(error_message, new Exception(error_message));
                }
                // clear all resources
                ClearConnectionData();
            }
        }
    };
}
