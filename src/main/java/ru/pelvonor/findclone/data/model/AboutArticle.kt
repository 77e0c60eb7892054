/*
 * Title and text of one article, Serializable so it fits Intent or Bundle extras.
 */
package ru.pelvonor.findclone.data.model

import java.io.Serializable

data class AboutArticle(val title: String, val text: String): Serializable
