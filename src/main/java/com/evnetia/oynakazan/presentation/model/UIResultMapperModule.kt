/*
 * Declares a Koin module that makes UIResultStateMapper injectable without any dependencies of its
 * own.
 */
package com.evnetia.oynakazan.presentation.model

import org.koin.dsl.module

/**
 * factory builds a new mapper on every injection from the "app.view" module.
 */
val uiResultMapperDIModule = module {
    factory { UIResultStateMapper() }
}
