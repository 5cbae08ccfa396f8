package com.evnetia.oynakazan.domain

sealed class ArgumentFormat{
    /**
     * An object because it takes no parameters, so one shared instance serves all uses.
     */
    object AnyArgumentFormat : ArgumentFormat()

    /**
     * regex defaults to null, which leaves no pattern set.
     */
    data class DataArgumentFormat(val regex: String? = null) : ArgumentFormat()
    data class MinIntTargetArgumentFormat(val minLength: Int) : ArgumentFormat()
    data class MinFloatTargetArgumentFormat(val minLength: Float) : ArgumentFormat()
    data class MinDoubleTargetArgumentFormat(val minLength: Double) : ArgumentFormat()
    data class MinLongTargetArgumentFormat(val minLength: Long) : ArgumentFormat()
    data class MaxIntTargetArgumentFormat(val maxLength: Int) : ArgumentFormat()
    data class MaxFloatTargetArgumentFormat(val maxLength: Float) : ArgumentFormat()
    data class MaxDoubleTargetArgumentFormat(val maxLength: Double) : ArgumentFormat()
    data class MaxLongTargetArgumentFormat(val maxLength: Long) : ArgumentFormat()
    /**
     * Both bounds are kept as given; the constructor does not check their order.
     */
    data class MinMaxIntTargetArgumentFormat(val minLength: Int, val maxLength: Int) : ArgumentFormat()
    data class MinMaxFloatTargetArgumentFormat(val minLength: Float, val maxLength: Float) : ArgumentFormat()
    data class MinMaxDoubleTargetArgumentFormat(val minLength: Double, val maxLength: Double) : ArgumentFormat()
    data class MinMaxLongTargetArgumentFormat(val minLength: Long, val maxLength: Long) : ArgumentFormat()
    /**
     * choices defaults to null, which is distinct from an empty collection.
     */
    data class RestrictedChoiceArgumentFormat(val choices: Collection<Any>? = null) : ArgumentFormat()
}
