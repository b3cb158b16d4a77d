/*
 * Runs a small local HTTP server that scrapes one site's HTML pages and its WordPress admin-ajax
 * endpoint, and returns the results as JSON. serve sends each request path to a handler, which
 * checks the query parameters and then calls a getter. Getters fetch pages through fetchDoc or
 * postAjax, both of which retry, parse the markup with Jsoup selectors and build
 * JSONObject/JSONArray trees. getHome spreads its section fetches over a fixed thread pool sized
 * to SECTIONS and puts the results back in order. getDetail loads episodes at once only for a
 * single-season show and leaves multi-season shows to /api/season; stop shuts the pool down before
 * stopping the server.
 */
package com.tv.filx.backend

import fi.iki.elonen.NanoHTTPD
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Embedded Kotlin HTTP backend for the Animesalt scraper.
 * NanoHTTPD server on port 8203.
 * Endpoints: /api/home, /api/search?q=…&page=N, /api/detail?url=…, /api/season?post=…&season=… /api/links?url=…
 */
class anime : NanoHTTPD(PORT) {

    companion object {
        const val PORT = 8203
        const val MAIN_URL = "https://animesalt.ac"
        const val AJAX_URL = "$MAIN_URL/wp-admin/admin-ajax.php"

        /**
         * Pairs of path slug and display name. Slugs holding "/?type=" are split by buildPageUrl,
         * and the list size also sets the thread pool size, so adding a section adds a thread.
         */
        private val SECTIONS = listOf(
            "category/status/ongoing"           to "On-Air Shows",
            "category/type/anime/?type=series"  to "New Anime Arrivals",
            "category/type/cartoon/?type=series" to "Just In: Cartoon Series",
            "category/type/anime/?type=movies"  to "Latest Anime Movies",
            "category/type/cartoon/?type=movies" to "Fresh Cartoon Films",
            "category/network/crunchyroll"      to "Crunchyroll",
            "category/network/netflix"          to "Netflix",
            "category/network/prime-video"      to "Prime Video",
        )

        /**
         * Sent on every page fetch and ajax post; the site root is sent as Referer.
         */
        private val REQ_HEADERS = mapOf(
            "User-Agent" to "Mozilla/5.0 (Linux; Android 13; Pixel 5) " +
                    "AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36",
            "Accept-Language" to "en-US,en;q=0.9",
            "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
            "Referer" to MAIN_URL,
        )

        /**
         * Checked in list order by substring in detectProvider, so the first key found in a URL
         * decides the label, and several keys can share one label.
         */
        private val PROVIDER_HOSTS = listOf(
            "vidmoly"      to "Vidmoly",
            "as-cdn"       to "AS-CDN",
            "awstream"     to "AWSStream",
            "gdmirrorbot"  to "GDMirror",
            "techinmind"   to "GDMirror",
            "pixdrive"     to "Pixdrive",
            "ghbrisk"      to "Streamwish",
            "myanimeworld" to "MyAnimeWorld",
            "filesim"      to "Filesim",
            "streamwish"   to "Streamwish",
            "earnvids"     to "Earnvids",
            "rpmshare"     to "RPMShare",
            "upnshare"     to "UpnShare",
            "streamp2p"    to "StreamP2P",
            "piratexplay"  to "Piratexplay",
        )
    }

    /**
     * One client is shared by request threads and pool threads; each attempt in fetchDoc or
     * postAjax can wait up to 15 s to connect and 15 s per read.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * One thread per section, so every home section can be fetched at the same time.
     */
    private val pool     = Executors.newFixedThreadPool(SECTIONS.size)

    // ── NanoHTTPD lifecycle ─────────────────────────────────────────────
    override fun serve(session: IHTTPSession): Response {
        // Only the path is matched; query values come from session.parameters.
        val path   = session.uri ?: "/"
        val params = session.parameters

        // Any exception from a handler, including a fetch that failed all its attempts, becomes a
        // 500 whose body carries the exception message.
        return try {
            // Routing looks only at the path, not the HTTP method, and unknown paths get the
            // endpoint listing with status 200 rather than an error.
            when (path) {
                "/api/home"    -> jsonResponse(getHome())
                "/api/search"  -> handleSearch(params)
                "/api/detail"  -> handleDetail(params)
                "/api/season"  -> handleSeason(params)
                "/api/links"   -> handleLinks(params)
                else           -> jsonResponse(rootInfo())
            }
        } catch (e: Exception) {
            errorResponse(500, e.message ?: "Internal error")
        }
    }

    // ── Route handlers ──────────────────────────────────────────────────
    private fun handleSearch(params: Map<String, List<String>>): Response {
        // A missing or blank q returns an empty items list with 200, and the site is never
        // contacted.
        val q    = params["q"]?.firstOrNull()?.trim() ?: ""
        if (q.isEmpty()) return jsonResponse(JSONObject().put("items", JSONArray()))
        // A non-numeric page falls back to 1; zero or negative numbers are passed on unchanged.
        val page = params["page"]?.firstOrNull()?.toIntOrNull() ?: 1
        return jsonResponse(doSearch(q, page))
    }

    private fun handleDetail(params: Map<String, List<String>>): Response {
        val url = params["url"]?.firstOrNull() ?: ""
        if (url.isEmpty()) return errorResponse(400, "url required")
        // A URL whose host is neither the site host nor a subdomain of it is rejected before any
        // fetch happens.
        if (!isSiteUrl(url)) return errorResponse(400, "url must point to $MAIN_URL")
        return jsonResponse(getDetail(url))
    }

    private fun handleSeason(params: Map<String, List<String>>): Response {
        val post   = params["post"]?.firstOrNull() ?: ""
        val season = params["season"]?.firstOrNull() ?: ""
        // Both values only need to be non-empty; they are sent as form fields without further
        // checks.
        if (post.isNotEmpty() && season.isNotEmpty()) {
            val eps = fetchSeasonEpisodes(post, season)
            return jsonResponse(JSONObject().put("episodes", eps))
        }
        return errorResponse(400, "post and season required")
    }

    private fun handleLinks(params: Map<String, List<String>>): Response {
        val url = params["url"]?.firstOrNull() ?: ""
        if (url.isEmpty()) return errorResponse(400, "url required")
        if (!isSiteUrl(url)) return errorResponse(400, "url must point to $MAIN_URL")
        return jsonResponse(getLinks(url))
    }

    /**
     * Returns false when parsing fails, the scheme is not http or https, or there is no host. The
     * ".$siteHost" suffix makes subdomains pass, while a host that merely ends in the same letters
     * without a dot before them fails.
     */
    private fun isSiteUrl(url: String): Boolean {
        val uri = try { java.net.URI(url.trim()) } catch (e: Exception) { return false }
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host?.lowercase() ?: return false
        val siteHost = java.net.URI(MAIN_URL).host.lowercase()
        return host == siteHost || host.endsWith(".$siteHost")
    }

    // ── HTTP helpers ────────────────────────────────────────────────────
    private fun fetchDoc(url: String): Document {
        var lastErr: Exception? = null
        repeat(3) {
            try {
                val request  = buildRequest(url)
                val response = httpClient.newCall(request).execute()
                // This return leaves fetchDoc from inside the inline repeat lambda, ending the
                // loop; use closes the response after the body is read.
                return response.use { Jsoup.parse(it.body!!.string(), url) }
            } catch (e: IOException) { lastErr = e }
            // The pause also follows the third failure, so a fetch that fails every time takes
            // about 2.4 s of sleeping before it throws.
            Thread.sleep(800)
        }
        throw IOException("fetch failed for $url: ${lastErr?.message}")
    }

    /**
     * Builds a plain GET request carrying every entry of REQ_HEADERS.
     */
    private fun buildRequest(url: String): Request {
        val builder = Request.Builder().url(url)
        REQ_HEADERS.forEach { (k, v) -> builder.header(k, v) }
        return builder.build()
    }

    /**
     * Uses the same three-attempt retry and pause as fetchDoc and returns the raw body. Callers
     * decide whether to read it as JSON (search) or as HTML (seasons).
     */
    private fun postAjax(formFields: Map<String, String>): String {
        var lastErr: Exception? = null
        repeat(3) {
            try {
                val body = FormBody.Builder().also { fb ->
                    formFields.forEach { (k, v) -> fb.add(k, v) }
                }.build()

                // REQ_HEADERS are added after this header; header() replaces a header of the same
                // name, so the shared map would win on a clash.
                val builder = Request.Builder().url(AJAX_URL).post(body)
                    .header("X-Requested-With", "XMLHttpRequest")
                REQ_HEADERS.forEach { (k, v) -> builder.header(k, v) }
                val response = httpClient.newCall(builder.build()).execute()
                return response.use { it.body!!.string() }
            } catch (e: IOException) { lastErr = e }
            Thread.sleep(800)
        }
        throw IOException("ajax post failed: ${lastErr?.message}")
    }

    // ── URL / selector helpers ──────────────────────────────────────────
    private fun fixUrl(href: String): String {
        val h = href.trim()
        return when {
            h.isEmpty() || h == "#" -> ""
            h.startsWith("http")    -> h
            h.startsWith("/")       -> "$MAIN_URL$h"
            else                    -> "$MAIN_URL/$h"
        }
    }

    /**
     * Prefers the lazy-load data-src over src; a null element or two empty attributes give "".
     */
    private fun imgAttr(el: Element?): String {
        if (el == null) return ""
        return el.attr("data-src").trim().ifEmpty { el.attr("src").trim() }
    }

    /**
     * A plain substring test on the URL, so any URL containing "movies" anywhere counts as a
     * movie.
     */
    private fun detectIsMovie(href: String) = "movies" in href.lowercase()

    /**
     * Returns "unknown" when no key matches, and getLinks sorts on exactly that string.
     */
    private fun detectProvider(src: String): String {
        val s = src.lowercase()
        for ((key, label) in PROVIDER_HOSTS) if (key in s) return label
        return "unknown"
    }

    /**
     * Example: "category/type/anime/?type=series" with page 2 gives
     * MAIN_URL/category/type/anime/page/2/?type=series, and "category/status/ongoing" gives
     * MAIN_URL/category/status/ongoing/page/2. A slug with "type=" must contain "/?type=" for the
     * destructuring to find two parts.
     */
    private fun buildPageUrl(slug: String, page: Int): String {
        return if ("type=" in slug) {
            val (base, qs) = slug.split("/?type=")
            "$MAIN_URL/$base/page/$page/?type=$qs"
        } else {
            "$MAIN_URL/$slug/page/$page"
        }
    }

    /**
     * Each article gives a card from its header h2 text, first link and first image. Articles
     * without a title or a usable link are dropped, and a missing image leaves poster empty.
     */
    private fun parseCards(doc: Document): JSONArray {
        val arr = JSONArray()
        doc.select("article").forEach { el ->
            val title  = el.select("header h2").text().trim()
            val href   = fixUrl(el.select("a").first()?.attr("href") ?: "")
            val poster = imgAttr(el.select("img").first())
            if (title.isNotEmpty() && href.isNotEmpty()) {
                arr.put(JSONObject()
                    .put("title", title).put("href", href)
                    .put("poster", poster).put("isMovie", detectIsMovie(href)))
            }
        }
        return arr
    }

    // ── Home ────────────────────────────────────────────────────────────
    private fun getHome(): JSONObject {
        // Keeps each section's position so results stay in SECTIONS order
        data class Indexed(val idx: Int, val obj: JSONObject)

        // Tasks are submitted in SECTIONS order. Each catches its own exception, so a failing
        // section shows up as empty items plus an error instead of failing the whole page.
        val futures = SECTIONS.mapIndexed { i, (slug, name) ->
            pool.submit<Indexed> {
                try {
                    val doc = fetchDoc(buildPageUrl(slug, 1))
                    Indexed(i, JSONObject().put("name", name).put("items", parseCards(doc)))
                } catch (e: Exception) {
                    Indexed(i, JSONObject().put("name", name).put("items", JSONArray())
                        .put("error", e.message))
                }
            }
        }
        // get() blocks until each future finishes, and idx puts every result back in its SECTIONS
        // slot.
        val results = arrayOfNulls<JSONObject>(SECTIONS.size)
        futures.forEach { fut -> val (idx, obj) = fut.get(); results[idx] = obj }
        val sections = JSONArray()
        results.forEach { sections.put(it) }
        return JSONObject().put("sections", sections)
    }

    // ── Search ──────────────────────────────────────────────────────────
    private fun doSearch(query: String, page: Int): JSONObject {
        // Calls the site's infinite-scroll ajax action in search mode, 12 results per page. The
        // reply is expected to be JSON whose data.content holds card HTML.
        val raw = postAjax(mapOf(
            "action"             to "torofilm_infinite_scroll",
            "page"               to page.toString(),
            "per_page"           to "12",
            "query_type"         to "search",
            "query_args[s]"      to query,
        ))
        // Malformed JSON gives empty items with an error and status 200. A postAjax failure is
        // thrown before this try and so reaches serve as a 500.
        return try {
            // With no data object the result has only an empty items list, without hasMore or
            // maxPages.
            val data    = JSONObject(raw).optJSONObject("data")
                ?: return JSONObject().put("items", JSONArray())
            val content = data.optString("content", "")
            val doc     = Jsoup.parse(content)
            JSONObject()
                .put("items", parseCards(doc))
                .put("hasMore", data.optBoolean("has_more", false))
                .put("maxPages", data.optLong("max_pages", 1))
        } catch (e: Exception) {
            JSONObject().put("items", JSONArray()).put("error", e.message)
        }
    }

    // ── Detail ──────────────────────────────────────────────────────────
    private fun getDetail(pageUrl: String): JSONObject {
        // A fetch failure is not caught here and reaches serve as a 500.
        val doc = fetchDoc(pageUrl)

        // Falls back from the h1 text to the og:title meta content, and then to "Unknown".
        val title = doc.selectFirst("h1")?.text()?.trim().orEmpty().ifEmpty {
            doc.select("meta[property=og:title]").attr("content").ifEmpty { "Unknown" }
        }
        val poster   = fixUrl(imgAttr(doc.selectFirst("div.bd > div:nth-child(1) > img")))
        val bgPoster = fixUrl(imgAttr(doc.selectFirst("div.bgft img")))
        // Whether the entry is a movie comes from the page URL, not the page content, and it
        // decides whether seasons are collected at all.
        val isMovie  = detectIsMovie(pageUrl)

        val description = (doc.selectFirst("#overview-text p")?.text()?.trim()) ?: ""

        val tags = JSONArray()
        // For each label, the anchors in the sibling after the first matching h4 become tags.
        // Genres and Languages end up in one flat array, and duplicates are kept.
        listOf("Genres", "Languages").forEach { label ->
            doc.select("h4:contains($label)")
                .first()?.nextElementSibling()
                ?.select("a")?.forEach { a ->
                    val t = a.text().trim()
                    if (t.isNotEmpty()) tags.put(t)
                }
        }

        // Takes the first div whose whole text is exactly four digits, such as "2019". It scans
        // every div, and if none matches, year is left out.
        val year = doc.select("div").firstOrNull {
            it.text().trim().matches(Regex("\\d{4}"))
        }?.text()?.trim()?.toIntOrNull()

        val recs = JSONArray()
        // Recommendations carry an empty title; only the link, the poster and the movie flag come
        // from the card.
        doc.select("section.section.episodes div.owl-carousel article").forEach { el ->
            val h = fixUrl(el.select("a").first()?.attr("href") ?: "")
            val p = imgAttr(el.select("img").first())
            if (h.isNotEmpty())
                recs.put(JSONObject().put("title", "").put("href", h).put("poster", p)
                    .put("isMovie", detectIsMovie(h)))
        }

        val seasons = JSONArray()
        // Movies always get an empty seasons array.
        if (!isMovie) {
            // Pull from button data-post/data-season (no AJAX needed yet)
            doc.select("div.season-buttons a").forEach { btn ->
                val post   = btn.attr("data-post")
                val season = btn.attr("data-season")
                val text   = btn.text().trim()
                val label  = if (text.isEmpty()) "Season $season" else text
                // Buttons missing either data attribute are skipped.
                if (post.isNotEmpty() && season.isNotEmpty()) {
                    seasons.put(JSONObject().put("label", label)
                        .put("postId", post).put("season", season))
                }
            }

            // With no usable buttons, episodes are scraped from the page already fetched into one
            // "Season 1" entry with no postId. If that finds nothing, seasons stays empty.
            if (seasons.length() == 0) {
                // Fall back: scrape episode links directly
                val eps = scrapeEpisodesFallback(doc, pageUrl)
                if (eps.length() > 0)
                    seasons.put(JSONObject().put("label", "Season 1").put("episodes", eps))
            } else if (seasons.length() == 1) {
                val s = seasons.getJSONObject(0)
                val eps = fetchSeasonEpisodes(s.getString("postId"), s.getString("season"))
                // An empty result leaves the entry without an episodes key.
                if (eps.length() > 0) s.put("episodes", eps)
            }
            // Multiple seasons → episodes loaded on demand via /api/season
        }

        val obj = JSONObject()
            .put("title", title).put("poster", poster).put("bgPoster", bgPoster)
            .put("tags", tags).put("isMovie", isMovie).put("description", description)
        if (year != null) obj.put("year", year)
        return obj.put("seasons", seasons).put("recs", recs)
    }

    // ── Episode fetching ────────────────────────────────────────────────
    private fun fetchSeasonEpisodes(postId: String, season: String): JSONArray {
        val html = postAjax(mapOf(
            "action" to "action_select_season",
            "season" to season,
            "post"   to postId,
        ))
        // A non-numeric season string is still sent as-is, but the episodes are labelled season 1.
        return parseSeasonEpisodesHtml(html, season.toIntOrNull() ?: 1)
    }

    private fun parseSeasonEpisodesHtml(html: String, season: Int): JSONArray {
        val doc = Jsoup.parse(html)
        val episodes = JSONArray()
        // The episode number is the item's 1-based position in the list, not a number read from
        // the page.
        doc.select("li article").forEachIndexed { i, ep ->
            val epHref   = fixUrl(ep.select("a").attr("href"))
            // Only src is read here, unlike imgAttr, so lazy-loaded thumbnails come out empty.
            val epThumb  = ep.select("div.post-thumbnail img").attr("src")
            val rawTitle = ep.select("h2.entry-title").text().trim()
            // Titles containing the "x<episode>" marker become "Episode N"
            val epTitle = if (rawTitle.contains("x${i+1}")) "Episode ${i+1}" else rawTitle
            // A skipped item still uses up its index, so episode numbers can jump.
            if (epHref.isNotEmpty()) {
                episodes.put(
                    JSONObject()
                        .put("name", epTitle.ifEmpty { "Episode ${i+1}" })
                        .put("href", epHref)
                        .put("season", season)
                        .put("episode", i + 1)
                        .put("poster", epThumb)
                )
            }
        }
        return episodes
    }

    private fun scrapeEpisodesFallback(doc: Document, baseUrl: String): JSONArray {
        val episodes = JSONArray()
        // The combined selector returns each matching element once, in document order. Numbering
        // follows that index, so items without a link leave gaps.
        doc.select(".episodios li, .episodes-list li, ul.episodios li, li article").forEachIndexed { i, el ->
            val href   = fixUrl(el.select("a").first()?.attr("href") ?: "")
            val text   = el.select("a").first()?.text()?.trim().orEmpty()
            val label  = text.ifEmpty { "Episode ${i + 1}" }
            val poster = imgAttr(el.select("img").first())
            if (href.isNotEmpty()) {
                episodes.put(JSONObject().put("name", label).put("href", href)
                    .put("season", 1).put("episode", i + 1).put("poster", poster))
            }
        }
        // This second pass runs only when the list selectors found nothing. It takes any link
        // whose URL contains an episode-like path segment, drops repeats and skips a link back to
        // the page itself.
        if (episodes.length() == 0) {
            val seen = mutableSetOf<String>()
            doc.select("a[href]").forEach { el ->
                val href = fixUrl(el.attr("href"))
                if (href.isEmpty() || href in seen || href == baseUrl) return@forEach
                val lower = href.lowercase()
                if (listOf("/episode/", "/ep/", "/eps/", "/episodio/").any { it in lower }) {
                    seen += href
                    val s  = el.text().trim()
                    // The number is taken from the array length before the put, so this pass
                    // numbers episodes 1..n with no gaps.
                    episodes.put(JSONObject()
                        .put("name", s.ifEmpty { "Episode ${episodes.length() + 1}" })
                        .put("href", href).put("season", 1)
                        .put("episode", episodes.length() + 1).put("poster", ""))
                }
            }
        }
        return episodes
    }

    // ── Episode links ───────────────────────────────────────────────────
    private fun getLinks(epUrl: String): JSONObject {
        // Collects iframe sources from the episode page as playable links.
        val doc = fetchDoc(epUrl)
        val seen    = mutableSetOf<String>()
        val links   = JSONArray()

        doc.select("iframe").forEach { el ->
            val src = el.attr("data-src").trim().ifEmpty { el.attr("src").trim() }
            // Repeats are matched on the exact source string, so the same player with different
            // query strings counts twice.
            if (src.isEmpty() || src in seen) return@forEach
            if ("google.com/maps" in src || "facebook.com" in src) return@forEach
            seen += src
            links.put(JSONObject().put("src", src).put("provider", detectProvider(src)))
        }

        // Sort known providers first
        val sorted = (0 until links.length()).map { links.getJSONObject(it) }
            .sortedBy { it.getString("provider") == "unknown" }
        val sortedArr = JSONArray(); sorted.forEach { sortedArr.put(it) }

        return JSONObject().put("links", sortedArr).put("pageUrl", epUrl)
    }

    // ── Response helpers ────────────────────────────────────────────────
    private fun jsonResponse(obj: JSONObject): Response =
        newFixedLengthResponse(Response.Status.OK, "application/json", obj.toString()).apply {
            addCorsHeaders(this)
        }

    private fun errorResponse(code: Int, message: String): Response {
        // Any code other than 400 is sent as 500.
        val status = if (code == 400) Response.Status.BAD_REQUEST else Response.Status.INTERNAL_ERROR
        return newFixedLengthResponse(status, "application/json",
            JSONObject().put("error", message).toString()).apply {
            addCorsHeaders(this)
        }
    }

    private fun addCorsHeaders(r: Response) {
        // Lets any origin read the responses.
        r.addHeader("Access-Control-Allow-Origin", "*")
        r.addHeader("Access-Control-Allow-Methods", "GET, OPTIONS")
        r.addHeader("Access-Control-Allow-Headers", "Content-Type")
    }

    /**
     * Lists the endpoints with example query values for a caller probing the root.
     */
    private fun rootInfo(): JSONObject =
        JSONObject()
            .put("name", "Animesalt API")
            .put("endpoints", JSONArray().apply {
                put("/api/home")
                put("/api/search?q=naruto&page=1")
                put("/api/detail?url=ANIME_URL")
                put("/api/season?post=POST_ID&season=SEASON_NUM")
                put("/api/links?url=EPISODE_URL")
            })

    override fun stop() {
        // shutdown lets running section tasks finish but refuses new ones, so a home request that
        // arrives during shutdown fails and is turned into a 500 by serve.
        pool.shutdown()
        super.stop()
    }
}
