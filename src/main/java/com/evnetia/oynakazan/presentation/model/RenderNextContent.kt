/*
 * Stateless singleton with no fields, so all references share one instance.
 */
package com.evnetia.oynakazan.presentation.model

object RenderNextContent
