/*
 * Top-level log area constant, exposed to Java through the ConstantsKt facade class.
 */
@file:JvmName("ConstantsKt")

package ai.belmetor.crashv2

const val LOG_AREA = "crashes"
