/*
 * Presenter contract for the about screen, which asks for its categories to be loaded.
 */
package ru.pelvonor.findclone.presentation.about

import ru.pelvonor.findclone.presentation.base.IBasePresenter

interface IAboutPresenter : IBasePresenter {
    fun loadCategories()
}
