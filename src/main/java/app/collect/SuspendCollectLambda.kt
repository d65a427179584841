package app.collect

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the first element that differs from [ContextElements.DEFAULT],
 * or the default itself when every element equals it (or the array is empty).
 */
internal val emitFirstNonDefault: suspend FlowCollector<ContextElement>.(Array<ContextElement>) -> Unit = { values ->
    val selected =
        values.firstOrNull { it != ContextElements.DEFAULT } ?: ContextElements.DEFAULT
    emit(selected)
}
