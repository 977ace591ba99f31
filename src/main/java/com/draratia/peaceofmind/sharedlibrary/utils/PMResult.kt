package com.draratia.peaceofmind.sharedlibrary.utils

/**
 * value holds either the success value or a Failure wrapper. Any value that is not a Failure
 * counts as success.
 */
class PMResult<out T> constructor(
    val value: Any?
) {
    val isSuccess: Boolean get() = value !is Failure
    val isFailure: Boolean get() = value is Failure

    companion object {
        fun <T> success(value: T): PMResult<T> {
            return PMResult(value)
        }

        fun <T> failure(exception: Throwable): PMResult<T> {
            return PMResult(createFailure(exception))
        }

    }
    class Failure(
        val exception: Throwable
    ) {
        /**
         * Two failures are equal only when their exceptions are equal. For a Throwable without its
         * own equals, that means the same instance.
         */
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }

    /**
     * Returns the encapsulated value if this instance represents [success][isSuccess] or `null`
     * if it is [failure][isFailure].
     */
    fun getOrNull(): T? {
        return when {
            isFailure -> null
            else -> value as T
        }
    }

    /**
     * Returns the encapsulated [Throwable] exception if this instance represents [failure][isFailure] or `null`
     * if it is [success][isSuccess].
     */
    fun exceptionOrNull(): Throwable? {
        return when (value) {
            is Failure -> value.exception
            else -> null
        }
    }

    /**
     * On success this builds a new IllegalStateException carrying exceptionText and returns it
     * without throwing.
     */
    fun exceptionOrDefault(exceptionText: String): Throwable {
        return when (value) {
            is Failure -> value.exception
            else -> IllegalStateException(exceptionText)
        }
    }

    /**
     * Returns a string `Success(v)` if this instance represents [success][isSuccess]
     * where `v` is a string representation of the value or a string `Failure(x)` if
     * it is [failure][isFailure] where `x` is a string representation of the exception.
     */
    override fun toString(): String =
        when (value) {
            is Failure -> value.toString() // "Failure($exception)"
            else -> "Success($value)"
        }

}

/** Creates an instance of [PMResult] with the given [exception] as an internal failure value. */
public inline fun createFailure(exception: Throwable): Any = PMResult.Failure(exception)

/** Throws exception if the result is failure. This internal function minimizes
 * inlined bytecode for getOrThrow.
 */
@PublishedApi
internal fun PMResult<*>.throwOnFailure() { if (value is PMResult.Failure) throw value.exception }

/**
 * Calls the specified function [block] and returns its encapsulated result if invocation was successful,
 * catching and encapsulating any thrown exception as a failure.
 */
public inline fun <R> runCatching(block: () -> R): PMResult<R> {
    // The catch takes every Throwable, including Errors and coroutine cancellation exceptions.
    return try {
        PMResult.success(block())
    } catch (e: Throwable) {
        PMResult.failure(e)
    }
}

/** Returns the encapsulated value if this instance represents [success][PMResult.isSuccess] or throws the encapsulated
 * [Throwable] exception if it is [failure][PMResult.isFailure].
 *
 * This function is shorthand for `getOrElse { throw it }` (see [getOrElse]).
 */
public inline fun <T> PMResult<T>.getOrThrow() : T {
    // The unchecked cast below is only reached once throwOnFailure has ruled out a Failure value.
    throwOnFailure()
    return value as T
}

/**
 * Returns the encapsulated value on success, otherwise the result of [onFailure]
 * called with the encapsulated [Throwable] exception.
 */
public inline fun <R, T : R> PMResult<T>.getOrElse(onFailure: (exception: Throwable) -> R): R {
    // A null exception means success, so value holds a plain T and the cast is unchecked.
    return when (val exception = exceptionOrNull()) {
        null -> value as T
        else -> onFailure(exception)
    }
}

/**
 * Returns the encapsulated value on success, otherwise [defaultValue].
 */
public inline fun <R, T : R> PMResult<T>.getOrDefault(defaultValue: R): R {
    // This check must come before the cast, because a failed result holds a Failure rather than a
    // T.
    if (isFailure) return defaultValue
    return value as T
}

/**
 * Calls the specified function [block] with `this` value as its receiver and returns its encapsulated result
 * if invocation was successful, catching and encapsulating any thrown exception as a failure.
 */
public inline fun <T, R> T.runCatching(block: T.() -> R): PMResult<R> {
    return try {
        PMResult.success(block())
    } catch (e: Throwable) {
        PMResult.failure(e)
    }
}

/**
 * Returns the encapsulated result of the given [transform] function applied to the encapsulated value
 * if this instance represents [success][PMResult.isSuccess] or the
 * original encapsulated [Throwable] exception if it is [failure][PMResult.isFailure].
 *
 * Note, that this function rethrows any [Throwable] exception thrown by [transform] function.
 * See [mapCatching] for an alternative that encapsulates exceptions.
 */
public inline fun <R, T> PMResult<T>.map(transform: (T) -> R) : PMResult<R> {
    return when {
        // An exception thrown by transform propagates to the caller. On failure, the same Failure
        // value is rewrapped under the new type parameter.
        isSuccess -> PMResult.success(transform(value as T))
        else -> PMResult(value)
    }
}

/**
 * Returns the result of the given [transform] function applied to the encapsulated value
 * if this instance represents [success][PMResult.isSuccess] or the
 * original encapsulated [Throwable] exception if it is [failure][PMResult.isFailure].
 *
 * Thrown exceptions while calling [transform] function are caught and encapsulated as a failure.
 * See [map] for an alternative that rethrows exceptions.
 */
public inline fun <R, T> PMResult<T>.mapCatching(transform: (T) -> R) : PMResult<R> {
    return when {
        // Unlike map, an exception thrown by transform becomes a failed result instead of
        // propagating.
        isSuccess -> runCatching { transform(value as T) }
        else -> PMResult(value)
    }
}

/**
 * Returns the encapsulated result of the given [transform] function applied to the encapsulated [Throwable] exception
 * if this instance represents [failure][PMResult.isFailure] or the
 * original encapsulated value if it is [success][PMResult.isSuccess].
 *
 * Note, that this function rethrows any [Throwable] exception thrown by [transform] function.
 * See [recoverCatching] for an alternative that encapsulates exceptions.
 */
public inline fun <R, T : R> PMResult<T>.recover(transform: (Throwable) -> R) : PMResult<R> {
    return when (val exception = exceptionOrNull()) {
        // Returning this unchanged is type-safe because T : R, so a PMResult<T> is usable as a
        // PMResult<R>.
        null -> this
        else -> PMResult.success(transform(exception))
    }
}

/**
 * Returns the encapsulated result of the given [transform] function applied to the encapsulated [Throwable] exception
 * if this instance represents [failure][PMResult.isFailure] or the
 * original encapsulated value if it is [success][PMResult.isSuccess].
 *
 * Thrown exceptions while calling [transform] function are caught and encapsulated as a failure.
 * See [recover] for an alternative that rethrows exceptions.
 */
public inline fun <R, T : R> PMResult<T>.recoverCatching(transform: (Throwable) -> R) : PMResult<R> {
    return when (val exception = exceptionOrNull()) {
        // On failure, an exception thrown by transform becomes a new failure that replaces the
        // original exception.
        null -> this
        else -> runCatching { transform(exception) }
    }
}

/**
 * Performs the given [action] on encapsulated [Throwable] exception if this instance represents [failure][PMResult.isFailure].
 * Returns the original `PMResult` unchanged.
 */
public inline fun <T> PMResult<T>.onFailure(action: (Throwable) -> Unit) : PMResult<T> {
    // The action runs only on failure. Returning the same instance lets onFailure and onSuccess be
    // chained.
    exceptionOrNull()?.let { action(it) }
    return this
}

/**
 * Performs the given [action] on the encapsulated value if this instance represents [success][PMResult.isSuccess].
 * Returns the original `PMResult` unchanged.
 */
public inline fun <T> PMResult<T>.onSuccess(action: (T) -> Unit) : PMResult<T> {
    if (isSuccess) action(value as T)
    return this
}
