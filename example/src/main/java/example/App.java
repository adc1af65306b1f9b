package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * The example application that the README starts under the agent: it makes the file, process,
 * socket, DNS and reflection calls that the agent's hooks and checks watch.
 */
public class App {

    public static void main(String[] args) throws Exception {
        File file = File.createTempFile("example", ".txt");
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.println("hello from the example application");
        }
        System.out.println("file: " + Files.readAllLines(file.toPath()).get(0));
        file.delete();

        Process process = new ProcessBuilder("echo", "hello from a process").start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            System.out.println("process: " + in.readLine());
        }

        System.out.println("dns: " + InetAddress.getByName("localhost").getHostAddress());

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            new PrintWriter(client.getOutputStream(), true).println("hello over a socket");
            System.out.println("socket: " + new BufferedReader(new InputStreamReader(accepted.getInputStream())).readLine());
        }

        Object length = String.class.getMethod("length").invoke("reflection");
        System.out.println("reflection: " + length);
    }
}
