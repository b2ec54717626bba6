package at.privatra.sdk.ui.utils.rx

/**
 * Light class in order to wrap data in order to allow null value go through rx stream
 */
data class Nullable<T>(var value: T?)
