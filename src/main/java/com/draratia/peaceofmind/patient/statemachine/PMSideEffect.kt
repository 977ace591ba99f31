/*
 * Names the effects a transition carries: each move between paired and unpaired, staying put
 * included, or NoOp for none.
 */
package com.draratia.peaceofmind.patient.statemachine

sealed class PMSideEffect {
    object PairStatePairToUnpair : PMSideEffect()
    object PairStateUnpairToPair : PMSideEffect()
    object PairStatePairToPair : PMSideEffect()
    object PairStateUnpairToUnpair : PMSideEffect()
    object NoOp : PMSideEffect()
    override fun toString(): String {
        return this::class.simpleName!!
    }
}
