/*
 * Koin module that registers one shared CountdownCalculator instance for injection.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.home.CountdownCalculator
import org.koin.dsl.module

object ViewModuleDefinition {
    val viewModule = module {
        single { CountdownCalculator() }
    }
}
