// Stand-in for the Minecraft server's start (the host): runs the server with Destination Auctions in the current
// folder, 20 ticks a second, taking one typed line from standard input each tick. "wait N" lets the server tick N
// seconds before the next line; the end of input stops the server.
package net.minecraft.server;

import de.dorrerel.ndauctions.DestinationAuctions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Path.of(""), System.out::println);
        server.start(DestinationAuctions.class);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println("[server] standard input: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        boolean echo = System.console() == null;
        long nextTick = System.nanoTime();
        long resumeAt = 0;
        while (server.isRunning()) {
            String line = System.currentTimeMillis() >= resumeAt ? lines.poll() : null;
            if (line != null && echo) {
                System.out.println("> " + line);
            }
            if (line != null && line.trim().matches("wait \\d+")) {
                resumeAt = System.currentTimeMillis() + 1000L * Long.parseLong(line.trim().substring(5));
            } else if (line != null) {
                server.line(line);
            }
            if (server.isRunning()) {
                server.tick();
            }
            nextTick += 50_000_000L;
            TimeUnit.NANOSECONDS.sleep(Math.max(0, nextTick - System.nanoTime()));
        }
    }
}
