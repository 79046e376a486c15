// Stand-in for the station's stream server (https://stream.example:9224/stream), which can't be had here.
// It serves one audio file over and over as an endless live audio/mpeg stream at /stream, over HTTPS with
// the JVM's key store (stubs/stream.example.p12: a self-signed certificate for stream.example), until closed.
package stream;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class StreamStub implements Closeable {
    public final AtomicLong served = new AtomicLong();
    /** The open stream connections; closing one ends its stream at once, with no TLS goodbye to wait on. */
    public final List<Socket> listeners = Collections.synchronizedList(new ArrayList<>());
    private final byte[] audio;
    private final ServerSocket server;

    public StreamStub(Path audioFile, int port) throws IOException {
        audio = Files.readAllBytes(audioFile);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        start(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    start(() -> serve(socket));
                }
            } catch (IOException closed) {
                // stopped
            }
        });
    }

    private static void start(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket connection) {
        try (connection; SSLSocket socket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(connection, null, 0, true)) {
            socket.setUseClientMode(false);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String header = request; header != null && !header.isEmpty(); header = in.readLine()) {
                // the request's headers are read and left
            }
            OutputStream out = socket.getOutputStream();
            if (request == null || !request.startsWith("GET /stream ")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            listeners.add(connection);
            System.out.println("stream stand-in: a listener connected");
            while (true) {
                out.write(audio);
                served.addAndGet(audio.length);
            }
        } catch (IOException gone) {
            // the listener left
        } finally {
            if (listeners.remove(connection)) {
                System.out.println("stream stand-in: a listener left, " + served + " bytes served");
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : new ArrayList<>(listeners)) {
            socket.close();
        }
    }
}
