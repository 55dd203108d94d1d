/*
 * Stand-in backend for tests and the README example: not the SDK's servers, which can't be had here.
 * One HTTPS server on 127.0.0.1:443 answers for the four hosts the SDK names (stubs/hosts points them
 * at this machine): cdn-api.example (OfferSdkApi.aspx), sdk-backend.example (analytics, crash
 * reports, bns, the web-bundle zip, the dl list), api.example (tracking GETs) and
 * admin.rewards.example (SetRewards). Offers are built per request from stubs/offers.json; every
 * request is recorded, and `failing` makes every answer a 500.
 */
package stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StubBackend : Dispatcher() {

    val HOSTS = listOf("cdn-api.example", "sdk-backend.example", "api.example", "admin.rewards.example")

    /** Version of the web bundle the config offers; newer than the bundled 1.1.27. */
    var zipVersion = "1.1.28"

    /** The md5 the config gives for the zip; null gives the served zip's real md5. */
    var zipMd5: String? = null

    /** Config keys set here replace the data file's, e.g. "report_analytics" to true. */
    val config = mutableMapOf<String, Any>()

    @Volatile
    var failing = false

    val requests = CopyOnWriteArrayList<RecordedRequest>()

    private val data = JSONObject(File("stubs/offers.json").readText())
    private val bundle: ByteArray = zipOf("index.html", File("src/main/assets/www/index.html").readBytes())
    private var server: MockWebServer? = null

    /** Starts the server once per JVM and makes HTTPS trust it; later calls only reset it. */
    @Synchronized
    fun start(): StubBackend {
        if (server == null) {
            val root = HeldCertificate.Builder().certificateAuthority(0).build()
            val cert = HeldCertificate.Builder().signedBy(root)
                .apply { (HOSTS + "localhost").forEach { addSubjectAlternativeName(it) } }
                .build()
            val serverCerts = HandshakeCertificates.Builder().heldCertificate(cert, root.certificate).build()
            val clientCerts = HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build()
            HttpsURLConnection.setDefaultSSLSocketFactory(clientCerts.sslSocketFactory())
            server = MockWebServer().apply {
                useHttps(serverCerts.sslSocketFactory())
                dispatcher = this@StubBackend
                start(InetAddress.getByName("127.0.0.1"), 443)
            }
        }
        reset()
        return this
    }

    fun reset() {
        requests.clear()
        config.clear()
        failing = false
        zipVersion = "1.1.28"
        zipMd5 = null
    }

    /** Recorded requests whose path contains the given text, e.g. "AdminService.asmx/ex". */
    fun requestsTo(path: String): List<RecordedRequest> =
        requests.filter { it.url.encodedPath.contains(path, ignoreCase = true) }

    /** Form fields of a recorded POST, or its query parameters for a GET. */
    fun fields(request: RecordedRequest): Map<String, String> {
        val body = request.body?.utf8().orEmpty()
        if (body.isEmpty()) {
            return request.url.queryParameterNames.associateWith { request.url.queryParameter(it).orEmpty() }
        }
        return body.split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests.add(request)
        if (failing) return MockResponse(code = 500, body = "stand-in told to fail")
        val path = request.url.encodedPath.lowercase()
        return when {
            path.endsWith("offersdkapi.aspx") -> json(offers(request))
            path.endsWith("/bundle.zip") -> MockResponse.Builder().body(Buffer().write(bundle)).build()
            path.endsWith("/dl") -> json(data.getJSONArray("dl").toString())
            else -> json("{\"result\":\"ok\"}")
        }
    }

    /** The offers answer: the data file's apps in the asked category, ids made from the placement. */
    private fun offers(request: RecordedRequest): String {
        val placement = request.url.queryParameter("id").orEmpty()
        val cat = request.url.queryParameter("cat").orEmpty()
        val apps = JSONArray()
        val source = data.getJSONArray("apps")
        for (i in 0 until source.length()) {
            val app = JSONObject(source.getJSONObject(i).toString())
            if (cat.isNotEmpty() && !app.getString("categories").split(",").contains(cat)) continue
            val bannerId = "$placement-$i"
            app.put("bannerId", bannerId).put("campaignId", "c$i")
            app.put("market_url", "market://details?id=${app.getString("androidPackage")}")
            app.put("urlApp", "https://api.example/click?b=$bannerId")
            app.put("pixelImp", "https://api.example/imp?b=$bannerId")
            app.put("urlImg", "https://api.example/img/$i.png")
            app.put("urlVideoPortrait", "https://api.example/video/$i.mp4")
            apps.put(app)
        }
        val conf = JSONObject(data.getJSONObject("config").toString())
        conf.put("dlurl", "https://sdk-backend.example/dl")
        conf.put("update_info", JSONObject()
            .put("zip_version", zipVersion)
            .put("zip_url", "https://sdk-backend.example/bundle.zip")
            .put("md5", zipMd5 ?: md5(bundle)))
        config.forEach { (k, v) -> conf.put(k, v) }
        return JSONObject().put("apps", apps).put("config", conf).toString()
    }

    private fun json(body: String) =
        MockResponse.Builder().addHeader("Content-Type", "application/json").body(body).build()

    fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun zipOf(name: String, content: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(content)
            zip.closeEntry()
        }
        return out.toByteArray()
    }
}
