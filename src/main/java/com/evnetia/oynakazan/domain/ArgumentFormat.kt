/*
 * Lists the rules an argument value can be checked against, one sealed subtype per kind of rule,
 * so a when over ArgumentFormat can cover every case without an else branch.
 */
package com.evnetia.oynakazan.domain

/**
 * Subtypes are data classes, so two formats with equal bounds or patterns compare equal and hash
 * alike.
 */
sealed class ArgumentFormat{
    object AnyArgumentFormat : ArgumentFormat()

    /**
     * regex is the pattern the input's text must contain.
     */
    data class DataArgumentFormat(val regex: String) : ArgumentFormat()
    /**
     * The Min, Max and MinMax variants repeat for Int, Float, Double and Long, and each keeps its
     * bounds in that numeric type.
     */
    data class MinIntTargetArgumentFormat(val minLength: Int) : ArgumentFormat()
    data class MinFloatTargetArgumentFormat(val minLength: Float) : ArgumentFormat()
    data class MinDoubleTargetArgumentFormat(val minLength: Double) : ArgumentFormat()
    data class MinLongTargetArgumentFormat(val minLength: Long) : ArgumentFormat()
    data class MaxIntTargetArgumentFormat(val maxLength: Int) : ArgumentFormat()
    data class MaxFloatTargetArgumentFormat(val maxLength: Float) : ArgumentFormat()
    data class MaxDoubleTargetArgumentFormat(val maxLength: Double) : ArgumentFormat()
    data class MaxLongTargetArgumentFormat(val maxLength: Long) : ArgumentFormat()
    /**
     * The constructor accepts any pair of bounds, including a minLength above maxLength.
     */
    data class MinMaxIntTargetArgumentFormat(val minLength: Int, val maxLength: Int) : ArgumentFormat()
    data class MinMaxFloatTargetArgumentFormat(val minLength: Float, val maxLength: Float) : ArgumentFormat()
    data class MinMaxDoubleTargetArgumentFormat(val minLength: Double, val maxLength: Double) : ArgumentFormat()
    data class MinMaxLongTargetArgumentFormat(val minLength: Long, val maxLength: Long) : ArgumentFormat()
    /**
     * choices holds every allowed value; an empty collection allows none.
     */
    data class RestrictedChoiceArgumentFormat(val choices: Collection<Any>) : ArgumentFormat()
}
