package config

/**
 * The builder that app.builder.BuilderKt.buildConfig creates and hands to its block.
 */
class ConfigBuilder {
    companion object {
        fun create() = ConfigBuilder()
    }
}
