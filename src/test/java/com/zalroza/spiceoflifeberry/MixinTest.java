package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import host.mixin.MixinHost;

class MixinTest {
    @Test
    void everyMixinOfTheConfigAppliesToItsLoadedTargetAndNoneFails() {
        Play play = Play.start("quark", "fabric");
        // Loads the targets that start-up alone does not: the witch, Quark's modules and Fabric's screen events.
        play.run("witch", "quark", "fabric-screen-remove");
        Set<String> applied = new TreeSet<>();
        MixinHost.applied().values().forEach(applied::addAll);
        assertEquals(new TreeSet<>(MixinHost.mixins()), applied);
        assertEquals(List.of(), MixinHost.failures());
        assertEquals(List.of(), MixinHost.uncalledHandlers());
    }
}
