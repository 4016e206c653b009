// Stand-in for Minecraft's Resource: one file of a resource pack, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    private final IoSupplier supplier;

    /**
     * The stub takes no source pack, unlike Minecraft's Resource.
     */
    public Resource(IoSupplier supplier) {
        this.supplier = supplier;
    }

    public InputStream open() throws IOException {
        return supplier.get();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    public interface IoSupplier {
        InputStream get() throws IOException;
    }
}
