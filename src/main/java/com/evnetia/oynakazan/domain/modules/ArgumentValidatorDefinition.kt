/*
 * Koin definition function for ArgumentValidator; as an object it is one shared instance that any
 * module can register without a scope.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.ArgumentValidator
import org.koin.core.parameter.DefinitionParameters

/**
 * Creates a new ArgumentValidator on each call, with no parameters or lookups.
 */
internal object ArgumentValidatorDefinition : (DefinitionParameters) -> ArgumentValidator {
  override operator fun invoke(it: DefinitionParameters): ArgumentValidator = ArgumentValidator() 
}
