/*
 * Stand-in for the radio's stream server: a small ICY (Shoutcast-style) server on this machine. It
 * answers "ICY 200 OK", streams filler bytes and, to clients that ask for metadata, sends the title
 * it is given in StreamTitle whenever it changes (a StreamUrl key beside it).
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class IcyServer implements AutoCloseable {
    private static final int METAINT = 1024;

    private final ServerSocket serverSocket;
    private volatile String title = "";
    private volatile int connections;

    public IcyServer(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "IcyServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** How many stream requests have been answered so far. */
    public int connections() {
        return connections;
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                connections++;
                Thread t = new Thread(() -> serve(client), "IcyServer-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean metadata = false;
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                metadata |= line.equalsIgnoreCase("Icy-MetaData: 1");
            }
            OutputStream out = socket.getOutputStream();
            out.write(("ICY 200 OK\r\ncontent-type: audio/aacp\r\n"
                    + (metadata ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String sent = null;
            while (!serverSocket.isClosed()) {
                out.write(new byte[METAINT]);
                if (metadata) {
                    String current = title;
                    byte[] block = current.equals(sent) ? new byte[0]
                            : ("StreamTitle='" + current + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
                    sent = current;
                    int length = (block.length + 15) / 16;
                    out.write(length);
                    out.write(java.util.Arrays.copyOf(block, length * 16));
                }
                out.flush();
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

}
