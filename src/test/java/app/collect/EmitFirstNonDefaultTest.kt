/*
 * Checks that emitFirstNonDefault, used as the transform of combineTransform over one-value flows,
 * emits the first element that is not DEFAULT, or DEFAULT when all inputs are DEFAULT or none are
 * given.
 */
package app.collect

import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertSame
import org.junit.Test

class EmitFirstNonDefaultTest {

    private val a = object : ContextElement {}
    private val b = object : ContextElement {}

    /**
     * Each input becomes its own one-value flow, and single() fails unless the transform emits
     * exactly once.
     */
    private fun first(vararg values: ContextElement): ContextElement = runBlocking {
        combineTransform(values.map { flowOf(it) }, emitFirstNonDefault).single()
    }

    @Test
    fun emitsTheFirstNonDefaultElseDefault() {
        assertSame(a, first(ContextElements.DEFAULT, a, b))
        assertSame(ContextElements.DEFAULT, first(ContextElements.DEFAULT, ContextElements.DEFAULT))
        assertSame(ContextElements.DEFAULT, runBlocking { flow { emitFirstNonDefault(emptyArray()) }.single() })
    }
}
