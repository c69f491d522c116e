/*
 * Stand-in for the aacdecoder library's IcyURLStreamHandler (no registry reached here serves the
 * library): opens icy:// URLs as HTTP requests and takes a Shoutcast server's "ICY 200 OK" status
 * line as well as an HTTP one.
 */
package com.spoledge.aacdecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IcyURLStreamHandler extends java.net.URLStreamHandler {
    @Override
    protected int getDefaultPort() {
        return 80;
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new IcyURLConnection(url);
    }

    private static class IcyURLConnection extends URLConnection {
        private final Map<String, String> headers = new HashMap<String, String>();
        private InputStream in;

        IcyURLConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (connected) return;
            int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
            Socket socket = new Socket(url.getHost(), port);
            StringBuilder request = new StringBuilder("GET " + (url.getFile().isEmpty() ? "/" : url.getFile())
                    + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\n");
            for (Map.Entry<String, List<String>> property : getRequestProperties().entrySet()) {
                for (String value : property.getValue()) request.append(property.getKey()).append(": ").append(value).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            in = new BufferedInputStream(socket.getInputStream());
            String status = readLine();
            if (!status.matches("(ICY|HTTP/1\\.[01]) 200( .*)?")) {
                socket.close();
                throw new IOException("Unexpected response: " + status);
            }
            for (String line = readLine(); !line.isEmpty(); line = readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            connected = true;
        }

        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != '\n'; b = in.read()) {
                if (b < 0) throw new IOException("End of stream in headers");
                if (b != '\r') line.write(b);
            }
            return line.toString("ISO-8859-1");
        }

        @Override
        public String getHeaderField(String name) {
            return name == null ? null : headers.get(name.toLowerCase());
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return in;
        }
    }
}
