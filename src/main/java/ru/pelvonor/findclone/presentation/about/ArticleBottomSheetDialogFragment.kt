/*
 * Shows the title and text of one AboutArticle in a bottom sheet. newInstance stores the article
 * in the fragment arguments under the "article" key. onCreateView inflates the layout, and
 * onViewCreated then reads the article back and fills the two text views.
 */
package ru.pelvonor.findclone.presentation.about

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.pelvonor.findclone.R
import ru.pelvonor.findclone.data.model.AboutArticle

class ArticleBottomSheetDialogFragment : BottomSheetDialogFragment() {
    private lateinit var aboutArticle: AboutArticle

    companion object {
        fun newInstance(article: AboutArticle): ArticleBottomSheetDialogFragment {
            val args = Bundle().apply {
                // putSerializable requires AboutArticle to be Serializable, and onViewCreated
                // reads this same key back.
                putSerializable("article", article)
            }
            return ArticleBottomSheetDialogFragment().apply {
                arguments = args
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_article_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Create the fragment through newInstance, because without the "article" argument the
        // lateinit field stays unset and reading it below throws.
        arguments?.let { arg ->
            if (arg.containsKey("article")) {
                aboutArticle = arg["article"] as AboutArticle
            }
        }
        view.findViewById<TextView>(R.id.title).text = aboutArticle.title
        view.findViewById<TextView>(R.id.text).text = aboutArticle.text
    }
}
