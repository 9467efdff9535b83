/*
 * Checks that a renderer view's JS context, reached through withJsContext, keeps its globals
 * between separate calls and hands back the block's result.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.Renderer
import kotlin.test.Test
import kotlin.test.assertEquals

class ViewJsContextTest {
    @Test
    fun `a view's JS context runs scripts and keeps its globals between locks`() {
        Renderer.create().use { renderer ->
            renderer.createView(64, 64).use { view ->
                view.withJsContext { ctx -> ctx.globalObject["seen"] = 41 }
                assertEquals(42, view.withJsContext { it.evaluate("seen + 1").toInt() })
            }
        }
    }
}
