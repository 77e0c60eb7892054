/*
 * Stand-in for the app's server: it serves the calls of ApiInterface and LoginApiInterface, on the
 * JDK's HTTP server at 127.0.0.1. Sign-in, face search and billing are stand-ins, not the real
 * services: everything is kept in memory.
 *
 * Sign-in: register?phone= "calls" the phone: it prints the calling number, and the pin is its last
 * PIN_SIZE digits. A new account starts unpaid, on "Trial", with TRIAL_QUANTITY searches and a period
 * of TRIAL_DAYS that counts down. Billing: order?id= answers the address of a page of its own that
 * takes no payment and changes no tariff.
 *
 * Search, a plain rule of its own, computed from the upload:
 * - faces: a photo N times as wide as it is high (rounded, 1 to 4) holds N faces side by side; each
 *   face is the square of side 0.6 x height in the middle of its part of the photo;
 * - score of a person of people.tsv for a face: 1 - d / 200, at least 0, in two decimals, where d is
 *   the distance in RGB between the face square's mean colour and the person's colour; results are
 *   all the people, best score first;
 * - a person's photos are generated JPEGs of their colour with a lighter face square where
 *   UserPhoto's x, y and size say.
 */
package server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import kotlin.math.sqrt

class StandInServer(port: Int = 0, peopleFile: File = File("stubs/server/people.tsv")) {

    companion object {
        const val PIN_SIZE = 4
        const val PIN_TIMEOUT = 120
        const val TRIAL_QUANTITY = 10
        const val TRIAL_DAYS = 3
        const val PAGE = 8
        const val WRONG_SESSION = "Wrong or expired session"
    }

    class Person(val id: Int, val name: String, val age: Int?, val city: String?, val color: Color, val photos: Int)
    class Order(val id: Int, val amount: Float, val days: Int, val quantity: Int, val name: String)
    class Face(val i: Int, val l: Int, val t: Int, val side: Int)
    class Search(val id: Int, val date: Long, val thumbnail: String, val results: List<Pair<Person, Double>>)
    class Account(val userid: String, val phone: String) {
        var password: String? = null
        var pin: String? = null
        var orderId = 1
        var quantity = TRIAL_QUANTITY
        var periodEnd = System.currentTimeMillis() / 1000 + TRIAL_DAYS * 86400L
        val history = ArrayList<Search>()
        var upload: BufferedImage? = null
        var faces: List<Face> = emptyList()
        var shown: Search? = null
    }

    private class Refusal(val code: Int, val text: String) : Exception(text)

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val people: List<Person> = peopleFile.readLines(Charsets.UTF_8)
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split("\t") }
        .map { Person(it[0].toInt(), it[1], it[2].toIntOrNull(), it[3].ifEmpty { null }, Color.decode(it[4]), it[5].toInt()) }
    val orders = listOf(
        Order(1, 0f, TRIAL_DAYS, TRIAL_QUANTITY, "Trial"),
        Order(2, 299f, 30, 50, "Стандарт"),
        Order(3, 990f, 90, 300, "Премиум"))
    val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, Account>()
    /** The calls placed by register?phone: the phone called and the number it was called from. */
    val calls = ArrayList<Pair<String, String>>()
    private var lastSearchId = 0

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    init {
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange ->
            val answer = try {
                synchronized(this) { route(exchange) }
            } catch (refusal: Refusal) {
                Triple(refusal.code, "application/json", gson.toJson(mapOf("Error" to refusal.text)).toByteArray())
            } catch (e: Exception) {
                Triple(500, "application/json", gson.toJson(mapOf("Error" to e.toString())).toByteArray())
            }
            exchange.responseHeaders.add("Content-Type", answer.second + "; charset=utf-8")
            exchange.sendResponseHeaders(answer.first, if (answer.third.isEmpty()) -1 else answer.third.size.toLong())
            exchange.responseBody.use { it.write(answer.third) }
        }
    }

    fun start(): StandInServer = apply { server.start() }

    private fun route(exchange: HttpExchange): Triple<Int, String, ByteArray> {
        val path = exchange.requestURI.path.trimStart('/')
        val query = params(exchange.requestURI.rawQuery)
        val post = exchange.requestMethod == "POST"
        val body = exchange.requestBody.readBytes()
        val json: Any? = when {
            path == "login" && post -> login(params(String(body)))
            path == "register" && !post && query.containsKey("phone") -> regPhone(query.getValue("phone"))
            path == "agreement" -> return html("Пользовательское соглашение", "Стенд сервера: текст соглашения.")
            path == "pay" -> return html("Оплата", "Стенд биллинга: оплата не принимается, тариф не меняется.")
            path == "photo" -> return Triple(200, "image/jpeg",
                jpeg(personPhoto(people.first { it.id == query["person"]?.toInt() }, query["n"]!!.toInt())))
            else -> {
                val account = sessions[exchange.requestHeaders.getFirst("session-key")]
                    ?.takeIf { it.userid == exchange.requestHeaders.getFirst("user-id") }
                    ?: throw Refusal(401, WRONG_SESSION)
                when {
                    path == "register" && !post -> checkPin(account, query["pin"])
                    path == "register" -> regPassword(account, params(String(body)))
                    path == "exit" -> {
                        sessions.values.removeAll { it === account }
                        null
                    }
                    path == "profile" -> profile(account, null)
                    path == "hist" -> account.history.asReversed()
                        .drop(query["start"]?.toInt() ?: 0).take(query["count"]?.toInt() ?: Int.MAX_VALUE)
                        .map { mapOf("date" to it.date, "id" to it.id, "thumbnail" to it.thumbnail) }
                    path == "order" && query.containsKey("id") -> {
                        val order = orders.firstOrNull { it.id == query["id"]?.toInt() } ?: throw Refusal(404, "Нет такого тарифа")
                        mapOf("Payment_url" to baseUrl + "pay?id=" + order.id)
                    }
                    path == "order" -> orders.map {
                        mapOf("id" to it.id, "Amount" to it.amount, "Period" to it.days, "Quantity" to it.quantity, "Name" to it.name)
                    }
                    path == "upload2" -> upload(account, multipartFile(exchange, body, "uploaded_photo"))
                    path == "upload3" -> {
                        val face = account.faces.firstOrNull { it.i == query["id"]?.toInt() } ?: throw Refusal(404, "Нет такого лица")
                        result(newSearch(account, account.upload!!, face), PAGE)
                    }
                    path == "search" -> {
                        val search = account.history.firstOrNull { it.id == query["id"]?.toInt() } ?: throw Refusal(404, "Нет такого поиска")
                        account.shown = search
                        result(search, query["count"]?.toInt() ?: PAGE)
                    }
                    path == "searchmore" -> {
                        val search = account.shown ?: throw Refusal(400, "Нет показанного поиска")
                        mapOf("Total" to search.results.size, "data" to search.results
                            .drop(query["start"]!!.toInt()).take(query["count"]!!.toInt()).map { user(it) })
                    }
                    else -> throw Refusal(404, "Нет такого запроса")
                }
            }
        }
        return Triple(200, "application/json", if (json == null) ByteArray(0) else gson.toJson(json).toByteArray())
    }

    private fun params(text: String?): Map<String, String> = (text ?: "").split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun html(title: String, text: String) = Triple(200, "text/html",
        "<html><head><title>$title</title></head><body><h1>$title</h1><p>$text</p></body></html>".toByteArray())

    private fun newSession(account: Account): Map<String, String> {
        val key = UUID.randomUUID().toString()
        sessions[key] = account
        return mapOf("session_key" to key, "userid" to account.userid)
    }

    private fun profile(account: Account, session: Map<String, String>?): Map<String, Any?> = mapOf(
        "Type" to account.orderId,
        "TypeName" to orders.first { it.id == account.orderId }.name,
        "Period" to account.periodEnd - System.currentTimeMillis() / 1000,
        "Quantity" to account.quantity,
        "session_key" to session?.get("session_key"),
        "userid" to session?.get("userid"))

    private fun login(form: Map<String, String>): Any {
        val account = accounts[form["phone"]]
        if (account?.password == null || account.password != form["password"]) throw Refusal(403, "Неверный телефон или пароль")
        return profile(account, newSession(account))
    }

    private fun regPhone(phone: String): Any {
        if (phone.length < 11 || !phone.all { it.isDigit() }) throw Refusal(400, "Неверный номер телефона")
        val account = accounts.getOrPut(phone) { Account((accounts.size + 1).toString(), phone) }
        val caller = "7" + (1..10).map { (0..9).random() }.joinToString("")
        account.pin = caller.takeLast(PIN_SIZE)
        calls.add(phone to caller)
        println("Stand-in server: calling +$phone from +$caller")
        return newSession(account) + mapOf("pin_size" to PIN_SIZE, "timeout" to PIN_TIMEOUT)
    }

    private fun checkPin(account: Account, pin: String?): Any {
        if (pin == null || pin != account.pin) throw Refusal(400, "Неверный код")
        return newSession(account)
    }

    private fun regPassword(account: Account, form: Map<String, String>): Any {
        if (form["pin"] != account.pin) throw Refusal(400, "Неверный код")
        account.password = form["password"] ?: throw Refusal(400, "Нет пароля")
        return profile(account, null)
    }

    private fun multipartFile(exchange: HttpExchange, body: ByteArray, name: String): ByteArray {
        val boundary = "--" + exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split(boundary).firstOrNull { it.contains("name=\"$name\"") } ?: throw Refusal(400, "Нет фото")
        return part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }

    private fun upload(account: Account, bytes: ByteArray): Any {
        if (account.quantity <= 0) throw Refusal(402, "Поиски по тарифу закончились")
        val image = ImageIO.read(ByteArrayInputStream(bytes)) ?: throw Refusal(400, "Не удалось прочитать фото")
        val count = (image.width.toDouble() / image.height).roundToInt().coerceIn(1, 4)
        val part = image.width / count
        val side = (image.height * 0.6).toInt().coerceAtMost(part)
        account.upload = image
        account.faces = (0 until count).map { Face(it, it * part + (part - side) / 2, (image.height - side) / 2, side) }
        if (count == 1) return result(newSearch(account, image, account.faces[0]), PAGE)
        return mapOf("faceBoxes" to account.faces.map { mapOf("i" to it.i, "l" to it.l, "t" to it.t, "w" to it.side, "h" to it.side) },
            "thumbnail" to thumbnail(image))
    }

    private fun newSearch(account: Account, image: BufferedImage, face: Face): Search {
        if (account.quantity <= 0) throw Refusal(402, "Поиски по тарифу закончились")
        account.quantity--
        val mean = meanColor(image, face)
        val results = people.map { it to score(mean, it.color) }.sortedByDescending { it.second }
        val search = Search(++lastSearchId, System.currentTimeMillis() / 1000,
            thumbnail(image.getSubimage(face.l, face.t, face.side, face.side)), results)
        account.history.add(search)
        account.shown = search
        return search
    }

    private fun result(search: Search, count: Int) =
        mapOf("data" to search.results.take(count).map { user(it) }, "thumbnail" to search.thumbnail)

    private fun meanColor(image: BufferedImage, face: Face): Color {
        var r = 0L; var g = 0L; var b = 0L
        for (y in face.t until face.t + face.side) for (x in face.l until face.l + face.side) {
            val c = Color(image.getRGB(x, y))
            r += c.red; g += c.green; b += c.blue
        }
        val n = face.side.toLong() * face.side
        return Color((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
    }

    private fun score(a: Color, b: Color): Double {
        val dr = (a.red - b.red).toDouble(); val dg = (a.green - b.green).toDouble(); val db = (a.blue - b.blue).toDouble()
        return (Math.max(0.0, 1 - sqrt(dr * dr + dg * dg + db * db) / 200) * 100).roundToInt() / 100.0
    }

    private fun user(result: Pair<Person, Double>): Map<String, Any?> {
        val person = result.first
        return mapOf("age" to person.age, "city" to person.city, "firstname" to person.name, "score" to result.second,
            "thumbnail" to thumbnail(personPhoto(person, 0)),
            "details" to (0 until person.photos).map {
                val (x, y, size) = faceOf(it)
                mapOf("photoid" to person.id * 100 + it, "size" to size, "url" to "${baseUrl}photo?person=${person.id}&n=$it",
                    "userid" to person.id, "x" to x, "y" to y)
            })
    }

    /** Centre x, y and side of the face square on photo n of a person (400 x 500 pixels). */
    private fun faceOf(n: Int) = Triple(140 + 60 * n, 200 + 40 * n, 160)

    private fun personPhoto(person: Person, n: Int): BufferedImage {
        val image = BufferedImage(400, 500, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = person.color.darker()
        g.fillRect(0, 0, 400, 500)
        val (x, y, size) = faceOf(n)
        g.color = person.color
        g.fillRect(x - size / 2, y - size / 2, size, size)
        g.dispose()
        return image
    }

    private fun jpeg(image: BufferedImage): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()

    private fun thumbnail(image: BufferedImage): String {
        val scale = 160.0 / Math.max(image.width, image.height)
        val small = BufferedImage((image.width * scale).toInt().coerceAtLeast(1), (image.height * scale).toInt().coerceAtLeast(1),
            BufferedImage.TYPE_INT_RGB)
        small.createGraphics().apply { drawImage(image, 0, 0, small.width, small.height, null); dispose() }
        return Base64.getEncoder().encodeToString(jpeg(small))
    }
}

/** Starts the stand-in on its own: the port is the first argument, 8080 by default. */
fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stand-in server at ${server.baseUrl}")
}
