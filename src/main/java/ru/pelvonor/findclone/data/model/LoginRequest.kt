/*
 * Mutable login and password pair; not a data class, so equality is by reference.
 */
package ru.pelvonor.findclone.data.model

class LoginRequest(var login: String, var password: String)
