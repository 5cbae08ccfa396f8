/*
 * Maps a numeric earning string to a bucket label such as "1-50" or "50001+". Unparsable and
 * negative input both become zero and yield "0".
 */
package com.evnetia.oynakazan.presentation.util

fun getEarningRange(totalEarning: String): String {
    // Example: "abc" and "-7" both become 0L, while "750" falls in "501-1000".
    val earningLong = (totalEarning.toLongOrNull() ?: 0L).let {
        if(it < 0) 0L else it
    }
    return when {
        earningLong == 0L -> {
            "0"
        }
        1 <= earningLong && earningLong <= 50 -> {
            "1-50"
        }
        51 <= earningLong && earningLong <= 100 -> {
            "51-100"
        }
        101 <= earningLong && earningLong <= 500 -> {
            "101-500"
        }
        501 <= earningLong && earningLong <= 1000 -> {
            "501-1000"
        }
        1001 <= earningLong && earningLong <= 5000 -> {
            "1001-5000"
        }
        5001 <= earningLong && earningLong <= 10000 -> {
            "5001-10000"
        }
        10001 <= earningLong && earningLong <= 50000 -> {
            "10001-50000"
        }
        else -> {
            "50001+"
        }
    }
}
