/*
 * Always returns the user given at construction; execute never actually suspends.
 */
package com.vallelix.usecase

/** The signed-in user. Sign-in is not rebuilt: the app hands the user in. */
class GetActiveUserUseCaseCo(private val user: User) {

    suspend fun execute(): User = user

    data class User(val eid: String)
}
