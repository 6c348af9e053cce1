package dev.dorvirex.chat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.ConsoleServer;

/**
 * Runs the plug-in in the stand-in console server, in a server folder of the test's own, and
 * returns what each batch of input lines printed.
 */
public final class TestServer implements AutoCloseable {
    private final File folder;
    /**
     * One buffer lives across restarts; run resets it, so each call returns only its own batch.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private ConsoleServer server;

    public TestServer(Path folder) {
        this.folder = folder.toFile();
        start();
    }

    /**
     * Runs the lines in order and returns everything they printed.
     */
    public String run(String... lines) {
        output.reset();
        for (String line : lines) server.run(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    public Path file(String path) {
        // The plug-in's data folder lies under plugins/DorvirexChat in the test folder.
        return new File(folder, "plugins/DorvirexChat/" + path).toPath();
    }

    public String read(String path) {
        try {
            return Files.readString(file(path));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Replaces text in a file of the data folder, then reloads the config from the console.
     */
    public String edit(String path, String from, String to) {
        String text = read(path);
        // A changed default fails the test instead of leaving the edit without effect.
        if (!text.contains(from)) throw new IllegalArgumentException(path + " has no " + from);
        try {
            Files.writeString(file(path), text.replace(from, to));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return run("/nchat reload");
    }

    public void restart() {
        // The new server reuses the folder, so saved data survives.
        server.stop();
        start();
    }

    private void start() {
        // Autoflush makes every print land in the buffer before run reads it.
        server = new ConsoleServer(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
    }

    @Override
    public void close() {
        server.stop();
    }
}
