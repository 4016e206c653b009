/*
 * Builds a 64-bit seed from the world seed, the player's UUID and the day times a salt, then
 * shift-xor-multiply steps spread those bits across the whole result.
 */
package com.zalroza.spiceoflifeberry;

import java.util.UUID;

final class CravingSelectionSeed {
    private CravingSelectionSeed() {
    }

    static long create(long worldSeed, UUID playerId, long day, long salt) {
        long seed = worldSeed
                ^ playerId.getMostSignificantBits()
                ^ Long.rotateLeft(playerId.getLeastSignificantBits(), 23)
                ^ (day * salt);

        seed ^= seed >>> 30;
        seed *= 0xBF58476D1CE4E5B9L;
        seed ^= seed >>> 27;
        seed *= 0x94D049BB133111EBL;
        return seed ^ (seed >>> 31);
    }
}
