/*
 * View contract for the about screen; AboutPresenter calls showCategories with the finished
 * category list.
 */
package ru.pelvonor.findclone.presentation.about

import ru.pelvonor.findclone.data.model.AboutCategory
import ru.pelvonor.findclone.presentation.base.IBaseView

interface IAboutView : IBaseView {
    fun showCategories(categories: List<AboutCategory>)
}
