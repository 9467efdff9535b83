/*
 * Wraps a JavaScriptCore class handle together with the Kotlin spec that describes its callbacks
 * and static members. define runs a JSClassBuilder block, writes the spec as a native class
 * definition into an automatic arena and creates the handle, which the wrapper owns and releases
 * through destroy. newObject registers a host record and passes its token to JSObjectMake.
 * makeConstructor builds a JS constructor on top of newObject and links it with a prototype
 * object.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.NativeResource
import gg.quavitia.ultralight.internal.isNull
import gg.quavitia.ultralight.internal.raw.JsObject
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment

/**
 * A JavaScript class definition.
 *
 * Calling into its native handle directly is unsafe and should instead be done through the Kotlin API.
 *
 * @property name The name of the class.
 * @property attributes The class attributes.
 * @property parent The parent class, or null.
 */
public class JSClass private constructor(
    handle: MemorySegment,
    internal val spec: JSClassSpec,
    public val parent: JSClass?,
    private val definitionMemory: Arena,
) : NativeResource(handle, owned = true) {
    public val name: String
        get() = spec.name
    public val attributes: JSClassAttributes
        get() = spec.attributes

    /**
     * Retains this native class definition and returns an independent Kotlin wrapper for the retained handle.
     *
     * @return a new class wrapper that must be released independently of this wrapper.
     */
    public fun retain(): JSClass {
        // JSClassRetain adds a native reference, so each wrapper holds its own. The same spec,
        // parent and arena are shared, which keeps the definition memory reachable while any
        // wrapper lives.
        val retained = JsObject.JSClassRetain(ptr)
        return JSClass(retained, spec, parent, definitionMemory)
    }

    /**
     * Allocates an object of this class with the given opaque user data.
     *
     * This calls `JSObjectMake` directly; the user data is released again if the object cannot be created.
     */
    public fun newObject(context: JSContext, data: Any? = null): JSObject {
        // The record is registered before the object exists because its token becomes the object's
        // private data. If creation fails, the token is released so the record does not stay
        // registered.
        val token = HostRegistry.token(HostObjectRecord(spec, data))
        val r = JsObject.JSObjectMake(context.ref, ptr, token)
        if (r.isNull) {
            HostRegistry.release(token)
            error("JavaScriptCore could not create the object")
        }
        return context.wrapObject(r)
    }

    /**
     * Creates a JS constructor for this class, including its `prototype` and prototype's constructor.
     *
     * A class with [JSClassAttributes.NO_AUTOMATIC_PROTOTYPE] gets an empty object as its `prototype`,
     * which is then set as the prototype of every instance the constructor creates.
     */
    public fun makeConstructor(
        context: JSContext,
        name: String = spec.name,
        createData: (JSArguments) -> Any? = { null },
    ): JSObject = context.scoped {
        val noAutomaticPrototype = attributes contains JSClassAttributes.NO_AUTOMATIC_PROTOTYPE
        val prototype = if (noAutomaticPrototype) {
            context.makeObject()
        } else {
            // Without the flag, JSObjectMakeConstructor with no callback yields a constructor with
            // an automatically created prototype. Only that prototype is kept and used here.
            context.wrapObject(JsObject.JSObjectMakeConstructor(context.ref, ptr, MemorySegment.NULL)).get("prototype")
        }

        // The prototype is read from the function on each call, so a later reassignment of the
        // constructor's prototype property applies to new instances.
        val constructor = context.makeConstructor(name) { args ->
            val function = this
            val instance = newObject(function.context, createData(args))
            // objects created with no automatic prototype still inherit the default Object
            // prototype, so honour the explicitly created one instead
            if (noAutomaticPrototype) instance.prototype = function.get("prototype")
            instance
        }
        constructor.set("prototype", prototype, JSPropertyAttributes.DONT_ENUM)
        // get may return a non-object value, so the back-link from prototype to constructor is
        // only written when it is an object.
        if (prototype.isObject) prototype.toObject()
            .set("constructor", constructor, JSPropertyAttributes.DONT_ENUM)
        constructor
    }

    override fun destroy(handle: MemorySegment) = JsObject.JSClassRelease(handle)

    public companion object {
        /** Unique callback result for values the host does not handle. */
        public val NOT_HANDLED: Any = Any()

        /** Defines a native class through the native definition builder. */
        public fun define(name: String, block: JSClassBuilder.() -> Unit): JSClass {
            val builder = JSClassBuilder(name)
            builder.block()
            val spec = builder.buildSpec()
            // An automatic arena frees its memory only once it is unreachable. Storing it in the
            // wrapper keeps the native definition alive for as long as the class wrapper exists.
            val memory = Arena.ofAuto()
            val definition = NativeClassDefinitions.writeDefinition(memory, spec, builder.parent?.ptr ?: MemorySegment.NULL)
            val handle = JsObject.JSClassCreate(definition)
            return JSClass(handle, spec, builder.parent, memory)
        }
    }
}
