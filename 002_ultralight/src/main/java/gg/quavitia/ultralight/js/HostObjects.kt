/*
 * Connects Kotlin records to JavaScriptCore objects by registering each record in HostRegistry and
 * storing the returned token as the object's privateData. If JavaScriptCore does not accept the
 * object or the private data, the token is released again so the registry does not keep the
 * record.
 */
package gg.quavitia.ultralight.js

import gg.quavitia.ultralight.internal.isNull
import gg.quavitia.ultralight.internal.raw.JsObject

/** Creates a host function object for [record], named [name] if it is given. */
internal fun createHostFunction(js: JSContext, name: String?, record: HostFunctionRecord): JSObject = js.scoped {
    val jsClass = if (record.construct != null) HostClasses.constructorClass else HostClasses.functionClass
    val token = HostRegistry.token(record)
    val refAddr = JsObject.JSObjectMake(js.ref, jsClass, token)
    if (refAddr.isNull) {
        HostRegistry.release(token)
        error("JavaScriptCore could not create the function object")
    }
    val fn = js.wrapObject(refAddr)
    // Setting Function.prototype as the prototype lets methods such as call and bind resolve on
    // the new object.
    fn.prototype = js.globalObject.get("Function").toObject().get("prototype")
    if (name != null) {
        val descriptor = js.makeObject()
        descriptor.set("value", name)
        descriptor.set("configurable", true)
        // Object.defineProperty makes name configurable, while writable and enumerable keep their
        // false defaults.
        js.globalObject.get("Object").toObject().callMethod("defineProperty", fn, "name", descriptor)
    }
    // A constructor's instances delegate lookup to its `.prototype` property; give it one.
    if (record.construct != null) {
        fn.set("prototype", js.makeObject(), JSPropertyAttributes.DONT_ENUM)
    }
    fn
}

/**
 * Associates [data] (with its [jsClass]) with the global object as its `privateData`.
 * No-op if [jsClass] is null.
 */
fun JSGlobalContext.attachGlobalObjectData(jsClass: JSClass?, data: Any?): JSGlobalContext {
    if (jsClass == null) return this
    val token = HostRegistry.token(HostObjectRecord(jsClass.spec, data))
    // On failure the record is unregistered right away, and the context is returned either way.
    if (!JsObject.JSObjectSetPrivate(globalObject.ref, token)) {
        HostRegistry.release(token)
    }
    return this
}
