/*
 * Creates a ConfigBuilder, lets an optional caller-supplied function configure it, then returns
 * it.
 */
package app.builder;

import config.ConfigBuilder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BuilderKt {
    public static ConfigBuilder buildConfig(Function1<? super ConfigBuilder, Unit> block) {
        ConfigBuilder config = ConfigBuilder.Companion.create();
        // A null block is skipped, returning the newly created builder unchanged.
        if (block != null) {
            block.invoke(config);
        }
        return config;
    }
}
