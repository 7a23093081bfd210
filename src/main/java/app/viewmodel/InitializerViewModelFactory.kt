/*
 * ViewModelProvider factory that builds a view model from the initializers registered for the
 * requested class, passing them the creation extras. Matching uses exact class equality, so an
 * initializer registered for a superclass or subclass is not used. If nothing matches, the call
 * throws IllegalArgumentException.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class InitializerViewModelFactory(
    vararg initializers: ViewModelInitializer<*>
) : ViewModelProvider.Factory {
    private val initializers: Array<out ViewModelInitializer<*>> = initializers

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Without extras the initializers run with empty extras.
        return create(modelClass, CreationExtras.Empty)
    }

    fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // Every matching initializer is invoked; the last match wins
        var viewModel: ViewModel? = null
        initializers.forEach { initializer ->
            if (initializer.clazz == modelClass) {
                val newViewModel = initializer.initializer(extras)
                // A later match overwrites this result, but the earlier initializers have already
                // run.
                viewModel = newViewModel as? ViewModel
            }
        }
        // This cast holds because the initializer was registered with a class equal to modelClass.
        @Suppress("UNCHECKED_CAST")
        return viewModel as? T ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}
