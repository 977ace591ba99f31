package com.draratia.peaceofmind.sharedlibrary.utils

/**
 * value holds either the success value or a Failure wrapper. Any value that is not a Failure
 * counts as success.
 */
class PMResult<T> constructor(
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
