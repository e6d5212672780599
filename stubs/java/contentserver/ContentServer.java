/*
 * Answers the app's HTTP requests on loopback from content.json and the media folder under the
 * data directory, with {host} in that file replaced by the bound address. Every request goes
 * through serve, which hands media files and the root, sign-in and caption paths straight to their
 * handlers. For all other paths it first checks email and authKey against the accounts that the
 * encrypted sign-in created, then picks a handler by path and method parameter. Accounts, per-user
 * view counts and the outbox live only in memory. A Refusal becomes its own status, and any other
 * exception becomes 400.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jasypt.util.text.BasicTextEncryptor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the guide content server, which can't be had here. It answers the app's requests from
 * the data in stubs/data (content.json and media/) on loopback: it signs accounts in (the app's
 * encrypted POST), serves the library, tables of contents, pages, covers and index words, searches
 * guides, the library, the store and related content, converts caption XML to SRT, meters views and
 * records welcome e-mails. Start it alone with the README's command; the tests start it in-process.
 */
public class ContentServer {

    public static final int PORT = 18547;
    /** jasypt password of the sign-in protocol, the same as the app's CryptoHelper.SEED. */
    static final String SEED = "000102030405060708090A0B0C0D0E0F";
    static final String EMPTY_INDEX = "{\"list\": [\n]}";

    private final File dataDir;
    private final JSONObject content;
    private final HttpServer http;
    private final Map<String, JSONObject> accountsByEmail = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, Integer> remainingViews = new ConcurrentHashMap<String, Integer>();
    private final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());

    public ContentServer(File dataDir, int port) throws IOException, JSONException {
        this.dataDir = dataDir;
        String server = "127.0.0.1:" + port;
        String text = new String(Files.readAllBytes(new File(dataDir, "content.json").toPath()), StandardCharsets.UTF_8);
        this.content = new JSONObject(text.replace("{host}", server));
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public ContentServer start() {
        http.start();
        return this;
    }

    /** The welcome e-mails sent, one line each: "address: text". */
    public List<String> getOutbox() {
        return outbox;
    }

    public static void main(String[] args) throws Exception {
        new ContentServer(new File(args.length > 0 ? args[0] : "stubs/data"), PORT).start();
        System.out.println("content server stand-in on http://127.0.0.1:" + PORT);
    }

    // ---------------------------------------------------------------- dispatch

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/media/")) {
                File file = new File(dataDir, path.substring(1));
                if (!file.isFile() || path.contains("..")) throw new Refusal(404, "no such file");
                reply(exchange, 200, Files.readAllBytes(file.toPath()), path.endsWith(".png") ? "image/png" : "text/xml");
                return;
            }
            String body;
            if (path.equals("/")) {
                body = "content server stand-in";
            } else if (path.equals("/AndroidGuideAuth.spr")) {
                body = signIn(slurp(exchange.getRequestBody()));
            } else if (path.equals("/AjaxMediaUtilController.spr") && "getCaptionsXmlAsSrt".equals(q.get("method"))) {
                body = captionsAsSrt(q.get("url"));
            } else {
                JSONObject account = account(q);
                String method = q.containsKey("method") ? q.get("method") : "";
                if (path.equals("/ModernLibraryAjax.spr") && method.equals("library")) body = library().toString();
                else if (path.equals("/ModernLibraryAjax.spr") && method.equals("search")) body = librarySearch(q);
                else if (path.equals("/ModernLibraryAjax.spr") && method.equals("relatedContent")) body = relatedContent(q);
                else if (path.equals("/ModernLibraryAjax.spr") && method.equals("searchRelatedContent")) body = relatedSearch(q);
                else if (path.equals("/ModernPageAjax.spr") && method.equals("toc")) body = toc(guide(q.get("bookId"))).toString();
                else if (path.equals("/ModernPageAjax.spr") && method.equals("page")) body = pageReply(q.get("pageId")).toString();
                else if (path.equals("/ModernCoverPageAjax.spr") && method.equals("cover")) body = cover(guide(q.get("bookId"))).toString();
                else if (path.equals("/ModernContentIndexAjax.spr") && method.equals("contentIndex")) body = index(guide(q.get("bookId")));
                else if (path.equals("/ModernSearchAjax.spr") && method.equals("search")) body = guideSearch(q).toString();
                else if (path.equals("/ModernSearchAjax.spr") && method.equals("searchTranscript")) body = transcriptSearch(q).toString();
                else if (path.equals("/ModernStoreSearchAjax.spr") && method.equals("searchAllStoreContent")) body = storeSearch(q);
                else if (path.equals("/EvmJson.spr")) body = meterView(account, q).toString();
                else if (path.equals("/AndroidWelcomeEmail.spr")) body = welcomeEmail(account, q).toString();
                else throw new Refusal(404, "unknown request " + path + " " + method);
            }
            reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        } catch (Refusal r) {
            reply(exchange, r.status, r.getMessage().getBytes(StandardCharsets.UTF_8), "text/plain");
        } catch (Exception e) {
            reply(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    // ---------------------------------------------------------------- accounts and metering

    /** Body and reply are the app's jasypt encryption; one account per e-mail address. */
    private String signIn(String encrypted) throws JSONException, Refusal {
        BasicTextEncryptor encryptor = new BasicTextEncryptor();
        encryptor.setPassword(SEED);
        JSONObject request = new JSONObject(encryptor.decrypt(encrypted.trim()));
        if (request.getInt("libId") != content.getInt("libId") || !content.getString("controlCode").equals(request.getString("controlCode"))) {
            throw new Refusal(403, "unknown library or control code");
        }
        String email = request.getString("email").trim().toLowerCase(Locale.ROOT);
        if (!email.contains("@")) throw new Refusal(403, "not an e-mail address");
        JSONObject account;
        synchronized (accountsByEmail) {
            account = accountsByEmail.get(email);
            if (account == null) {
                account = new JSONObject().put("authKey", UUID.randomUUID().toString()).put("userId", 1000 + accountsByEmail.size() + 1);
                accountsByEmail.put(email, account);
            }
        }
        return encryptor.encrypt(account.toString());
    }

    private JSONObject account(Map<String, String> q) throws JSONException, Refusal {
        String email = q.containsKey("email") ? q.get("email").toLowerCase(Locale.ROOT) : "";
        JSONObject account = accountsByEmail.get(email);
        if (account == null || !account.getString("authKey").equals(q.get("authKey"))) {
            throw new Refusal(403, "unknown e-mail or authKey");
        }
        return account;
    }

    /** A metered guide counts each user's free views down to 0; then it points at its store listing. */
    private JSONObject meterView(JSONObject account, Map<String, String> q) throws JSONException, Refusal {
        JSONObject guide = guide(q.get("bookId"));
        if (!guide.has("freeViews")) return new JSONObject().put("decremented", false);
        String key = account.getInt("userId") + ":" + guide.getInt("bookId");
        int remaining;
        synchronized (remainingViews) {
            Integer left = remainingViews.get(key);
            remaining = Math.max(0, (left == null ? guide.getInt("freeViews") : left) - 1);
            remainingViews.put(key, remaining);
        }
        JSONObject reply = new JSONObject().put("decremented", true).put("remainingViews", remaining);
        if (remaining == 0) reply.put("redirectUrl", guide.getString("knowledgeAppStoreUrl"));
        return reply;
    }

    private JSONObject welcomeEmail(JSONObject account, Map<String, String> q) throws JSONException, Refusal {
        JSONObject guide = guide(q.get("bookId"));
        String email = q.get("email");
        String line = email + ": view '" + guide.getString("title") + "' on your desktop at " + guide.getString("knowledgeAppStoreUrl");
        outbox.add(line);
        System.out.println("outbox " + line);
        return new JSONObject().put("sent", true).put("email", email);
    }

    // ---------------------------------------------------------------- library, guides, pages

    private JSONObject library() throws JSONException, Refusal {
        JSONArray shelves = new JSONArray();
        JSONArray data = content.getJSONArray("shelves");
        for (int i = 0; i < data.length(); i++) {
            JSONArray ids = data.getJSONObject(i).getJSONArray("guides");
            JSONArray guides = new JSONArray();
            for (int j = 0; j < ids.length(); j++) {
                JSONObject guide = guide(String.valueOf(ids.getInt(j)));
                guides.put(new JSONObject().put("bookId", guide.getInt("bookId")).put("order", j + 1)
                        .put("title", guide.getString("title")).put("coverUrl", guide.getString("coverUrl")));
            }
            shelves.put(new JSONObject().put("name", data.getJSONObject(i).getString("name")).put("guides", guides));
        }
        return new JSONObject().put("shelves", shelves);
    }

    /** The library's guides on a shelf ("All Knowledge" or none: every shelf), each once. */
    private List<JSONObject> libraryGuides(String shelf) throws JSONException, Refusal {
        List<JSONObject> guides = new ArrayList<JSONObject>();
        List<Integer> seen = new ArrayList<Integer>();
        JSONArray shelves = content.getJSONArray("shelves");
        boolean all = shelf == null || shelf.length() == 0 || shelf.equalsIgnoreCase("All Knowledge");
        for (int i = 0; i < shelves.length(); i++) {
            if (!all && !shelves.getJSONObject(i).getString("name").equalsIgnoreCase(shelf)) continue;
            JSONArray ids = shelves.getJSONObject(i).getJSONArray("guides");
            for (int j = 0; j < ids.length(); j++) {
                if (!seen.contains(ids.getInt(j))) {
                    seen.add(ids.getInt(j));
                    guides.add(guide(String.valueOf(ids.getInt(j))));
                }
            }
        }
        return guides;
    }

    private JSONObject guide(String bookId) throws JSONException, Refusal {
        JSONArray guides = content.getJSONArray("guides");
        for (int i = 0; i < guides.length(); i++) {
            if (String.valueOf(guides.getJSONObject(i).getInt("bookId")).equals(bookId)) return guides.getJSONObject(i);
        }
        throw new Refusal(404, "no guide " + bookId);
    }

    /** Page ids are unique across guides, so a page is found whichever guide the request names. */
    private JSONObject guideOf(String pageId) throws JSONException, Refusal {
        JSONArray guides = content.getJSONArray("guides");
        for (int i = 0; i < guides.length(); i++) {
            JSONArray pages = guides.getJSONObject(i).getJSONArray("pages");
            for (int j = 0; j < pages.length(); j++) {
                if (String.valueOf(pages.getJSONObject(j).getInt("pageId")).equals(pageId)) return guides.getJSONObject(i);
            }
        }
        throw new Refusal(404, "no page " + pageId);
    }

    private JSONObject page(JSONObject guide, String pageId) throws JSONException, Refusal {
        JSONArray pages = guide.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            if (String.valueOf(pages.getJSONObject(i).getInt("pageId")).equals(pageId)) return pages.getJSONObject(i);
        }
        throw new Refusal(404, "no page " + pageId);
    }

    private JSONObject pageReply(String pageId) throws JSONException, Refusal {
        JSONObject guide = guideOf(pageId);
        return pageJson(guide, page(guide, pageId));
    }

    private JSONArray toc(JSONObject guide) throws JSONException {
        JSONArray toc = new JSONArray();
        JSONArray pages = guide.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            JSONArray bookmarks = new JSONArray();
            JSONArray data = page.optJSONArray("bookmarks");
            for (int j = 0; data != null && j < data.length(); j++) {
                bookmarks.put(new JSONObject().put("label", data.getJSONObject(j).getString("label"))
                        .put("pageId", page.getInt("pageId")).put("seconds", data.getJSONObject(j).getDouble("seconds")));
            }
            toc.put(new JSONObject().put("title", page.getString("title")).put("pageId", page.getInt("pageId")).put("bookmarks", bookmarks));
        }
        return toc;
    }

    private JSONObject pageJson(JSONObject guide, JSONObject page) throws JSONException {
        JSONArray media = new JSONArray();
        JSONArray bookmarks = new JSONArray();
        if (page.has("video")) {
            media.put(new JSONObject().put("downloadDomain", content.getString("mediaDomain")).put("objectKeyWithoutExtension", page.getString("video")));
            JSONArray data = page.getJSONArray("bookmarks");
            for (int j = 0; j < data.length(); j++) {
                double seconds = data.getJSONObject(j).getDouble("seconds");
                bookmarks.put(new JSONObject().put("label", data.getJSONObject(j).getString("label")).put("seconds", seconds).put("time", clock((int) seconds)));
            }
        }
        return new JSONObject().put("pageId", page.getInt("pageId")).put("bookId", guide.getInt("bookId"))
                .put("title", page.getString("title")).put("html", page.getString("html")).put("media", media).put("bookmarks", bookmarks);
    }

    private JSONObject cover(JSONObject guide) throws JSONException {
        JSONObject cover = new JSONObject().put("title", guide.getString("title")).put("subtitle", guide.getString("subtitle"))
                .put("authorName", guide.getString("authorName")).put("color", guide.getString("color")).put("columns", guide.getJSONArray("columns"));
        if (guide.has("logoUrl")) cover.put("logoUrl", guide.getString("logoUrl"));
        return cover;
    }

    /** Index words and blacklist per page, or the server's empty list for a guide without index. */
    private String index(JSONObject guide) throws JSONException {
        JSONArray index = new JSONArray();
        JSONArray pages = guide.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            if (page.has("index")) index.put(page.getJSONObject("index"));
        }
        return index.length() == 0 ? EMPTY_INDEX : index.toString();
    }

    // ---------------------------------------------------------------- related content

    private JSONObject relatedJson(JSONObject guide, boolean withPages) throws JSONException {
        JSONObject related = new JSONObject().put("guideId", guide.getInt("bookId")).put("title", guide.getString("title"))
                .put("description", guide.getString("description")).put("coverImageUrl", guide.getString("coverUrl"))
                .put("youtubeUrl", guide.optString("youtubeUrl", "")).put("knowledgeAppStoreUrl", guide.getString("knowledgeAppStoreUrl"))
                .put("googlePlayUrl", guide.getString("googlePlayUrl")).put("googlePlayPackage", guide.getString("googlePlayPackage"));
        if (withPages) {
            JSONArray pages = new JSONArray();
            for (int i = 0; i < guide.getJSONArray("pages").length(); i++) pages.put(pageJson(guide, guide.getJSONArray("pages").getJSONObject(i)));
            related.put("pages", pages);
        }
        return related;
    }

    private List<JSONObject> relatedGuides(String guideId) throws JSONException, Refusal {
        List<JSONObject> related = new ArrayList<JSONObject>();
        JSONArray ids = guide(guideId).getJSONArray("related");
        for (int i = 0; i < ids.length(); i++) related.add(guide(String.valueOf(ids.getInt(i))));
        return related;
    }

    private String relatedContent(Map<String, String> q) throws JSONException, Refusal {
        boolean withPages = Boolean.parseBoolean(q.get("withPromo"));
        String specific = q.get("specificGuideId");
        if (specific != null && Integer.parseInt(specific) > 0) return relatedJson(guide(specific), withPages).toString();
        JSONArray related = new JSONArray();
        for (JSONObject guide : relatedGuides(q.get("guideId"))) related.put(relatedJson(guide, withPages));
        return related.toString();
    }

    // ---------------------------------------------------------------- searches

    private JSONArray guideSearch(Map<String, String> q) throws JSONException, Refusal {
        return matchPages(guide(q.get("bookId")), q.get("query"), !"false".equals(q.get("searchScreen")),
                !"false".equals(q.get("searchContent")), !"false".equals(q.get("searchAudio")), false);
    }

    private String librarySearch(Map<String, String> q) throws JSONException, Refusal {
        return paged(libraryGuides(q.get("shelf")), q);
    }

    private String storeSearch(Map<String, String> q) throws JSONException {
        List<JSONObject> all = new ArrayList<JSONObject>();
        JSONArray guides = content.getJSONArray("guides");
        for (int i = 0; i < guides.length(); i++) all.add(guides.getJSONObject(i));
        return paged(all, q);
    }

    private String relatedSearch(Map<String, String> q) throws JSONException, Refusal {
        return paged(relatedGuides(q.get("guideId")), q);
    }

    /** Page results over several guides, one page of them (pages count from 1). */
    private String paged(List<JSONObject> guides, Map<String, String> q) throws JSONException {
        JSONArray matches = new JSONArray();
        for (JSONObject guide : guides) {
            JSONArray found = matchPages(guide, q.get("query"), true, true, true, true);
            for (int i = 0; i < found.length(); i++) matches.put(found.getJSONObject(i));
        }
        int page = Math.max(1, number(q.get("page"), 1));
        int pageSize = Math.max(1, number(q.get("pageSize"), 10));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * pageSize; i < Math.min(matches.length(), page * pageSize); i++) list.put(matches.getJSONObject(i));
        return new JSONObject().put("totalResults", matches.length()).put("page", page).put("pageSize", pageSize)
                .put("results", new JSONObject().put("list", list).toString()).toString();
    }

    private JSONArray matchPages(JSONObject guide, String query, boolean inTitle, boolean inText, boolean inAudio, boolean withGuide) throws JSONException {
        JSONArray results = new JSONArray();
        if (query == null || query.trim().length() == 0) return results;
        String needle = query.trim().toLowerCase(Locale.ROOT);
        JSONArray pages = guide.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            String text = plain(page.getString("html"));
            boolean titleHit = inTitle && contains(page.getString("title"), needle);
            StringBuilder fragments = new StringBuilder();
            if (inText) {
                for (String sentence : text.split("(?<=[.!?])\\s+")) {
                    if (contains(sentence, needle)) fragments.append("<p class=\"fragment\">").append(highlight(sentence, needle)).append("</p>");
                }
            }
            boolean textHit = fragments.length() > 0;
            JSONArray transcript = page.optJSONArray("transcript");
            boolean audioHit = false;
            for (int j = 0; inAudio && transcript != null && j < transcript.length(); j++) {
                JSONObject line = transcript.getJSONObject(j);
                if (contains(line.getString("text"), needle)) {
                    audioHit = true;
                    fragments.append("<p class=\"fragment\">").append(timeCode(line.getDouble("seconds"))).append(' ')
                            .append(highlight(line.getString("text"), needle)).append("</p>");
                }
            }
            if (!titleHit && !textHit && !audioHit) continue;
            JSONArray matchedBookmarks = new JSONArray();
            JSONArray bookmarks = page.optJSONArray("bookmarks");
            for (int j = 0; bookmarks != null && j < bookmarks.length(); j++) {
                JSONObject bookmark = bookmarks.getJSONObject(j);
                if (contains(bookmark.getString("label"), needle) || (inAudio && hits(page, j, needle) > 0)) {
                    matchedBookmarks.put(new JSONObject().put("name", bookmark.getString("label")).put("string", String.valueOf(bookmark.getDouble("seconds"))));
                }
            }
            JSONObject result = new JSONObject().put("id", page.getInt("pageId")).put("bookId", guide.getInt("bookId"))
                    .put("title", page.getString("title")).put("description", text.length() > 120 ? text.substring(0, 120) + "..." : text)
                    .put("fragment", highlight(textHit ? firstMatch(text, needle) : page.getString("title"), needle))
                    .put("image", guide.getString("coverUrl")).put("hasAudioSearchResults", audioHit)
                    .put("contentMatchFragment", fragments.toString()).put("matchedBookmarks", matchedBookmarks);
            if (withGuide) result.put("guideTitle", guide.getString("title")).put("guideImageUrl", guide.getString("coverUrl"));
            results.put(result);
        }
        return results;
    }

    /** A page's bookmarks (with the matches in their stretch) and its matching transcript lines, by time. */
    private JSONArray transcriptSearch(Map<String, String> q) throws JSONException, Refusal {
        JSONObject page = page(guideOf(q.get("pageId")), q.get("pageId"));
        String needle = q.get("query") == null ? "" : q.get("query").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray bookmarks = page.optJSONArray("bookmarks");
        for (int j = 0; bookmarks != null && j < bookmarks.length(); j++) {
            JSONObject bookmark = bookmarks.getJSONObject(j);
            rows.add(new JSONObject().put("isBookmark", true).put("plaintext", bookmark.getString("label")).put("html", bookmark.getString("label"))
                    .put("seconds", (int) bookmark.getDouble("seconds")).put("pageId", page.getInt("pageId")).put("hits", hits(page, j, needle)));
        }
        JSONArray transcript = page.optJSONArray("transcript");
        for (int j = 0; needle.length() > 0 && transcript != null && j < transcript.length(); j++) {
            JSONObject line = transcript.getJSONObject(j);
            if (contains(line.getString("text"), needle)) {
                rows.add(new JSONObject().put("isBookmark", false).put("plaintext", line.getString("text")).put("html", highlight(line.getString("text"), needle))
                        .put("seconds", (int) line.getDouble("seconds")).put("pageId", page.getInt("pageId")).put("hits", 1));
            }
        }
        Collections.sort(rows, new java.util.Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int bySeconds = Integer.compare(a.optInt("seconds"), b.optInt("seconds"));
                return bySeconds != 0 ? bySeconds : Boolean.compare(!a.optBoolean("isBookmark"), !b.optBoolean("isBookmark"));
            }
        });
        return new JSONArray(rows);
    }

    /** Transcript lines matching the needle between bookmark j and the next one. */
    private int hits(JSONObject page, int j, String needle) throws JSONException {
        JSONArray bookmarks = page.getJSONArray("bookmarks");
        JSONArray transcript = page.optJSONArray("transcript");
        double from = bookmarks.getJSONObject(j).getDouble("seconds");
        double to = j + 1 < bookmarks.length() ? bookmarks.getJSONObject(j + 1).getDouble("seconds") : Double.MAX_VALUE;
        int hits = 0;
        for (int i = 0; needle.length() > 0 && transcript != null && i < transcript.length(); i++) {
            double seconds = transcript.getJSONObject(i).getDouble("seconds");
            if (seconds >= from && seconds < to && contains(transcript.getJSONObject(i).getString("text"), needle)) hits++;
        }
        return hits;
    }

    // ---------------------------------------------------------------- captions

    private static final Pattern CUE = Pattern.compile("<p[^>]*\\bbegin=\"([^\"]+)\"[^>]*\\bend=\"([^\"]+)\"[^>]*>(.*?)</p>", Pattern.DOTALL);

    /** Caption XML of this server's media, as SRT: a period before the milliseconds, line breaks as <br />. */
    private String captionsAsSrt(String url) throws IOException, Refusal {
        int media = url == null ? -1 : url.indexOf("/media/");
        File file = media < 0 ? null : new File(dataDir, url.substring(media + 1));
        if (file == null || !file.isFile() || url.contains("..")) throw new Refusal(404, "no caption file " + url);
        Matcher cue = CUE.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        StringBuilder srt = new StringBuilder();
        for (int n = 1; cue.find(); n++) {
            String text = cue.group(3).replaceAll("<(?!br\\b)[^>]+>", "").replaceAll("\\s*<br\\s*/?>\\s*", " <br /> ").trim();
            srt.append(n).append('\n').append(cue.group(1)).append(" --> ").append(cue.group(2)).append('\n').append(text).append("\n\n");
        }
        return srt.toString();
    }

    // ---------------------------------------------------------------- small helpers

    static String clock(int seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** m:ss.s: as the search fragments mark transcript lines. */
    static String timeCode(double seconds) {
        return String.format(Locale.ROOT, "%d:%04.1f:", (int) seconds / 60, seconds % 60);
    }

    private static boolean contains(String text, String needle) {
        return text.toLowerCase(Locale.ROOT).contains(needle);
    }

    private static String plain(String html) {
        return html.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
    }

    private static String firstMatch(String text, String needle) {
        int at = text.toLowerCase(Locale.ROOT).indexOf(needle);
        int from = Math.max(0, at - 40);
        return (from > 0 ? "..." : "") + text.substring(from, Math.min(text.length(), at + needle.length() + 40));
    }

    private static String highlight(String text, String needle) {
        return Pattern.compile(Pattern.quote(needle), Pattern.CASE_INSENSITIVE).matcher(text).replaceAll("<span class='highlight'>$0</span>");
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static String slurp(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
