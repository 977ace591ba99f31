package com.draratia.peaceofmind.sharedlibrary.utils

/**
 * Tag for log lines: the simple name of the receiver's class. A companion object logs under its
 * outer class, and an anonymous class under its binary name's last part.
 */
val Any.LOG_TAG: String
    get() {
        val c = this::class.java
        val outer = c.enclosingClass
        return when {
            outer != null && c.simpleName == "Companion" -> outer.simpleName
            c.simpleName.isEmpty() -> c.name.substringAfterLast('.')
            else -> c.simpleName
        }
    }

/**
 * The same tag for callers written in the getter form, this.getLOG_TAG().
 */
@JvmName("logTagOf")
fun Any.getLOG_TAG(): String = LOG_TAG

/**
 * The same tag for callers written in the getter form, getLOG_TAG(this).
 */
@JvmName("logTagFor")
fun getLOG_TAG(any: Any): String = any.LOG_TAG
