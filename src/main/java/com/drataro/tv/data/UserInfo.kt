/*
 * Immutable user record; roles defaults to null when not supplied.
 */
package com.drataro.tv.data

data class UserInfo(
    val id: Int,
    val username: String,
    val name: String,
    /** 角色清单 */
    val roles: List<String>? = null,
)
