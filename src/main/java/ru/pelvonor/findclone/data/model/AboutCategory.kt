/*
 * Groups articles under one title; unlike AboutArticle, it is not Serializable.
 */
package ru.pelvonor.findclone.data.model

data class AboutCategory(val title: String, val articles: List<AboutArticle>)
