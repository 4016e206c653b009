// Stand-in for Thirst Was Reclaimed's CommonConfig: its option that lets dehydration halt health regeneration.
package cn.mlus.thirst.foundation.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class CommonConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec.BooleanValue DEHYDRATION_HALTS_HEALTH_REGEN = BUILDER
            .comment("Whether dehydration stops health regeneration")
            .define("dehydrationHaltsHealthRegen", true);
    public static final ModConfigSpec SPEC = BUILDER.build();

    private CommonConfig() {
    }
}
