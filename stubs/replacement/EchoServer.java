// Replacement for the app's socket server, which can't be had here: a small TCP server on this
// machine that sends back what it receives, and can close its connections.
package replacement;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EchoServer {
  private final ServerSocket serverSocket;
  private final List<Socket> connections = new CopyOnWriteArrayList<>();
  /** Every chunk of bytes received, in order. */
  public final List<byte[]> received = new CopyOnWriteArrayList<>();

  public EchoServer() throws IOException {
    serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(this::accept, "echo-server");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public int port() {
    return serverSocket.getLocalPort();
  }

  /** Closes every open connection; the server keeps listening. */
  public void closeConnections() throws IOException {
    for (Socket socket : connections) socket.close();
    connections.clear();
  }

  public void stop() throws IOException {
    closeConnections();
    serverSocket.close();
  }

  private void accept() {
    try {
      while (true) {
        Socket socket = serverSocket.accept();
        connections.add(socket);
        Thread reader = new Thread(() -> echo(socket), "echo-connection");
        reader.setDaemon(true);
        reader.start();
      }
    } catch (IOException closed) {
      // the server was stopped
    }
  }

  private void echo(Socket socket) {
    byte[] buffer = new byte[4096];
    try (InputStream in = socket.getInputStream()) {
      int length;
      while ((length = in.read(buffer)) != -1) {
        received.add(Arrays.copyOf(buffer, length));
        socket.getOutputStream().write(buffer, 0, length);
        socket.getOutputStream().flush();
      }
    } catch (IOException closed) {
      // the connection was closed
    }
  }
}
