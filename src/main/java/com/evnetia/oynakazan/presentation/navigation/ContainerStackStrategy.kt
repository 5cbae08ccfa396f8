/*
 * Lists the stack strategies a container can declare; HomeContainer defaults to
 * ADD_REMOVE_BRING_TO_FRONT.
 */
package com.evnetia.oynakazan.presentation.navigation

enum class ContainerStackStrategy {
    ADD_REMOVE_BRING_TO_FRONT,
    SHOW_HIDE_BRING_TO_FRONT,
    ADD_TO_TOP_REMOVE,
    ADD_REMOVE_SINGLE_TOP,
}
