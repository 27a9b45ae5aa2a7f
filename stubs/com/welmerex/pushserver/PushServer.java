/*
 * Stand-in for the SDK's push server, which cannot be had here: it listens on a loopback port and
 * sends each message it is given, as one UTF-8 line, to every client connected to it. From main it
 * prints its port and sends the lines read on standard input.
 */
package com.welmerex.pushserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer implements Closeable {

    private final ServerSocket serverSocket;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public PushServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    clients.add(serverSocket.accept());
                }
            } catch (IOException closed) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Waits up to millis for count clients to connect, and says whether they have. */
    public boolean awaitClients(int count, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; clients.size() < count
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        return clients.size() >= count;
    }

    public void send(String message) {
        for (Socket client : clients) {
            try {
                client.getOutputStream().write((message + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException gone) {
                clients.remove(client);
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    public static void main(String[] args) throws IOException {
        try (PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 0)) {
            System.out.println("push server on 127.0.0.1:" + server.getPort());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                server.send(line);
            }
        }
    }
}
