/*
 * A closed set of four product-id prefixes; each object holds its prefix string in name, for
 * example "fulljoker" for FULL_WILDCARD.
 */
package com.evnetia.oynakazan.presentation.billing.model

sealed class ProductIdPrefix(val name: String) {

    object FULL_WILDCARD : ProductIdPrefix("fulljoker")
    object DOUBLE_ANSWER : ProductIdPrefix("doubleanswer")
    object ELIMINATION : ProductIdPrefix("elimination")
    object EXTRA_LIFE : ProductIdPrefix("extralife")
}
