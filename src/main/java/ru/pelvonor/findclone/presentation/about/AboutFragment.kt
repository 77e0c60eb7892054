/*
 * Shows the about tab. On every start, the presenter loads the categories and calls showCategories
 * back, which rebuilds one flat column: a bold header for each category, then a tappable row for
 * each of its articles. The presenter is made in onCreateView, so it exists by onStart, when
 * BaseFragment forwards the start to it and this class then asks for the categories.
 */
package ru.pelvonor.findclone.presentation.about

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import ru.pelvonor.findclone.R
import ru.pelvonor.findclone.data.model.AboutCategory
import ru.pelvonor.findclone.presentation.base.BaseFragment
import ru.pelvonor.findclone.presentation.base.IBasePresenter

/** Tab 0: the about categories with their articles; an article opens in a bottom sheet. */
class AboutFragment : BaseFragment(), IAboutView {

    private lateinit var presenter: IAboutPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        presenter = AboutPresenter(this)
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.toolbar_title).text = getTitle()
    }

    override fun onStart() {
        super.onStart()
        presenter.loadCategories()
    }

    override fun showCategories(categories: List<AboutCategory>) {
        val list = requireView().findViewById<LinearLayout>(R.id.categories)
        // The column is cleared first because categories load again on every start; without this,
        // a return to the tab would append a second copy.
        list.removeAllViews()
        categories.forEach { category ->
            list.addView(TextView(context).apply {
                text = category.title
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, 32, 0, 8)
            })
            category.articles.forEach { article ->
                list.addView(TextView(context).apply {
                    text = article.title
                    setPadding(0, 16, 0, 16)
                    setOnClickListener {
                        // The tag "article" is how the sheet is found again in the fragment
                        // manager, as MainScreenTest does.
                        ArticleBottomSheetDialogFragment.newInstance(article).show(fragmentManager, "article")
                    }
                })
            }
        }
    }

    override fun getTitle() = "О сервисе"

    override fun getPresenter(): IBasePresenter? = presenter
}
