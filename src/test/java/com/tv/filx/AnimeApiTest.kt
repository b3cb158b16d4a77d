package com.tv.filx

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.AnimeSiteStub
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/** The anime API on :8203, started as MainActivity starts it, against the site's stand-in. */
@RunWith(RobolectricTestRunner::class)
class AnimeApiTest {
    private val site = AnimeSiteStub()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * A 60 s read timeout replaces OkHttp's 10 s default, so an API answer that waits on fetches
     * from the site is not cut off by the client.
     */
    private val http = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()
    private val main = AnimeSiteStub.SITE

    @Before
    fun start() {
        // The site is started before the activity so the API can reach it from its first request.
        site.start()
        controller.setup()
    }

    @After
    fun stop() {
        // Destroying the activity shuts the local servers down, which MainActivityTest checks by
        // rebinding the ports, so the next test can listen on 8203 again.
        controller.pause().stop().destroy()
        site.stop()
    }

    /**
     * Every answer, including 400 and 500, is parsed as a JSON object, so an endpoint that returns
     * a non-JSON body fails here with a parse error rather than a status mismatch.
     */
    private fun call(path: String): Pair<Int, JSONObject> =
        http.newCall(Request.Builder().url("http://127.0.0.1:8203$path").build()).execute()
            .use { it.code to JSONObject(it.body!!.string()) }

    private fun get(path: String): JSONObject = call(path).also { assertEquals(200, it.first) }.second

    private fun enc(url: String) = URLEncoder.encode(url, "UTF-8")

    /**
     * Reads one field of each object as a string, so numeric fields such as season compare as "1"
     * and "2".
     */
    private fun JSONArray.strings(key: String) = (0 until length()).map { getJSONObject(it).get(key).toString() }

    @Test
    fun homeListsTheEightSectionsInOrder() {
        val sections = get("/api/home").getJSONArray("sections")
        assertEquals(listOf("On-Air Shows", "New Anime Arrivals", "Just In: Cartoon Series", "Latest Anime Movies",
            "Fresh Cartoon Films", "Crunchyroll", "Netflix", "Prime Video"), sections.strings("name"))
        assertEquals(listOf("Blade of Dawn", "Tin Robot Club"), sections.getJSONObject(0).getJSONArray("items").strings("title"))
        val movie = sections.getJSONObject(3).getJSONArray("items").getJSONObject(0)
        assertEquals("Moonlit Harbor", movie.getString("title"))
        assertEquals("$main/movies/moonlit-harbor/", movie.getString("href"))
        assertEquals("$main/wp-content/uploads/moonlit-harbor.jpg", movie.getString("poster"))
        assertTrue(movie.getBoolean("isMovie"))
    }

    @Test
    fun searchPagesThroughMatches() {
        // With 17 matches for blade and 12 items per page, page 1 returns 12 items with hasMore
        // set and maxPages 2, and page 2 returns the remaining 5 with hasMore false.
        val first = get("/api/search?q=blade&page=1")
        assertEquals(12, first.getJSONArray("items").length())
        assertEquals("Blade of Dawn", first.getJSONArray("items").getJSONObject(0).getString("title"))
        assertTrue(first.getBoolean("hasMore"))
        assertEquals(2, first.getInt("maxPages"))
        val second = get("/api/search?q=blade&page=2")
        assertEquals(5, second.getJSONArray("items").length())
        assertFalse(second.getBoolean("hasMore"))
    }

    @Test
    fun detailOfSeriesWithSeveralSeasonsOneSeasonAndNoSeasonButtons() {
        val blade = get("/api/detail?url=" + enc("$main/series/blade-of-dawn/"))
        assertEquals("Blade of Dawn", blade.getString("title"))
        assertEquals("$main/wp-content/uploads/blade-of-dawn.jpg", blade.getString("poster"))
        assertEquals("$main/wp-content/uploads/blade-of-dawn-bg.jpg", blade.getString("bgPoster"))
        assertEquals("[\"Action\",\"Fantasy\",\"Hindi\",\"Japanese\"]", blade.getJSONArray("tags").toString())
        assertFalse(blade.getBoolean("isMovie"))
        assertTrue(blade.getString("description").startsWith("A young smith"))
        assertEquals(2023, blade.getInt("year"))
        assertEquals(listOf("1", "2"), blade.getJSONArray("seasons").strings("season"))
        // This series has several seasons, so each season carries only its number and its episodes
        // come later from /api/season. The one-season series and the series with no season buttons
        // below get their episodes inline.
        assertFalse(blade.getJSONArray("seasons").getJSONObject(0).has("episodes"))
        assertEquals(3, blade.getJSONArray("recs").length())

        val lanterns = get("/api/detail?url=" + enc("$main/series/paper-lanterns/")).getJSONArray("seasons")
        assertEquals(listOf("Episode 1", "Episode 2", "Episode 3", "Episode 4"),
            lanterns.getJSONObject(0).getJSONArray("episodes").strings("name"))

        val robots = get("/api/detail?url=" + enc("$main/series/tin-robot-club/")).getJSONArray("seasons").getJSONObject(0)
        assertEquals("Season 1", robots.getString("label"))
        assertEquals("$main/episode/tin-robot-club-1x3/", robots.getJSONArray("episodes").getJSONObject(2).getString("href"))
    }

    @Test
    fun seasonListsItsEpisodes() {
        // The post and season pair addresses a season of Blade of Dawn, as the blade-of-dawn-2x3
        // href shows, and episodes keep their list order.
        val episodes = get("/api/season?post=101&season=2").getJSONArray("episodes")
        assertEquals(8, episodes.length())
        val third = episodes.getJSONObject(2)
        assertEquals("Episode 3", third.getString("name"))
        assertEquals("$main/episode/blade-of-dawn-2x3/", third.getString("href"))
        assertEquals(2, third.getInt("season"))
    }

    @Test
    fun linksPutKnownProvidersFirst() {
        val episode = "$main/episode/blade-of-dawn-1x2/"
        val links = get("/api/links?url=" + enc(episode))
        // Links whose host matches no known provider are labelled unknown and placed after the
        // known ones.
        assertEquals(listOf("Vidmoly", "Streamwish", "unknown"), links.getJSONArray("links").strings("provider"))
        assertEquals("https://vidmoly.to/embed-blade-of-dawn-1x2.html", links.getJSONArray("links").getJSONObject(0).getString("src"))
        assertEquals(episode, links.getString("pageUrl"))
    }

    @Test
    fun indexListsTheEndpoints() {
        assertEquals(5, get("/").getJSONArray("endpoints").length())
    }

    @Test
    fun requestsWithMissingOrForeignParametersAreRejected() {
        // Each path must give 400: detail or links without url, a url outside the site's host, or
        // a season request missing post or season.
        for (path in listOf("/api/detail", "/api/detail?url=" + enc("https://elsewhere.example/series/x/"),
                "/api/links", "/api/links?url=" + enc("https://xanimesalt.ac/e/1"), "/api/season?post=101", "/api/season?season=1")) {
            assertEquals(path, 400, call(path).first)
        }
    }

    @Test
    fun siteDownGivesSectionErrorsAndA500ButBlankSearchNeedsNoSite() {
        // With the site stopped, a blank query still returns an empty list because nothing needs
        // fetching. Home keeps all eight sections but gives each one an error, while detail fails
        // as a whole with 500.
        site.stop()
        assertEquals(0, get("/api/search?q=%20&page=1").getJSONArray("items").length())
        val sections = get("/api/home").getJSONArray("sections")
        assertEquals(8, sections.length())
        assertTrue((0 until 8).all { sections.getJSONObject(it).has("error") })
        assertEquals(500, call("/api/detail?url=" + enc("$main/series/blade-of-dawn/")).first)
    }
}
