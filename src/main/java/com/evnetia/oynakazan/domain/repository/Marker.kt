/*
 * Declares an empty marker interface with no members to implement.
 */
package com.evnetia.oynakazan.domain.repository

interface Marker
