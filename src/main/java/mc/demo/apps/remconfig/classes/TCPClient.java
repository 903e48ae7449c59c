/*
 * Keeps one line-based TCP connection. setServerIp and setServerPort must be called first; run()
 * then connects and blocks, handing each received line to the OnMessageReceived callback on its
 * own thread until the server closes the stream or stopClient is called. sendMessage writes one
 * line on a separate short-lived thread through the socket run() opened.
 */
package mc.demo.apps.remconfig.classes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class TCPClient {

    public interface OnMessageReceived {
        void messageReceived(String message);
    }

    private String mServerIp;
    private int mServerPort;

    private OnMessageReceived mMessageListener = null;

    /**
     * Volatile so that a stopClient call on one thread is seen by the read loop running on
     * another.
     */
    private volatile boolean mRun = false;

    private PrintWriter out;
    private BufferedReader in;
    private Socket mSocket;
    private InputStreamReader mInputStreamReader;

    private String serverMessage;

    public TCPClient(OnMessageReceived listener) {
        mMessageListener = listener;
    }

    public void sendMessage(String message) {
        // The write happens off the calling thread and uses the socket opened by run(), so run()
        // must have connected first.
        new SendMessageThread(mSocket, message).start();
    }

    public void stopClient() {
        mRun = false;
        try {
            if (mSocket != null) {
                // Shutting down input makes a blocked readLine return end of stream, so the loop
                // in run() ends even if the server sends nothing more.
                mSocket.shutdownInput();
            }
            if (mInputStreamReader != null) {
                mInputStreamReader.close();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void run() throws Exception {
        mRun = true;
        try {
            InetAddress serverAddress = InetAddress.getByName(mServerIp);
            mSocket = new Socket(serverAddress, mServerPort);
            try {
                // Autoflush on println sends each line as soon as it is written.
                out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream())), true);
                mInputStreamReader = new InputStreamReader(mSocket.getInputStream());
                in = new BufferedReader(mInputStreamReader);
                while (mRun) {
                    // readLine returns null at end of stream: the server closed the connection.
                    serverMessage = in.readLine();
                    if (serverMessage == null) {
                        break;
                    }
                    if (mMessageListener != null) {
                        mMessageListener.messageReceived(serverMessage);
                    }
                    serverMessage = null;
                }
            } catch (Exception ex) {
            } finally {
                // Runs on every exit from the loop: end of stream, stopClient, or a read error
                // caught above.
                mSocket.close();
            }
        } catch (Exception ex) {
            // Failures resolving the address or connecting reach the caller.
            throw ex;
        }
    }

    public int getServerPort() {
        return mServerPort;
    }

    public void setServerPort(int _mServerPort) {
        mServerPort = _mServerPort;
    }

    public String getServerIp() {
        return mServerIp;
    }

    public void setServerIp(String _mServerIp) {
        mServerIp = _mServerIp;
    }

    class SendMessageThread extends Thread {
        private Socket fSocket;
        private String fMessage;
        public SendMessageThread(Socket socket, String message) {
            super();
            fMessage = message;
            fSocket = socket;
        }
        public void run() {
            try {
                // Each message gets a new autoflushing writer; println appends a line separator,
                // matching the line-based reading in run().
                PrintWriter outgoingPrintWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(fSocket.getOutputStream())), true);
                outgoingPrintWriter.println(fMessage);
                outgoingPrintWriter.flush();
            }catch (IOException ex) {
            }
        }
    }
}
