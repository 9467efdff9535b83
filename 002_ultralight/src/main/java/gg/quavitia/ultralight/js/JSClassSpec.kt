/*
 * Describes a JavaScriptCore class as a set of optional Kotlin callbacks and static value and
 * function lists, linked to an optional parent class. On construction it works out the class's
 * depth from the parent chain and rejects chains that are too deep. Static members are indexed by
 * name once, so each lookup is a single map read. atDepth walks parent links upward to find the
 * ancestor at a requested depth.
 */
package gg.quavitia.ultralight.js

/**
 * Immutable description of a JavaScriptCore class.
 */
public class JSClassSpec(
    public val name: String,
    public val attributes: JSClassAttributes,
    public val parent: JSClassSpec?,
    public val initialize: ((JSObject) -> Unit)?,
    public val finalize: ((Any?) -> Unit)?,
    public val hasProperty: ((JSObject, String) -> Boolean)?,
    public val getProperty: ((JSObject, String) -> Any?)?,
    public val setProperty: ((JSObject, String, JSValue) -> Boolean)?,
    public val deleteProperty: ((JSObject, String) -> Boolean)?,
    public val getPropertyNames: ((JSObject, JSPropertyNameAccumulator) -> Unit)?,
    public val callAsFunction: ((JSObject, JSObject, JSArguments) -> Any?)?,
    public val callAsConstructor: ((JSObject, JSArguments) -> JSObject)?,
    public val hasInstance: ((JSObject, JSValue) -> Boolean)?,
    public val convertToType: ((JSObject, JSType) -> Any?)?,
    public val staticValues: List<StaticValueSpec>,
    public val staticFunctions: List<StaticFunctionSpec>,
) {
    /** Zero-based class-chain depth. */
    public val depth: Int = if (parent == null) 0 else parent.depth + 1

    /**
     * associateBy keeps the last entry when two static values share a name, and the same holds for
     * the functions below.
     */
    private val staticValuesByName = staticValues.associateBy(StaticValueSpec::name)

    private val staticFunctionsByName = staticFunctions.associateBy(StaticFunctionSpec::name)

    init {
        // A root class has depth 0, so a leaf with seven ancestors (depth 7) passes, while adding
        // an eighth ancestor gives depth 8 and fails.
        require(depth < ClassStubs.MAX_DEPTH) {
            "Class chains are limited to 8 classes"
        }
    }

    /** Finds a static value of this class by name. */
    public fun staticValue(name: String): StaticValueSpec? = staticValuesByName[name]

    /** Finds a static function of this class by name. */
    public fun staticFunction(name: String): StaticFunctionSpec? = staticFunctionsByName[name]

    /** Walks up the parent chain to the class at the given depth, or null if there is none. */
    public fun atDepth(depth: Int): JSClassSpec? {
        var current: JSClassSpec? = this
        // Starting from depth 3 and asking for depth 1, the loop visits depths 3, 2 and 1, then
        // stops.
        while (current != null && current.depth > depth) {
            current = current.parent
        }
        // Asking for a depth above this class's own leaves current at this class with a smaller
        // depth. A negative depth walks past the root to null. Both cases return null.
        return if (current != null && current.depth == depth) current else null
    }
}
