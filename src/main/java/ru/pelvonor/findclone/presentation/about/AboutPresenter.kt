/*
 * Builds a fixed set of categories for the about screen in memory and hands them to the view in a
 * single call. loadCategories fills three local lists of AboutArticle, wraps each list in an
 * AboutCategory and adds those categories to a result list in display order. It ends by passing
 * that result to IAboutView.showCategories. Nothing is loaded from the network or from storage,
 * and the lists live only inside the method.
 */
package ru.pelvonor.findclone.presentation.about

import ru.pelvonor.findclone.data.model.AboutArticle
import ru.pelvonor.findclone.data.model.AboutCategory
import ru.pelvonor.findclone.presentation.base.BasePresenter

class AboutPresenter(private val view: IAboutView) : BasePresenter(), IAboutPresenter {

    /**
     * Each call allocates new lists, so a repeated call hands the view a new list with equal
     * content.
     */
    override fun loadCategories() {
        val categories = ArrayList<AboutCategory>()

        val aboutArticles = ArrayList<AboutArticle>()
        // The articles appear inside this category in the order they are added here.
        aboutArticles.add(
            AboutArticle(
                title = "Что такое Find Clone",
                text = "Find Clone - умный сервис, который поможет найти вашего двойника всего по одной фотографии. Система базируется на сложных операциях: от обычного распознавания лиц до биометрических измерений."
            )
        )
        aboutArticles.add(
            AboutArticle(
                title = "Права на использование материалов",
                text = "Вся информация (фото, видео и текстовые материалы), размещенные на сайте, взяты с открытых (общедоступных) источников, без нарушения чьих-либо прав."
            )
        )
        aboutArticles.add(
            AboutArticle(
                title = "Юридическая информация",
                text = "ООО \"ПРИМЕР\"\nЮр. адрес:000000, ГОРОД ПРИМЕР, УЛИЦА ПРИМЕРНАЯ, ДОМ 1\nОГРН: 0000000000000\nИНН: 0000000000, КПП: 000000000"
            )
        )
        // The category order in the result is the order of these add calls: project info first,
        // then technology, then support.
        categories.add(AboutCategory("О проекте", aboutArticles))

        val aboutTechnology = ArrayList<AboutArticle>()
        aboutTechnology.add(
            AboutArticle(
                title = "Алгоритм",
                text = "Find Clone - это результат работы большого количества алгоритмов. Каждый поиск осуществляется по базе из множества вариантов фотографий. С более подробным описанием можно ознакомиться по ссылке: https://habr.com/ru/post/440402/"
            )
        )

        // This uses the same AboutCategory constructor as the other two categories, with named
        // arguments.
        categories.add(AboutCategory(title = "Технология", articles = aboutTechnology))
        val aboutHelp = ArrayList<AboutArticle>()
        aboutHelp.add(
            AboutArticle(
                title = "Восстановление баланса", text = "Внимание, для того чтобы восстановить оплаченный баланс необходимо:\n\n" +
                    "1. Зайти на свою страницу вк на которой был оплаченный баланс.\n" +
                    "2. Написать пользователю id000000000 сообщение со своим номером телефона в международном формате (без плюса, например 79161234567).\n" +
                    "3. После этого баланс старого аккаунта будет перенесен на новый в полуторакратном размере x1.5. Нужно будет повторно зайти на сайт.\n" +
                    "4. Если не помогло - пишите на почту support@mail.example."
            )
        )
        aboutHelp.add(
            AboutArticle(
                title = "У меня ничего не работает.",
                text = "Если вы не нашли ответа на свой вопрос, Вы можете отправить письмо по почте support@mail.example"
            )
        )
        categories.add(AboutCategory("Техподдержка", aboutHelp))
        // The view is called only after all three categories have been added, so it gets the
        // complete list at once.
        view.showCategories(categories)
    }
}
