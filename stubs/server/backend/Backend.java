// Stand-in for the app's backend, which can't be had: a small in-memory HTTP server that answers
// every root the app calls (API, VUID accounts, notifications, web pages, uploaded images), each
// answer computed from the state it holds.
package backend;

import static backend.Http.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public class Backend {
	/** Page size of every list (NetworkConfig's block sizes), posts a user may make a day, likes that spotlight a post. */
	static final int BLOCK = 10, QUOTA = 5, SPOTLIGHT_LIKES = 2;
	static final String USERNAME = "^(?=.*[a-z])[a-z0-9._-]{3,20}$", EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";
	static final List<String> SHARES = List.of("email", "sms", "twitter", "facebook");

	static final class User {
		int id, vuid;
		String phone = "", username = "", email = "", fullname = "", bio = "", website = "", location = "", img = "", salt, hash, invite;
		final Map<String, Integer> privacy = new HashMap<>(Map.of("p_vuid", 1, "p_email", 0, "p_taggable", 1, "p_facebook", 0, "p_twitter", 0));
		final Map<Integer, Long> following = new LinkedHashMap<>();
	}

	/** A post, or a draft (then tags and hashtags are kept as typed). */
	static final class Post {
		int id, uid, anon, w = 1, h = 1;
		long time;
		String title = "", content = "", location = "", img = "", thumb = "";
		List<String> hashtags = new ArrayList<>(), tags = new ArrayList<>();
		final Map<Integer, Long> likes = new LinkedHashMap<>();
		final List<Comment> comments = new ArrayList<>();
		final Set<Integer> reports = new HashSet<>();
		final List<String> shares = new ArrayList<>();
	}

	record Comment(int id, int uid, String text, long time) {}

	static final class Notif {
		String id, text, action;
		int src, dst, cmid, status;
		long time;
	}

	record Contest(int id, String title, String type, String label, String prize, String left, String right, String img, String hashtag, long start, long end) {}

	record Lead(int uid, int postid, int score, long time) {}

	record Image(String type, byte[] data, int w, int h) {}

	/** A phone sign-up waiting for its verification code. */
	static final class Pending {
		final String token;
		final User user;
		String code;
		Pending(String token, User user) { this.token = token; this.user = user; }
	}

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final SecureRandom rnd = new SecureRandom();
	private int ids, vuids = 100000;
	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<String, Integer> tokens = new HashMap<>(), authCodes = new HashMap<>(), resetKeys = new HashMap<>(), hashtagIds = new HashMap<>();
	private final Map<String, Pending> pending = new HashMap<>();
	private final Map<String, String> lastCodes = new HashMap<>();
	/** An account's phone waiting for its code, as "phone code". */
	private final Map<Integer, String> phoneCodes = new HashMap<>();
	private final Map<Integer, Post> posts = new LinkedHashMap<>(), drafts = new LinkedHashMap<>();
	private final List<Notif> notifs = new ArrayList<>();
	private final Map<String, Image> images = new HashMap<>();
	private final Map<String, JsonObject> installations = new HashMap<>();
	private final List<Contest> contests = new ArrayList<>();
	/** While set (by tests), every request is dropped unanswered, as when the phone has lost its connection. */
	public volatile boolean offline;

	private Backend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		long now = System.currentTimeMillis() / 1000;
		JsonObject seed = GSON.fromJson(new InputStreamReader(Backend.class.getResourceAsStream("contests.json"), StandardCharsets.UTF_8), JsonObject.class);
		for (JsonElement e : seed.getAsJsonArray("contests")) {
			JsonObject c = e.getAsJsonObject();
			long start = now + c.get("start_days").getAsLong() * 86400;
			contests.add(new Contest(c.get("id").getAsInt(), s(c, "title"), s(c, "type"), s(c, "label"), s(c, "prize_text"), s(c, "left_header"),
					s(c, "right_header"), s(c, "img"), s(c, "hashtag").toLowerCase(), start, start + c.get("days").getAsLong() * 86400));
		}
	}

	public static Backend start(int port) {
		try {
			Backend b = new Backend(port);
			b.server.start();
			return b;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The last verification code "sent" to a phone number (also printed as "VERIFY phone code"). */
	public synchronized String lastCode(String phone) { return lastCodes.get(phone); }

	/** Moves a user's posts a day back, as if a day had passed: the daily quota lets the user post again. */
	public synchronized void dayLater(String username) {
		for (Post p : posts.values()) if (p.uid == byUsername(username).id) p.time -= 86400000;
	}

	/** Starts a user contest now that ends at end (Unix seconds), as its organisers would; answers its id. */
	public synchronized int addContest(String title, String hashtag, long end) {
		int id = contests.stream().mapToInt(Contest::id).max().orElse(0) + 1;
		contests.add(new Contest(id, title, "user", "", "", "User", "Likes", "", hashtag, now() / 1000, end));
		return id;
	}

	public static void main(String[] a) {
		System.out.println(start(a.length > 0 ? Integer.parseInt(a[0]) : 8080).url());
	}

	private void handle(HttpExchange ex) throws IOException {
		if (offline) throw new IOException("offline");
		try {
			Ans ans;
			try {
				Req r = new Req(ex);
				synchronized (this) { ans = route(r); }
			} catch (Fail f) {
				if (f.code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "X-Spotlight-Auth realm=\"spotlight\"");
				ans = json(f.code, m("data", m("description", f.getMessage())));
			} catch (RuntimeException e) {
				e.printStackTrace();
				ans = json(500, m("data", m("description", "Server error")));
			}
			send(ex, ans);
		} finally {
			ex.close();
		}
	}

	private Ans route(Req r) {
		String p = r.path;
		if (p.startsWith("/vuid/")) return vuid(r.at(p.substring(5)));
		if (p.startsWith("/notifications/api/")) return notifications(r.at(p.substring(18)));
		if (p.startsWith("/web/")) return web(r.at(p.substring(4)));
		if (p.startsWith("/images/")) {
			Image i = images.get(p.substring(8));
			if (i == null) throw new Fail(404, "No such image");
			return new Ans(200, i.type(), i.data());
		}
		return api(r.at(p));
	}

	// ---- API root ----

	private Ans api(Req r) {
		if (r.is("POST", "/account/login")) return login(find(r.p("data[user]", "")), r.p("data[password]", ""), r.p("data[objectid]", ""));
		if (r.is("POST", "/user")) return register(r);
		if (r.is("POST", "/account/resend_verify") || r.is("POST", "/account/verify")) return verifyPhone(r);
		if (r.is("PUT", "/user")) return updateUser(r, auth(r));
		if (r.is("GET", "/profile/username/*") || r.is("GET", "/users/username/*")) return usernameCheck(r.a(0).toLowerCase());
		if (r.is("POST", "/users/email")) {
			String e = r.p("email", "").trim().toLowerCase();
			return data(m("email", e, "available", e.matches(EMAIL) && byEmail(e) == null));
		}
		if (r.is("POST", "/user/login")) {
			Integer id = authCodes.remove(r.p("auth_code", ""));
			if (id == null) throw new Fail(403, "Invalid authentication code");
			User u = users.get(id);
			link(r.p("objectid", ""), u);
			return data(m("id", u.id, "username", u.username, "access_token", token(u), "new_user", u.username.isEmpty()));
		}
		if (r.is("GET", "/user/invite_link")) {
			User u = auth(r);
			if (u.invite == null) u.invite = random(8);
			return data(m("invite_link", url() + "/web/invite/" + u.invite));
		}
		if (r.is("GET", "/user/#")) return profile(r, user(r.n(0)), me(r));
		if (r.is("POST", "/user/#/follow")) return follow(auth(r), user(r.n(0)), true);
		if (r.is("DELETE", "/user/#/follow")) return follow(auth(r), user(r.n(0)), false);
		if (r.is("POST", "/user/#/followers")) {
			User u = user(r.n(0));
			List<User> l = users.values().stream().filter(x -> x.following.containsKey(u.id))
					.sorted(Comparator.comparingLong((User x) -> -x.following.get(u.id))).toList();
			return users(r, l, me(r));
		}
		if (r.is("POST", "/user/#/following")) {
			User u = user(r.n(0));
			List<User> l = u.following.entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder())).map(e -> users.get(e.getKey())).toList();
			return users(r, l, me(r));
		}
		if (r.is("GET", "/profile")) return profile(r, auth(r), auth(r));
		if (r.is("POST", "/profile/posts")) {
			User u = auth(r);
			return postPage(r, u, posts(p -> p.uid == u.id), p -> p.time);
		}
		if (r.is("POST", "/profile/likes")) {
			User u = auth(r);
			return postPage(r, u, posts(p -> p.likes.containsKey(u.id)), p -> p.likes.get(u.id));
		}
		if (r.is("POST", "/profile/tags")) {
			User u = auth(r);
			return postPage(r, u, posts(p -> p.tags.contains(u.username)), p -> p.time);
		}
		if (r.is("POST", "/profile/drafts")) {
			User u = auth(r);
			return data(drafts.values().stream().filter(d -> d.uid == u.id).sorted(Comparator.comparingLong((Post d) -> -d.time))
					.skip(r.i("offset", 0)).limit(BLOCK).map(this::draftJson).toList());
		}
		if (r.is("GET", "/profile/*")) return profile(r, byName(r.a(0)), me(r));
		if (r.is("POST", "/profile/*")) {
			User u = byName(r.a(0));
			return postPage(r, me(r), posts(p -> p.uid == u.id && p.anon == 0), p -> p.time);
		}
		if (r.is("POST", "/backstage/recent")) return postPage(r, me(r), posts(p -> true), p -> p.time);
		if (r.is("POST", "/backstage/spotlighted")) return postPage(r, me(r), posts(this::spotlighted), p -> p.time);
		if (r.is("POST", "/backstage/following")) {
			User u = me(r);
			return postPage(r, u, posts(p -> p.anon == 0 && u != null && u.following.containsKey(p.uid)), p -> p.time);
		}
		if (r.is("GET", "/spotlight")) {
			Post top = posts(this::spotlighted).stream().max(Comparator.comparingInt((Post p) -> p.likes.size()).thenComparingLong(p -> p.time))
					.orElseThrow(() -> new Fail(404, "Nothing is spotlighted yet"));
			return data(postJson(top, me(r)));
		}
		if (r.is("GET", "/post/auth")) return postsLeft(auth(r)) > 0 ? none() : json(403, m("data", m("description", "Daily post quota reached")));
		if (r.is("POST", "/post")) return newPost(r, auth(r));
		if (r.is("GET", "/post/#")) return data(postJson(post(r.n(0)), me(r)));
		if (r.is("DELETE", "/post/#")) {
			Post p = post(r.n(0));
			if (p.uid != auth(r).id) throw new Fail(403, "Only the author can delete a post");
			posts.remove(p.id);
			return none();
		}
		if (r.is("POST", "/post/#/like") || r.is("DELETE", "/post/#/like")) {
			User u = auth(r);
			Post p = post(r.n(0));
			if (r.method.equals("DELETE")) p.likes.remove(u.id);
			else if (!p.likes.containsKey(u.id)) {
				p.likes.put(u.id, now());
				notify(u.id, p.uid, "liked your post", "post", p.id);
			}
			return data(m("liked", p.likes.containsKey(u.id) ? 1 : 0, "num_likes", p.likes.size()));
		}
		if (r.is("POST", "/post/#/likes")) {
			Post p = post(r.n(0));
			long f = r.l("date_filter", Long.MAX_VALUE);
			return data(p.likes.entrySet().stream().filter(e -> e.getValue() <= f).sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
					.skip(r.i("offset", 0)).limit(BLOCK).map(e -> likeJson(e.getKey(), e.getValue())).toList());
		}
		if (r.is("DELETE", "/post/#/tag")) {
			post(r.n(0)).tags.remove(auth(r).username);
			return none();
		}
		if (r.is("POST", "/post/#/comments")) {
			Post p = post(r.n(0));
			long f = r.l("date_filter", Long.MAX_VALUE);
			return data(p.comments.stream().filter(c -> c.time() <= f).sorted(Comparator.comparingLong(c -> -c.time()))
					.skip(r.i("offset", 0)).limit(BLOCK).map(this::commentJson).toList());
		}
		if (r.is("POST", "/post/#/comment")) return comment(r, auth(r), post(r.n(0)));
		if (r.is("DELETE", "/post/#/comments/#")) {
			User u = auth(r);
			Post p = post(r.n(0));
			Comment c = p.comments.stream().filter(x -> x.id() == r.n(1)).findFirst().orElseThrow(() -> new Fail(404, "No such comment"));
			if (c.uid() != u.id && p.uid != u.id) throw new Fail(403, "Not your comment");
			p.comments.remove(c);
			return none();
		}
		if (r.is("PUT", "/report/#")) {
			post(r.n(0)).reports.add(auth(r).id);
			return none();
		}
		if (r.is("PUT", "/shares/#")) {
			Post p = post(r.n(0));
			if (!SHARES.contains(r.p("type", ""))) throw new Fail(400, "Unknown share type");
			p.shares.add(r.p("type", ""));
			return none();
		}
		if (r.is("POST", "/draft")) {
			User u = auth(r);
			Post d = fill(new Post(), r, false);
			d.id = ++ids;
			d.uid = u.id;
			drafts.put(d.id, d);
			return json(201, m("id", d.id));
		}
		if (r.is("PUT", "/draft/#") || r.is("DELETE", "/draft/#")) {
			User u = auth(r);
			Post d = drafts.get(r.n(0));
			if (d == null || d.uid != u.id) throw new Fail(404, "No such draft");
			if (r.method.equals("DELETE")) {
				drafts.remove(d.id);
				return none();
			}
			fill(d, r, false);
			return json(201, m("id", d.id));
		}
		if (r.is("POST", "/search/users/**")) {
			String q = r.a(0).toLowerCase(), name = q.replace('_', ' ');
			return data(users.values().stream().filter(u -> !u.username.isEmpty() && (u.username.contains(q) || u.fullname.toLowerCase().contains(name)))
					.sorted(Comparator.comparingInt((User u) -> -score(u)).thenComparing(u -> u.username)).skip(r.i("offset", 0)).limit(BLOCK)
					.map(u -> m("username", u.username, "fullname", u.fullname, "score", score(u), "rank", rank(u), "user_img", u.img)).toList());
		}
		if (r.is("POST", "/search/hashtag/*/#")) {
			String tag = hashtagIds.entrySet().stream().filter(e -> e.getValue() == r.n(1)).map(Map.Entry::getKey).findFirst().orElse(r.a(0).toLowerCase());
			return postPage(r, me(r), posts(p -> lower(p.hashtags).contains(tag)), p -> p.time);
		}
		if (r.is("POST", "/search/hashtag/**")) {
			String q = r.a(0).replace("#", "").toLowerCase();
			long f = r.l("date_filter", Long.MAX_VALUE);
			Map<String, Long> freq = posts(p -> p.time <= f).stream().flatMap(p -> lower(p.hashtags).stream())
					.filter(h -> h.contains(q)).collect(Collectors.groupingBy(h -> h, Collectors.counting()));
			return data(freq.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
					.skip(r.i("offset", 0)).limit(BLOCK).map(e -> m("id", hashtagIds.get(e.getKey()), "hashtag", e.getKey(), "frequency", e.getValue())).toList());
		}
		if (r.is("POST", "/search/**")) {
			List<String> words = Stream.of(r.a(0).toLowerCase().split("[_\\s]+")).filter(w -> !w.isEmpty()).toList();
			return postPage(r, me(r), posts(p -> {
				String text = (p.title + " " + p.content + " " + p.location + " " + String.join(" ", p.hashtags) + " " + String.join(" ", p.tags)).toLowerCase();
				return words.stream().allMatch(text::contains);
			}), p -> p.time);
		}
		if (r.is("GET", "/settings")) {
			User u = auth(r);
			return data(userJson(u, u, true));
		}
		if (r.is("GET", "/contests")) {
			return data(contests.stream().limit(r.i("limit", 100)).map(c -> contestJson(c, List.of())).toList());
		}
		if (r.is("GET", "/contest/#")) {
			Contest c = contest(r.n(0));
			User v = me(r);
			return data(contestJson(c, leaders(c).stream().limit(100).map(l -> leadJson(l, v)).toList()));
		}
		if (r.is("GET", "/contest/#/leaders")) {
			User v = me(r);
			return data(leaders(contest(r.n(0))).stream().skip(r.i("offset", 0)).limit(r.i("limit", 100)).map(l -> leadJson(l, v)).toList());
		}
		if (r.is("POST", "/invites")) return invite(r, auth(r));
		throw new Fail(404, "Not found");
	}

	private Ans register(Req r) {
		String name = r.p("username", "").trim().toLowerCase(), email = r.p("email", "").trim().toLowerCase();
		if (!name.matches(USERNAME)) throw new Fail(400, "Invalid username");
		if (!email.matches(EMAIL)) throw new Fail(400, "Invalid email");
		if (byUsername(name) != null) throw new Fail(409, "That username is taken");
		if (byEmail(email) != null) throw new Fail(409, "That email is already registered");
		User u = new User();
		u.username = name;
		u.email = email;
		password(u, r.p("password", ""));
		u.id = ++ids;
		users.put(u.id, u);
		return json(201, m("data", userJson(u, u, true)));
	}

	/** The phone step of a new account: a code texted to the phone, then checked; the account is then signed in. */
	private Ans verifyPhone(Req r) {
		User u = find(r.p("username", ""));
		if (u == null || !u.hash.equals(sha(u.salt + r.p("password", "")))) throw new Fail(403, "Wrong username or password");
		String phone = r.p("phone", "").replaceAll("\\D", "");
		if (!phone.matches("\\d{10}")) throw new Fail(400, "Enter a 10 digit phone number");
		if (byPhone(phone) != null && byPhone(phone) != u) throw new Fail(409, "That phone number is already registered");
		if (r.seg[1].equals("resend_verify")) {
			phoneCodes.put(u.id, phone + " " + code(phone));
			return data(m("phone", phone));
		}
		if (!(phone + " " + r.p("code", "").trim()).equals(phoneCodes.get(u.id))) throw new Fail(400, "Wrong verification code");
		phoneCodes.remove(u.id);
		u.phone = phone;
		if (u.vuid == 0) u.vuid = ++vuids;
		return login(u, r.p("password", ""), "");
	}

	private Ans login(User u, String password, String objectid) {
		if (u == null || !u.hash.equals(sha(u.salt + password))) throw new Fail(403, "Wrong username or password");
		link(objectid, u);
		return data(m("type", "user", "new_user", u.username.isEmpty(), "vuid", u.vuid, "email", u.email, "token", token(u),
				"refresh", "", "expires_at", "", "username", u.username));
	}

	private Ans updateUser(Req r, User u) {
		if (r.files.containsKey("image")) u.img = store(r.files.get("image"));
		if (r.has("username") && !r.p("username", "").trim().toLowerCase().equals(u.username)) {
			String name = r.p("username", "").trim().toLowerCase();
			if (!u.username.isEmpty()) throw new Fail(400, "A username can't be changed");
			if (!name.matches(USERNAME)) throw new Fail(400, "Invalid username");
			if (byUsername(name) != null) throw new Fail(409, "That username is taken");
			u.username = name;
		}
		if (r.has("email") && !r.p("email", "").trim().toLowerCase().equals(u.email)) {
			String email = r.p("email", "").trim().toLowerCase();
			if (!email.matches(EMAIL)) throw new Fail(400, "Invalid email");
			if (byEmail(email) != null) throw new Fail(409, "That email is already registered");
			u.email = email;
		}
		if (r.has("fullname")) u.fullname = r.p("fullname", "").trim();
		if (r.has("bio")) u.bio = r.p("bio", "").trim();
		if (r.has("website")) u.website = r.p("website", "").trim();
		if (r.has("location")) u.location = r.p("location", "").trim();
		for (String k : u.privacy.keySet()) if (r.has("privacy[" + k + "]")) u.privacy.put(k, r.i("privacy[" + k + "]", 0) != 0 ? 1 : 0);
		return data(userJson(u, u, true));
	}

	private Ans usernameCheck(String name) {
		boolean valid = name.matches(USERNAME), free = valid && byUsername(name) == null;
		List<String> suggestions = new ArrayList<>();
		for (int i = 1; valid && !free && suggestions.size() < 3; i++) {
			String s = name.substring(0, Math.min(name.length(), 20 - String.valueOf(i).length())) + i;
			if (byUsername(s) == null) suggestions.add(s);
		}
		return data(m("username", name, "available", free, "suggestions", suggestions));
	}

	private Ans profile(Req r, User u, User viewer) {
		boolean own = r.seg.length == 1;
		List<Post> mine = posts(p -> p.uid == u.id && (own || p.anon == 0));
		return data(m("posts", mine.stream().limit(BLOCK).map(p -> postJson(p, viewer)).toList(), "user", userJson(u, viewer, true)));
	}

	private Ans follow(User me, User u, boolean on) {
		if (me.id == u.id) throw new Fail(400, "You can't follow yourself");
		if (!on) me.following.remove(u.id);
		else if (!me.following.containsKey(u.id)) {
			me.following.put(u.id, now());
			notify(me.id, u.id, "started following you", "user", me.id);
		}
		return data(m("is_following", on ? 1 : 0, "num_followers", followers(u)));
	}

	private Ans users(Req r, List<User> l, User viewer) {
		return data(l.stream().skip(r.i("offset", 0)).limit(BLOCK).map(u -> userJson(u, viewer, false)).toList());
	}

	private Ans newPost(Req r, User u) {
		int left = postsLeft(u);
		if (left <= 0) throw new Fail(403, "You've reached your post quota for the day");
		if (r.p("title", "").trim().isEmpty()) throw new Fail(400, "A post needs a title");
		Post p = fill(new Post(), r, true);
		p.id = ++ids;
		p.uid = u.id;
		posts.put(p.id, p);
		for (String t : p.tags) if (!t.equals(u.username)) notify(p.anon == 1 ? 0 : u.id, byUsername(t).id, "tagged you in a post", "post", p.id);
		// "remaining" counts this post too: the client subtracts one before showing it.
		return json(201, m("id", p.id, "remaining", left));
	}

	/** Copies the fields a post or draft request carries; posts get their tags cleaned up. */
	private Post fill(Post p, Req r, boolean post) {
		p.time = now();
		if (r.has("title")) p.title = r.p("title", "").trim();
		if (r.has("content")) p.content = r.p("content", "").trim();
		if (r.has("location")) p.location = r.p("location", "").trim();
		if (r.has("anonymous")) p.anon = r.i("anonymous", 0) == 1 ? 1 : 0;
		if (r.has("hashtags")) p.hashtags = r.all("hashtags").stream().map(h -> post ? h.replace("#", "").trim() : h.trim()).filter(h -> !h.isEmpty()).distinct().collect(Collectors.toList());
		if (r.has("tags")) p.tags = r.all("tags").stream().map(t -> post ? t.replace("@", "").trim().toLowerCase() : t.trim()).filter(t -> !t.isEmpty()).distinct()
				.filter(t -> !post || byUsername(t) != null && byUsername(t).privacy.get("p_taggable") != 0).collect(Collectors.toList());
		if (post) for (String h : lower(p.hashtags)) hashtagIds.computeIfAbsent(h, k -> ++ids);
		if (r.files.containsKey("image")) {
			p.img = p.thumb = store(r.files.get("image"));
		} else if (r.has("full_img")) {
			p.img = r.p("full_img", "");
			p.thumb = r.p("thumb_img", p.img);
		}
		Image i = images.get(p.img.substring(p.img.lastIndexOf('/') + 1));
		if (i != null && p.img.startsWith(url() + "/images/")) {
			int g = BigInteger.valueOf(i.w()).gcd(BigInteger.valueOf(i.h())).intValue();
			p.w = i.w() / g;
			p.h = i.h() / g;
		}
		return p;
	}

	private Ans comment(Req r, User u, Post p) {
		String text = r.p("comment", "").trim();
		if (text.isEmpty()) throw new Fail(400, "A comment can't be empty");
		Comment c = new Comment(++ids, u.id, text, now());
		p.comments.add(c);
		notify(u.id, p.uid, "commented on your post", "post", p.id);
		for (String t : r.p("tags", "[]").replaceAll("[\\[\\]@]", "").split(",")) {
			User x = byUsername(t.trim().toLowerCase());
			if (x != null && x.id != p.uid) notify(u.id, x.id, "mentioned you in a comment", "post", p.id);
		}
		return data(commentJson(c));
	}

	private Ans invite(Req r, User u) {
		JsonArray contacts = r.json == null || !r.json.has("contacts") ? null : r.json.getAsJsonArray("contacts");
		if (contacts == null || contacts.isEmpty()) throw new Fail(400, "No contacts");
		if (u.invite == null) u.invite = random(8);
		for (JsonElement e : contacts) {
			// The invitation goes out by SMS; its log line stands for it.
			System.out.println("INVITE " + s(e.getAsJsonObject(), "phone").replaceAll("[^0-9+]", "") + " " + url() + "/web/invite/" + u.invite);
		}
		return data(m("invited", contacts.size()));
	}

	// ---- VUID accounts root ----

	private Ans vuid(Req r) {
		if (r.is("POST", "/user")) {
			String phone = r.p("phone", "").replaceAll("\\D", "");
			if (!phone.matches("\\d{10}")) throw new Fail(400, "Enter a 10 digit phone number");
			if (byPhone(phone) != null) throw new Fail(409, "That phone number is already registered");
			User u = new User();
			u.phone = phone;
			password(u, r.p("password", ""));
			Pending pd = new Pending(random(16), u);
			pending.put(pd.token, pd);
			return sendCode(pd);
		}
		if (r.is("POST", "/user/verify/phone") || r.is("POST", "/user/verify/phone/resend_code")) {
			Pending pd = pending.get(r.p("verification_token", ""));
			if (pd == null) throw new Fail(404, "Unknown verification token");
			if (r.seg.length == 4) return sendCode(pd);
			if (!pd.code.equals(r.p("code", "").trim())) throw new Fail(400, "Wrong verification code");
			if (byPhone(pd.user.phone) != null) throw new Fail(409, "That phone number is already registered");
			pending.remove(pd.token);
			User u = pd.user;
			u.id = ++ids;
			u.vuid = ++vuids;
			users.put(u.id, u);
			return data(m("vuid", u.vuid, "phone", u.phone, "authentication_code", authCode(u)));
		}
		if (r.is("POST", "/user/login")) {
			User u = find(r.p("username", ""));
			if (u == null || !u.hash.equals(sha(u.salt + r.p("password", "")))) throw new Fail(403, "Wrong VUID, email or password");
			return data(m("authentication_code", authCode(u)));
		}
		throw new Fail(404, "Not found");
	}

	private Ans sendCode(Pending pd) {
		pd.code = code(pd.user.phone);
		return data(m("verification_token", pd.token));
	}

	/** A new code "texted" to a phone: the log line stands for the SMS. */
	private String code(String phone) {
		String c = String.format("%06d", rnd.nextInt(1_000_000));
		lastCodes.put(phone, c);
		System.out.println("VERIFY " + phone + " " + c);
		return c;
	}

	// ---- notifications root ----

	private Ans notifications(Req r) {
		if (r.is("POST", "/installations")) {
			JsonObject o = r.json == null ? new JsonObject() : r.json;
			o.addProperty("id", String.valueOf(++ids));
			installations.put(o.get("id").getAsString(), o);
			return json(200, o);
		}
		if (r.is("GET", "/installations/*")) {
			JsonObject o = installations.get(r.a(0));
			if (o == null) throw new Fail(404, "No such installation");
			return json(200, o);
		}
		if (r.is("PUT", "/installations/*")) {
			JsonObject o = installations.get(r.a(0));
			if (o == null) throw new Fail(404, "No such installation");
			if (r.json != null) r.json.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
			o.addProperty("id", r.a(0));
			return json(200, o);
		}
		// Without a login there are no notifications to read (the app asks in its "Try" mode too).
		User u = me(r);
		List<Notif> mine = notifs.stream().filter(n -> u != null && n.dst == u.id && n.status != 3).toList();
		if (r.is("POST", "/snotifications/feed")) {
			long f = r.l("date_filter", Long.MAX_VALUE);
			List<Map<String, Object>> page = mine.stream().filter(n -> n.time <= f).sorted(Comparator.comparingLong((Notif n) -> -n.time))
					.skip(r.i("offset", 0)).limit(BLOCK).map(this::notifJson).toList();
			// The app takes a page without data as the end of the list (and, first, as "no notifications").
			return data(page.isEmpty() ? null : page);
		}
		if (r.is("GET", "/snotifications/unseen/count")) return data(m("count", mine.stream().filter(n -> n.status == 0).count()));
		if (r.is("PUT", "/snotifications/unseen/refresh")) {
			mine.stream().filter(n -> n.status == 0).forEach(n -> n.status = 1);
			return none();
		}
		if (r.is("PUT", "/snotifications")) {
			int status = r.i("status", 0);
			auth(r);
			if (status != 2 && status != 3) throw new Fail(400, "status must be 2 (read) or 3 (archived)");
			mine.stream().filter(n -> n.id.equals(r.p("id", ""))).findFirst().orElseThrow(() -> new Fail(404, "No such notification")).status = status;
			return none();
		}
		throw new Fail(404, "Not found");
	}

	private void notify(int src, int dst, String text, String action, int cmid) {
		if (src == dst || !users.containsKey(dst)) return;
		Notif n = new Notif();
		n.id = String.valueOf(++ids);
		n.src = src;
		n.dst = dst;
		n.text = text;
		n.action = action;
		n.cmid = cmid;
		n.time = now();
		notifs.add(n);
	}

	// ---- web pages ----

	private Ans web(Req r) {
		if (r.is("GET", "/post/#")) {
			Post p = posts.get(r.n(0));
			if (p == null) return html(404, "Post not found", "<p>This post was deleted or never existed.</p>");
			return html(200, p.title, "<p>by " + esc(p.anon == 1 ? "Anonymous" : "@" + users.get(p.uid).username) + "</p>"
					+ (p.img.isEmpty() ? "" : "<img style=\"max-width:100%\" src=\"" + esc(p.img) + "\">")
					+ "<p>" + esc(p.content) + "</p><p>" + p.likes.size() + " likes, " + p.comments.size() + " comments</p>");
		}
		if (r.is("GET", "/invite/*")) {
			User u = users.values().stream().filter(x -> r.a(0).equals(x.invite)).findFirst().orElse(null);
			if (u == null) return html(404, "Invite not found", "<p>This invite link is not valid.</p>");
			return html(200, "You're invited", "<p>" + esc(u.username.isEmpty() ? "A friend" : "@" + u.username) + " invites you to join. Get the app and sign up with your phone number.</p>");
		}
		if (r.is("GET", "/accounts/forgot_password")) return html(200, "Forgot password", "<form method=\"post\"><p>Username, email or VUID</p>"
				+ "<input name=\"user\"><button type=\"submit\">Send reset link</button></form>");
		if (r.is("POST", "/accounts/forgot_password")) {
			User u = find(r.p("user", "").trim());
			if (u != null) {
				String key = random(16);
				resetKeys.put(key, u.id);
				System.out.println("RESET " + (u.email.isEmpty() ? u.phone : u.email) + " " + url() + "/web/accounts/password_reset?key=" + key);
			}
			return html(200, "Check your inbox", "<p>If that account exists, a link to reset its password is on its way.</p>");
		}
		if (r.is("GET", "/accounts/password_reset")) {
			String key = r.p("key", "");
			if (!resetKeys.containsKey(key)) {
				if (r.token == null || !tokens.containsKey(r.token)) return html(401, "Reset password", "<p>This link is not valid. Log in to the app first.</p>");
				resetKeys.put(key = random(16), tokens.get(r.token));
			}
			return html(200, "Reset password", "<form method=\"post\"><input type=\"hidden\" name=\"key\" value=\"" + key + "\">"
					+ "<p>New password</p><input type=\"password\" name=\"password\"><p>Again</p><input type=\"password\" name=\"confirm\">"
					+ "<p><button type=\"submit\">Change password</button></p></form>");
		}
		if (r.is("POST", "/accounts/password_reset")) {
			Integer id = resetKeys.get(r.p("key", ""));
			String pw = r.p("password", "");
			if (id == null) return html(400, "Reset password", "<p>This link is not valid any more.</p>");
			if (pw.length() < 8 || pw.length() > 64 || !pw.equals(r.p("confirm", "")))
				return html(400, "Reset password", "<p>The passwords must match and have 8 to 64 characters. Go back and try again.</p>");
			resetKeys.remove(r.p("key", ""));
			password(users.get(id), sha(pw));
			return html(200, "Password changed", "<p>Your password was changed. Log in with the new one.</p>");
		}
		return html(404, "Not found", "<p>There is no such page.</p>");
	}

	// ---- JSON views ----

	private Map<String, Object> postJson(Post p, User v) {
		User o = users.get(p.uid);
		boolean anon = p.anon == 1;
		int vid = v == null ? 0 : v.id;
		List<Map<String, Object>> likes = p.likes.entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder())).limit(3)
				.map(e -> likeJson(e.getKey(), e.getValue())).toList();
		List<Map<String, Object>> comments = p.comments.stream().sorted(Comparator.comparingLong(c -> -c.time())).limit(3).map(this::commentJson).toList();
		return m("id", p.id, "title", p.title, "username", anon ? "Anonymous" : o.username, "uid", anon ? 0 : o.id, "location", p.location,
				"date", sec(p.time), "thumb_img", p.thumb, "full_img", p.img, "content", p.content, "hashtags", p.hashtags, "tags", p.tags,
				"spotlighted", spotlighted(p) ? 1 : 0, "can_delete", vid == p.uid ? 1 : 0, "is_tagged", v != null && p.tags.contains(v.username),
				"media", media(p), "is_following", !anon && v != null && v.following.containsKey(o.id) ? 1 : 0, "user_img", anon ? "" : o.img,
				"highlight", anon ? 0 : highlight(o), "activity", m("likes", m("liked", p.likes.containsKey(vid) ? 1 : 0, "num_likes", p.likes.size(), "sample", likes),
						"comments", m("num_comments", p.comments.size(), "sample", comments), "num_shares", p.shares.size(), "reported", p.reports.contains(vid) ? 1 : 0));
	}

	private Map<String, Object> draftJson(Post d) {
		return m("id", d.id, "anonymous", d.anon, "title", d.title, "location", d.location, "content", d.content, "date", sec(d.time),
				"thumb_img", d.thumb, "full_img", d.img, "hashtags", d.hashtags, "tags", d.tags, "media", media(d));
	}

	private List<Object> media(Post p) {
		return p.img.isEmpty() ? List.of() : List.of(m("type", "image", "url", p.img, "aspect_ratio", m("x", p.w, "y", p.h)));
	}

	private Map<String, Object> likeJson(int uid, long time) {
		User u = users.get(uid);
		return m("username", u.username, "fullname", u.fullname, "date", sec(time), "user_img", u.img);
	}

	private Map<String, Object> commentJson(Comment c) {
		User u = users.get(c.uid());
		return m("id", c.id(), "content", c.text(), "username", u.username, "user_img", u.img, "date", sec(c.time()));
	}

	private Map<String, Object> userJson(User u, User v, boolean full) {
		boolean self = v != null && v.id == u.id;
		Map<String, Object> j = m("id", u.id, "username", u.username, "fullname", u.fullname, "vuid", self || u.privacy.get("p_vuid") != 0 ? u.vuid : 0,
				"email", self || u.privacy.get("p_email") != 0 ? u.email : "", "user_img", u.img, "website", u.website, "location", u.location, "bio", u.bio,
				"is_following", v != null && v.following.containsKey(u.id) ? 1 : 0, "num_following", u.following.size(), "num_followers", followers(u),
				"highlight", highlight(u), "score", score(u), "rank", rank(u));
		if (full) {
			j.put("privacy", u.privacy);
			// A badge for every ended contest the user won.
			j.put("badges", contests.stream().filter(c -> c.end() < now() / 1000 && leaders(c).stream().findFirst().filter(l -> l.uid() == u.id).isPresent())
					.map(Contest::id).toList());
			j.put("contestsData", contests.isEmpty() ? List.of(m("rank", -1, "score", 0)) : contests.stream().map(c -> {
				List<Lead> ls = leaders(c);
				Lead l = ls.stream().filter(x -> x.uid() == u.id).findFirst().orElse(null);
				return m("rank", l == null ? -1 : ls.indexOf(l) + 1, "score", l == null ? 0 : l.score(), "contest", contestJson(c, List.of()));
			}).toList());
		}
		return j;
	}

	private Map<String, Object> notifJson(Notif n) {
		User s = users.get(n.src);
		String name = s == null ? "Anonymous" : s.username;
		return m("id", n.id, "srcuid", n.src, "srcusername", name, "dstuid", n.dst, "cmid", n.cmid, "type", List.of(n.text, name), "status", n.status,
				"date", Instant.ofEpochMilli(n.time).toString(), "srcimg", s == null ? "" : s.img, "timestamp", sec(n.time), "action", n.action);
	}

	private Map<String, Object> contestJson(Contest c, List<?> leaders) {
		return m("id", c.id(), "label", c.label(), "ends", (int) c.end(), "type", c.type(), "length", (c.end() - c.start()) / 86400 + " days",
				"title", c.title(), "prize_text", c.prize(), "leaders", leaders, "left_header", c.left(), "right_header", c.right(), "img", c.img());
	}

	private Map<String, Object> leadJson(Lead l, User v) {
		User u = users.get(l.uid());
		return m("uid", u.id, "name", u.username, "score", l.score(), "user_img", u.img, "postid", l.postid(),
				"is_following", v != null && v.following.containsKey(u.id) ? 1 : 0);
	}

	// ---- computed values ----

	/** Contest standings from the posts and the likes made within its dates: per post or per user. */
	private List<Lead> leaders(Contest c) {
		long s = c.start() * 1000, e = c.end() * 1000;
		List<Lead> out = new ArrayList<>();
		for (Post p : posts(p -> p.anon == 0 && p.time >= s && p.time <= e && (c.hashtag().isEmpty() || lower(p.hashtags).contains(c.hashtag()))))
			out.add(new Lead(p.uid, c.type().equals("post") ? p.id : 0, (int) p.likes.values().stream().filter(t -> t >= s && t <= e).count(), p.time));
		if (!c.type().equals("post"))
			out = out.stream().collect(Collectors.groupingBy(Lead::uid, LinkedHashMap::new, Collectors.toList())).values().stream()
					.map(ls -> new Lead(ls.get(0).uid(), 0, ls.stream().mapToInt(Lead::score).sum(), ls.stream().mapToLong(Lead::time).min().orElse(0)))
					.collect(Collectors.toList());
		out.sort(Comparator.comparingInt((Lead l) -> -l.score()).thenComparingLong(Lead::time));
		return out;
	}

	/** 1 when the user leads a running contest. */
	private int highlight(User u) {
		long t = now() / 1000;
		return contests.stream().anyMatch(c -> c.start() <= t && t <= c.end() && leaders(c).stream().findFirst().filter(l -> l.uid() == u.id && l.score() > 0).isPresent()) ? 1 : 0;
	}

	private int score(User u) {
		return posts.values().stream().filter(p -> p.uid == u.id && p.anon == 0).mapToInt(p -> p.likes.size()).sum();
	}

	private int rank(User u) {
		int s = score(u);
		return 1 + (int) users.values().stream().filter(x -> score(x) > s).count();
	}

	private int followers(User u) {
		return (int) users.values().stream().filter(x -> x.following.containsKey(u.id)).count();
	}

	private boolean spotlighted(Post p) { return p.likes.size() >= SPOTLIGHT_LIKES; }

	private int postsLeft(User u) {
		long day = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return QUOTA - (int) posts.values().stream().filter(p -> p.uid == u.id && p.time >= day).count();
	}

	/** Posts matching a test, newest first. */
	private List<Post> posts(Predicate<Post> test) {
		return posts.values().stream().filter(test).sorted(Comparator.comparingLong((Post p) -> -p.time).thenComparingInt(p -> -p.id)).toList();
	}

	/** A page of posts, ordered and filtered (date_filter, epoch ms) by the given time. */
	private Ans postPage(Req r, User v, List<Post> l, ToLongFunction<Post> time) {
		long f = r.l("date_filter", Long.MAX_VALUE);
		return data(l.stream().filter(p -> time.applyAsLong(p) <= f).sorted(Comparator.comparingLong(p -> -time.applyAsLong(p)))
				.skip(r.i("offset", 0)).limit(BLOCK).map(p -> postJson(p, v)).toList());
	}

	// ---- lookups and helpers ----

	private User me(Req r) {
		if (r.token == null || r.token.isEmpty()) return null;
		Integer id = tokens.get(r.token);
		if (id == null) throw new Fail(401, "Session expired");
		return users.get(id);
	}

	private User auth(Req r) {
		User u = me(r);
		if (u == null) throw new Fail(401, "Log in first");
		return u;
	}

	/** A user by the id a person types: email, VUID or phone number (digits), or username. */
	private User find(String id) {
		String s = id.trim().toLowerCase();
		if (s.contains("@")) return byEmail(s);
		if (s.matches("\\d+")) return users.values().stream().filter(u -> String.valueOf(u.vuid).equals(s) || u.phone.equals(s)).findFirst().orElse(null);
		return byUsername(s);
	}

	private User byUsername(String name) {
		return name.isEmpty() ? null : users.values().stream().filter(u -> u.username.equals(name)).findFirst().orElse(null);
	}

	private User byEmail(String email) {
		return users.values().stream().filter(u -> !u.email.isEmpty() && u.email.equals(email)).findFirst().orElse(null);
	}

	private User byPhone(String phone) {
		return users.values().stream().filter(u -> u.phone.equals(phone)).findFirst().orElse(null);
	}

	private User byName(String name) {
		User u = byUsername(name.toLowerCase());
		if (u == null) throw new Fail(404, "User not found");
		return u;
	}

	private User user(int id) {
		User u = users.get(id);
		if (u == null) throw new Fail(404, "User not found");
		return u;
	}

	private Post post(int id) {
		Post p = posts.get(id);
		if (p == null) throw new Fail(404, "Post not found");
		return p;
	}

	private Contest contest(int id) {
		return contests.stream().filter(c -> c.id() == id).findFirst().orElseThrow(() -> new Fail(404, "Contest not found"));
	}

	/** Stores an uploaded image and answers its URL; its size gives the post's aspect ratio. */
	private String store(Upload f) {
		int w = 1, h = 1;
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(f.data()));
			if (img != null) {
				w = img.getWidth();
				h = img.getHeight();
			}
		} catch (IOException ignored) {
		}
		String name = ++ids + (f.type().equals("image/png") ? ".png" : ".jpg");
		images.put(name, new Image(f.type(), f.data(), w, h));
		return url() + "/images/" + name;
	}

	/** The client sends SHA-256 hex of the password; it is kept salted and hashed again. */
	private void password(User u, String clientHash) {
		if (!clientHash.matches("[0-9a-f]{64}")) throw new Fail(400, "Invalid password");
		u.salt = random(16);
		u.hash = sha(u.salt + clientHash);
	}

	private void link(String installation, User u) {
		JsonObject o = installations.get(installation);
		if (o != null) o.addProperty("userId", String.valueOf(u.id));
	}

	private String token(User u) {
		String t = random(24);
		tokens.put(t, u.id);
		return t;
	}

	private String authCode(User u) {
		String c = random(16);
		authCodes.put(c, u.id);
		return c;
	}

	private String random(int bytes) {
		byte[] b = new byte[bytes];
		rnd.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	static String sha(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String s(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

	static String sec(long ms) { return String.valueOf(ms / 1000); }

	static long now() { return System.currentTimeMillis(); }

	static List<String> lower(List<String> l) { return l.stream().map(String::toLowerCase).toList(); }
}
