// Stand-in for com.google.android.gms.fitness.FitnessOptions (play-services-fitness, not on the class path: Google
// Fit lives inside Google Play services on a phone). The data types and access the app asks for, as the OAuth scopes
// GoogleSignIn grants.
package com.google.android.gms.fitness

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.data.DataType

class FitnessOptions private constructor(override val impliedScopes: List<Scope>) : GoogleSignInOptionsExtension {

    override fun toString() = "FitnessOptions$impliedScopes"

    class Builder internal constructor() {
        private val scopes = LinkedHashSet<Scope>()

        fun addDataType(dataType: DataType, access: Int): Builder = apply {
            val mode = if (access == ACCESS_READ) "read" else "write"
            scopes += Scope("https://www.googleapis.com/auth/fitness.${dataType.scopeCategory}.$mode")
        }

        fun build(): FitnessOptions = FitnessOptions(scopes.toList())
    }

    companion object {
        const val ACCESS_READ = 0

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
