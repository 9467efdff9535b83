/*
 * Collects the callbacks, attributes, parent and static members of a JavaScript class through a
 * DSL and freezes them into a JSClassSpec for JSClass.define. Each handler function just stores
 * its lambda, so calling it twice keeps only the last one, and a handler that is never set stays
 * null. Receiver lambdas such as JSObject.(String) -> Boolean are stored as plain function types
 * that take the object as their first parameter. Static members are validated as they are added,
 * while the class name is checked only when buildSpec runs.
 */
package gg.quavitia.ultralight.js

/**
 * Builds a JavaScript class definition.
 */
public class JSClassBuilder(private val name: String) {

    /**
     * JSClass.makeConstructor tests this for NO_AUTOMATIC_PROTOTYPE to decide how a constructor
     * gets its prototype.
     */
    public var attributes: JSClassAttributes = JSClassAttributes.NONE
    /**
     * Besides going into the spec, JSClass.define passes this parent's native handle into the
     * definition, or NULL when it is unset.
     */
    public var parent: JSClass? = null

    private var initializeHandler: ((JSObject) -> Unit)? = null
    private var finalizeHandler: ((Any?) -> Unit)? = null
    private var hasPropertyHandler: ((JSObject, String) -> Boolean)? = null
    private var getPropertyHandler: ((JSObject, String) -> Any?)? = null
    private var setPropertyHandler: ((JSObject, String, JSValue) -> Boolean)? = null
    private var deletePropertyHandler: ((JSObject, String) -> Boolean)? = null
    private var getPropertyNamesHandler: ((JSObject, JSPropertyNameAccumulator) -> Unit)? = null
    private var callAsFunctionHandler: ((JSObject, JSObject, JSArguments) -> Any?)? = null
    private var callAsConstructorHandler: ((JSObject, JSArguments) -> JSObject)? = null
    private var hasInstanceHandler: ((JSObject, JSValue) -> Boolean)? = null
    private var convertToTypeHandler: ((JSObject, JSType) -> Any?)? = null
    private val staticValues = mutableListOf<StaticValueSpec>()
    private val staticFunctions = mutableListOf<StaticFunctionSpec>()

    /** Called when an object of this class is constructed. */
    public fun initialize(handler: (JSObject) -> Unit) {
        initializeHandler = handler
    }

    /** Called when an object of this class is destructed. */
    public fun finalize(handler: (Any?) -> Unit) {
        finalizeHandler = handler
    }

    /** Handles property existence checks on objects of this class. */
    public fun hasProperty(handler: JSObject.(String) -> Boolean) {
        hasPropertyHandler = handler
    }

    /** Handles property reads on objects of this class. */
    public fun getProperty(handler: JSObject.(String) -> Any?) {
        getPropertyHandler = handler
    }

    /**
     * @return Whether the value has been set.
     */
    public fun setProperty(handler: JSObject.(String, JSValue) -> Boolean) {
        setPropertyHandler = handler
    }

    /** Handles property deletion on objects of this class. */
    public fun deleteProperty(handler: JSObject.(String) -> Boolean) {
        deletePropertyHandler = handler
    }

    /** Writes the names this object exposes. */
    public fun getPropertyNames(handler: JSObject.(JSPropertyNameAccumulator) -> Unit) {
        getPropertyNamesHandler = handler
    }

    /** Allows the object to be called as a function. */
    public fun callAsFunction(handler: JSObject.(JSObject?, JSArguments) -> Any?) {
        callAsFunctionHandler = handler
    }

    /**
     * Allows the object to be called as the target of a `new` operation.
     */
    public fun callAsConstructor(handler: JSObject.(JSArguments) -> JSObject) {
        callAsConstructorHandler = handler
    }

    /**
     * Returns whether the given value is an instance of this object.
     */
    public fun hasInstance(handler: JSObject.(JSValue) -> Boolean) {
        hasInstanceHandler = handler
    }

    /** Returns the value represented for a primitive coercion. */
    public fun convertToType(handler: JSObject.(JSType) -> Any?) {
        convertToTypeHandler = handler
    }

    /**
     * Adds a static value to this class.
     *
     * @param setter With no setter, the property is read only.
     * @param getter Returns the current value of the property.
     */
    public fun staticValue(
        name: String,
        attributes: JSPropertyAttributes = JSPropertyAttributes.NONE,
        setter: (JSObject.(JSValue) -> Unit)? = null,
        getter: JSObject.() -> Any?,
    ) {
        // Duplicates are checked only among static values, so a static value and a static function
        // may share a name. Adding x twice throws IllegalArgumentException with Duplicate static
        // member: 'x'.
        requireName(name, staticValues.any { it.name == name })
        staticValues += StaticValueSpec(name, attributes, getter, setter)
    }

    /**
     * Adds a static function to this class.
     *
     * @param body Receives the object and the wrapped call arguments.
     */
    public fun staticFunction(
        name: String,
        attributes: JSPropertyAttributes = JSPropertyAttributes.NONE,
        body: JSObject.(JSArguments) -> Any?,
    ) {
        // The check runs only against earlier static functions, under the same name rules as
        // static values.
        requireName(name, staticFunctions.any { it.name == name })
        staticFunctions += StaticFunctionSpec(name, attributes, body)
    }

    private fun requireName(name: String, duplicate: Boolean) {
        // Names must be non-empty and free of NUL, since JavaScriptCore takes member names as
        // NUL-terminated C strings. Validity is checked first, so an empty name reports as invalid
        // even when it is also a duplicate.
        require(name.isNotEmpty() && !name.contains('\u0000')) { "Invalid static member name: '$name'" }
        require(!duplicate) { "Duplicate static member: '$name'" }
    }

    /**
     * The class name is validated here rather than in the constructor, so an empty or
     * NUL-containing name fails only at build time, with Invalid class name. toList copies the
     * member lists, so later builder calls do not change a spec that is already built.
     */
    internal fun buildSpec() = JSClassSpec(
        name = requireNotNull(name.takeUnless { it.isEmpty() }?.takeUnless { '\u0000' in it }) { "Invalid class name: '$name'" },
        attributes = attributes,
        parent = parent?.spec,
        initialize = initializeHandler,
        finalize = finalizeHandler,
        hasProperty = hasPropertyHandler,
        getProperty = getPropertyHandler,
        setProperty = setPropertyHandler,
        deleteProperty = deletePropertyHandler,
        getPropertyNames = getPropertyNamesHandler,
        callAsFunction = callAsFunctionHandler,
        callAsConstructor = callAsConstructorHandler,
        hasInstance = hasInstanceHandler,
        convertToType = convertToTypeHandler,
        staticValues = staticValues.toList(),
        staticFunctions = staticFunctions.toList(),
    )
}
