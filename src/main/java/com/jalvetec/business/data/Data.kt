/*
 * Holds a user's id, names and picture; InstagramData wraps it.
 */
package com.jalvetec.business.data

data class Data(val id: String, val username: String, val profile_picture: String, val fullname: String)
