// Stand-in of the anime site that backend/anime.kt scrapes (anime.MAIN_URL), which can't be reached
// from these machines. It serves HTTPS on 127.0.0.1:443 from a small catalogue of its own, rendering
// the pages and admin-ajax.php answers that anime.kt requests and reads. The JVM reaches it through
// settings alone: -Djdk.net.hosts.file=stubs/hosts maps the site's host to 127.0.0.1, and
// javax.net.ssl.trustStore names the key store (made by the build with keytool) whose certificate
// for that host this server presents and the JVM trusts.
package stubs

import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import java.io.FileInputStream
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory

class AnimeSiteStub : NanoHTTPD("127.0.0.1", 443) {

    class Show(
        val slug: String,
        val title: String,
        val post: Int,
        val kind: String,
        val networks: List<String>,
        val ongoing: Boolean,
        val year: Int,
        val genres: List<String>,
        val languages: List<String>,
        val description: String,
        /** Episode count of each season; none for a movie. */
        val seasons: List<Int> = emptyList(),
        /** Without buttons, a series lists its episode links on its own page. */
        val seasonButtons: Boolean = true
    ) {
        val isMovie get() = seasons.isEmpty()
        val url get() = "$SITE/${if (isMovie) "movies" else "series"}/$slug/"
        val poster get() = "$SITE/wp-content/uploads/$slug.jpg"
        fun episodeUrl(season: Int, episode: Int) = "$SITE/episode/$slug-${season}x$episode/"
        fun episodeTitle(season: Int, episode: Int) = "$title ${season}x$episode"
    }

    companion object {
        const val SITE = "https://animesalt.ac"
        const val PER_PAGE = 12

        val CATALOGUE = listOf(
            Show("blade-of-dawn", "Blade of Dawn", 101, "anime", listOf("crunchyroll"), true, 2023,
                listOf("Action", "Fantasy"), listOf("Hindi", "Japanese"),
                "A young smith forges the sword that wakes a sleeping kingdom.", listOf(8, 8)),
            Show("paper-lanterns", "Paper Lanterns", 102, "anime", listOf("netflix"), false, 2021,
                listOf("Drama"), listOf("Hindi", "English"),
                "Two sisters keep their late father's lantern shop open for one more summer.", listOf(4)),
            Show("tin-robot-club", "Tin Robot Club", 103, "cartoon", listOf("prime-video"), true, 2022,
                listOf("Comedy", "Kids"), listOf("Hindi", "Tamil"),
                "Four friends build a robot out of tin cans and take it to school.", listOf(3),
                seasonButtons = false),
            Show("moonlit-harbor", "Moonlit Harbor", 201, "anime", listOf("netflix"), false, 2020,
                listOf("Romance"), listOf("Japanese"),
                "A ferry pilot and a lighthouse keeper write letters across the bay."),
            Show("dust-and-daisies", "Dust and Daisies", 202, "cartoon", listOf("prime-video"), false, 2019,
                listOf("Adventure", "Kids"), listOf("Hindi", "English"),
                "A dust bunny sets out to see the garden beyond the window."),
            Show("starfall-express", "Starfall Express", 203, "anime", listOf("crunchyroll"), false, 2024,
                listOf("Sci-Fi"), listOf("Hindi", "Japanese"),
                "A night train runs between the stars, and one ticket is missing."),
        )

        private val LISTING = Regex("""^/category/(status|type|network)/([^/]+)/page/(\d+)/?$""")
        private val EPISODE = Regex("""^/episode/(.+)-(\d+)x(\d+)/?$""")

        /** The shows a category page lists, as the site's sections name them. */
        fun inCategory(group: String, name: String, type: String?): List<Show> = CATALOGUE.filter {
            when (group) {
                "status" -> name == "ongoing" && it.ongoing
                "network" -> name in it.networks
                else -> it.kind == name && when (type) {
                    "series" -> !it.isMovie
                    "movies" -> it.isMovie
                    else -> true
                }
            }
        }

        private fun card(title: String, href: String, poster: String) =
            """<article class="post"><header class="entry-header"><h2 class="entry-title">$title</h2></header>""" +
                """<a href="$href"><img data-src="$poster" alt=""></a></article>"""

        private fun page(title: String, body: String) =
            """<!DOCTYPE html><html><head><title>$title</title><meta property="og:title" content="$title"></head><body>$body</body></html>"""
    }

    init {
        val store = System.getProperty("javax.net.ssl.trustStore")
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply { FileInputStream(store).use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }
        makeSecure(makeSSLSocketFactory(keyStore, keyManagers), null)
    }

    override fun serve(session: IHTTPSession): Response {
        val path = session.uri ?: "/"
        if (session.method == Method.POST && path == "/wp-admin/admin-ajax.php") {
            session.parseBody(HashMap())
            return ajax(session.parameters.mapValues { it.value.firstOrNull().orEmpty() })
        }
        LISTING.find(path)?.let { m ->
            val (group, name, page) = m.destructured
            // A page number past the last one gives here a 200 page whose main element holds no
            // cards, unlike WordPress, which answers 404 for a paged category archive that has no
            // posts on that page.
            val shows = inCategory(group, name, session.parameters["type"]?.firstOrNull())
                .drop((page.toInt() - 1) * PER_PAGE).take(PER_PAGE)
            val cards = shows.joinToString("") { card(it.title, it.url, it.poster) }
            return html(page("$name page $page", """<main class="site-main">$cards</main>"""))
        }
        CATALOGUE.firstOrNull { it.url == SITE + path }?.let { return html(detail(it)) }
        EPISODE.find(path)?.let { m ->
            val (slug, season, episode) = m.destructured
            val show = CATALOGUE.firstOrNull { it.slug == slug && season.toInt() in 1..it.seasons.size &&
                episode.toInt() in 1..it.seasons[season.toInt() - 1] }
            if (show != null) {
                val title = show.episodeTitle(season.toInt(), episode.toInt())
                return html(page(title, "<h1>$title</h1>" + players("$slug-${season}x$episode")))
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_HTML, page("Not found", "<h1>Not found</h1>"))
    }

    /** Player iframes: an unknown host first, then provider hosts, and a map that is no player. */
    private fun players(id: String) =
        """<div class="video-player"><iframe src="https://player.unknown-host.example/e/$id"></iframe>""" +
            """<iframe data-src="https://vidmoly.to/embed-$id.html" src="about:blank"></iframe>""" +
            """<iframe src="https://streamwish.to/e/$id"></iframe>""" +
            """<iframe src="https://www.google.com/maps/embed?pb=$id"></iframe></div>"""

    private fun detail(show: Show): String {
        val tags = listOf("Genres" to show.genres, "Languages" to show.languages).joinToString("") { (label, values) ->
            "<h4>$label</h4><div class=\"tags\">" + values.joinToString("") { "<a href=\"$SITE/tag/${it.lowercase()}/\">$it</a>" } + "</div>"
        }
        val recs = CATALOGUE.filter { it !== show }.take(3).joinToString("") {
            """<article><a href="${it.url}"><img src="${it.poster}" alt=""></a></article>"""
        }
        val seasons = when {
            show.isMovie -> players(show.slug)
            show.seasonButtons -> "<div class=\"season-buttons\">" + show.seasons.indices.joinToString("") {
                """<a href="#" data-post="${show.post}" data-season="${it + 1}">Season ${it + 1}</a>"""
            } + "</div>"
            else -> "<ul class=\"episodios\">" + (1..show.seasons[0]).joinToString("") {
                """<li><a href="${show.episodeUrl(1, it)}">Episode $it</a></li>"""
            } + "</ul>"
        }
        return page(show.title, "<div class=\"bgft\"><img src=\"$SITE/wp-content/uploads/${show.slug}-bg.jpg\" alt=\"\"></div>" +
            "<div class=\"bd\"><div><img data-src=\"${show.poster}\" alt=\"\"></div><div><h1>${show.title}</h1>" +
            "<div class=\"year\">${show.year}</div>$tags<div id=\"overview-text\"><p>${show.description}</p></div></div></div>" +
            seasons + "<section class=\"section episodes\"><div class=\"owl-carousel\">$recs</div></section>")
    }

    private fun ajax(form: Map<String, String>): Response = when (form["action"]) {
        "torofilm_infinite_scroll" -> {
            val query = form["query_args[s]"].orEmpty().lowercase()
            val perPage = form["per_page"]?.toIntOrNull() ?: PER_PAGE
            val page = form["page"]?.toIntOrNull() ?: 1
            // Search covers every post: the shows, then each series' episodes.
            val posts = CATALOGUE.flatMap { show ->
                listOf(Triple(show.title, show.url, show.poster)) + show.seasons.flatMapIndexed { s, count ->
                    (1..count).map { e -> Triple(show.episodeTitle(s + 1, e), show.episodeUrl(s + 1, e), show.poster) }
                }
            }.filter { query.isNotEmpty() && query in it.first.lowercase() }
            val maxPages = maxOf(1, (posts.size + perPage - 1) / perPage)
            val content = posts.drop((page - 1) * perPage).take(perPage).joinToString("") { card(it.first, it.second, it.third) }
            json(JSONObject().put("success", true).put("data",
                JSONObject().put("content", content).put("has_more", page < maxPages).put("max_pages", maxPages)))
        }
        "action_select_season" -> {
            val show = CATALOGUE.firstOrNull { it.post.toString() == form["post"] }
            val season = form["season"]?.toIntOrNull() ?: 0
            val count = show?.seasons?.getOrNull(season - 1) ?: 0
            html("<ul class=\"episodes-list\">" + (1..count).joinToString("") {
                """<li><article><div class="post-thumbnail"><img src="${show!!.poster}" alt=""></div>""" +
                    """<h2 class="entry-title">${show.episodeTitle(season, it)}</h2><a href="${show.episodeUrl(season, it)}"></a></article></li>"""
            } + "</ul>")
        }
        // admin-ajax.php answers 0 to an action it doesn't know.
        else -> newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "0")
    }

    private fun html(body: String) = newFixedLengthResponse(Response.Status.OK, MIME_HTML, body)

    private fun json(obj: JSONObject) = newFixedLengthResponse(Response.Status.OK, "application/json", obj.toString())
}
