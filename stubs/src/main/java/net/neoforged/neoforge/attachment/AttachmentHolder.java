// Stand-in for NeoForge's AttachmentHolder: per-object data by attachment type.
package net.neoforged.neoforge.attachment;

import java.util.HashMap;
import java.util.Map;

public abstract class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> t.createDefault());
    }

    /**
     * Returns the new value; NeoForge returns the previous one.
     */
    public <T> T setData(AttachmentType<T> type, T value) {
        attachments.put(type, value);
        return value;
    }
}
