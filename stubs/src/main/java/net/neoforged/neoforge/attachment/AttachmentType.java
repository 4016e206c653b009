// Stand-in for NeoForge's AttachmentType: a kind of data attached to entities, made by its default supplier.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;

    private AttachmentType(Supplier<T> defaultValue) {
        this.defaultValue = defaultValue;
    }

    public static <T> AttachmentType<T> builder(Supplier<T> defaultValue) {
        return new AttachmentType<>(defaultValue);
    }

    public AttachmentType<T> build() {
        return this;
    }

    T createDefault() {
        return defaultValue.get();
    }
}
