/*
 * Builds the native callback pointers for a JSClassDefinition from a JSClassSpec. Each handler the
 * spec supplies gets an upcall stub from ClassStubs, chosen by callback kind and the spec's depth.
 * Each absent handler stays NULL, so JavaScriptCore leaves that callback unset.
 * NativeClassDefinitions takes the result when it writes a definition, and HostClasses also passes
 * it hand-built instances.
 */
package gg.quavitia.ultralight.js

import java.lang.foreign.MemorySegment

/**
 * The native function pointers of a `JSClassDefinition`. Each field is
 * either [MemorySegment.NULL] (leave the callback unset) or an upcall stub.
 */
internal class ClassCallbacks(
    val initialize: MemorySegment = MemorySegment.NULL,
    val finalize: MemorySegment = MemorySegment.NULL,
    val hasProperty: MemorySegment = MemorySegment.NULL,
    val getProperty: MemorySegment = MemorySegment.NULL,
    val setProperty: MemorySegment = MemorySegment.NULL,
    val deleteProperty: MemorySegment = MemorySegment.NULL,
    val getPropertyNames: MemorySegment = MemorySegment.NULL,
    val callAsFunction: MemorySegment = MemorySegment.NULL,
    val callAsConstructor: MemorySegment = MemorySegment.NULL,
    val hasInstance: MemorySegment = MemorySegment.NULL,
    val convertToType: MemorySegment = MemorySegment.NULL,
) {
    companion object {
        fun of(spec: JSClassSpec): ClassCallbacks {
            // Depth is read once and shared by every stub built below, so all callbacks of one
            // class are keyed to the same depth.
            val depth = spec.depth

            // Only whether the handler is null matters here. The handler itself is not captured:
            // the stub is selected by kind and depth alone.
            fun ofStub(handler: Any?, kind: StubKind): MemorySegment =
                if (handler == null) MemorySegment.NULL else ClassStubs.stub(kind, depth)

            // Finalize is always given a stub, even when the spec has no finalize handler. Every
            // other callback is stubbed only when its handler is present.
            return ClassCallbacks(
                initialize = ofStub(spec.initialize, StubKind.INITIALIZE),
                finalize = ClassStubs.stub(StubKind.FINALIZE, depth),
                hasProperty = ofStub(spec.hasProperty, StubKind.HAS_PROPERTY),
                getProperty = ofStub(spec.getProperty, StubKind.GET_PROPERTY),
                setProperty = ofStub(spec.setProperty, StubKind.SET_PROPERTY),
                deleteProperty = ofStub(spec.deleteProperty, StubKind.DELETE_PROPERTY),
                getPropertyNames = ofStub(spec.getPropertyNames, StubKind.GET_PROPERTY_NAMES),
                callAsFunction = ofStub(spec.callAsFunction, StubKind.CALL_AS_FUNCTION),
                callAsConstructor = ofStub(spec.callAsConstructor, StubKind.CALL_AS_CONSTRUCTOR),
                hasInstance = ofStub(spec.hasInstance, StubKind.HAS_INSTANCE),
                convertToType = ofStub(spec.convertToType, StubKind.CONVERT_TO_TYPE),
            )
        }
    }
}
