package com.evnetia.oynakazan.domain

/**
 * Describes a throwable as text: its message followed by the stack trace when one is present,
 * otherwise its class and message.
 */
fun formatThrowable(throwable: Throwable?): String {
    // stackTrace is a platform type, so it is also null-checked. A null throwable yields "Unknown
    // Error".
    if(throwable == null || throwable.stackTrace == null){
        return throwable?.run {
            "Throwable:${this.javaClass}; Message:${this.message}"
        }?: run { "Unknown Error" }
    }
    // An empty stack trace falls back to the class-and-message form.
    val errorLog= throwable.takeIf { it.stackTrace.isNotEmpty() }?.run {
        with(StringBuilder()) {
            append("Message:${throwable.message}\n")
            throwable.stackTrace.forEach {
                // One frame per line.
                append("${it}\n")
            }
            this.toString()
        }
    }?: run {
        "Throwable:${throwable.javaClass}; Message:${throwable.message}"
    }

    return errorLog
}
