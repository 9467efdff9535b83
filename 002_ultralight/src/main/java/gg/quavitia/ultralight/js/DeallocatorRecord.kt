package gg.quavitia.ultralight.js

/** What to run when the deallocator keyed to this record fires. */
internal class DeallocatorRecord(val action: (() -> Unit)?)
