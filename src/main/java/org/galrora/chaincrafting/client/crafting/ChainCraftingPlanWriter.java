package org.galrora.chaincrafting.client.crafting;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

/**
 * Writes plan files a little after they change. The value is turned into JSON at the call, since
 * the maps handed in are live; writes to one path within the delay give one write of the last.
 */
final class ChainCraftingPlanWriter {

    private static final Gson GSON = new Gson();
    private final long delay;
    private final Map<Path, String> pending = new LinkedHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "chain-crafting-plan-writer");
        thread.setDaemon(true);
        return thread;
    });

    ChainCraftingPlanWriter(long delay) {
        this.delay = delay;
    }

    void write(Path file, Object value) {
        String json = GSON.toJson(value);
        synchronized (pending) {
            // A path already pending keeps its scheduled write, which takes this newer value.
            if (pending.put(file, json) != null) return;
        }
        try {
            executor.schedule(() -> store(file), delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException closed) {
            store(file);
        }
    }

    /**
     * Everything pending is on disk when this returns.
     */
    void flush() {
        List<Path> files;
        synchronized (pending) {
            files = new ArrayList<>(pending.keySet());
        }
        files.forEach(this::store);
    }

    void close() {
        flush();
        executor.shutdownNow();
    }

    /**
     * The file is replaced only by a complete temporary copy, so a failed write leaves the old one.
     */
    private synchronized void store(Path file) {
        String json;
        synchronized (pending) {
            json = pending.remove(file);
        }
        if (json == null) return;
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(temporary, json, StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException exception) {
            LoggerFactory.getLogger(ChainCraftingPlanWriter.class)
                    .warn("Unable to write chain crafting plans to {}", file, exception);
        }
    }
}
