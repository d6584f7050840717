/*
 * Login result: an auth token plus the user it belongs to.
 */
package com.drataro.tv.data

data class LoginResp(val token: String, val user: UserInfo)
