package com.teltaria.spotlight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import backend.Backend;

import co.vuid.spotlight.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.teltaria.networking.WebAppConnector;
import com.teltaria.volleyhelper.ImageCacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** Starts the backend replacement where NetworkConfig points, and waits for the app's answers. */
public final class TestSupport {
	private static Backend backend;

	public static synchronized Backend backend() {
		if (backend == null) {
			backend = Backend.start(URI.create(System.getProperty("spotlight.backend")).getPort());
		}
		return backend;
	}

	/** Steps of a test, which may throw. */
	public interface Steps {
		void run() throws Exception;
	}

	/** Runs the steps while the backend replacement answers nothing, as when the phone has lost its connection. */
	public static void offline(Steps steps) {
		backend().offline = true;
		try {
			steps.run();
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			backend().offline = false;
		}
	}

	/** Sends a form to the backend replacement as another client would; answers the JSON's "data". */
	public static JsonObject call(String method, String path, String token, String... form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + path).openConnection();
			c.setRequestMethod(method);
			if (token != null) c.setRequestProperty("X-Spotlight-Auth", token);
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			if (form.length > 0) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			if (c.getResponseCode() >= 300) throw new AssertionError(method + " " + path + ": " + c.getResponseCode());
			JsonObject answer = new Gson().fromJson(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8), JsonObject.class);
			return answer == null || !answer.has("data") ? answer : answer.getAsJsonObject("data");
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** A username that no other test has taken. */
	public static String name(String prefix) {
		return prefix + System.nanoTime() % 100000;
	}

	/** The backend's id of the token's user. */
	public static int id(String token) {
		return call("GET", "/profile", token).getAsJsonObject("user").get("id").getAsInt();
	}

	/** Registers a user with the backend replacement and answers its token. */
	public static String register(String username) {
		call("POST", "/user", null, "username", username, "email", username + "@example.com", "password", com.teltaria.util.Constants.hashPassword("password1"));
		return call("POST", "/account/login", null, "data[user]", username, "data[password]", com.teltaria.util.Constants.hashPassword("password1")).get("token").getAsString();
	}

	/** Registers a user and keeps the session as a login does. */
	public static String signIn(String username) {
		String token = register(username);
		JsonObject me = call("GET", "/profile", token).getAsJsonObject("user");
		PreferenceManager.getDefaultSharedPreferences(SpotlightApp.getContext()).edit().putString("SPOTLIGHT.TOKEN", token)
				.putString("username", username).putInt("USER_ID", me.get("id").getAsInt()).apply();
		SpotlightApp.AuthToken = token;
		return token;
	}

	/** Runs the main looper until the condition holds: Volley and AsyncTask answer from their own threads. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), screen);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of the shown text views under a view, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out;
	}

	/** Gives the token's user a profile photo, uploaded as the app uploads one. */
	public static void photo(String token) {
		assertEquals(200, (int) WebAppConnector.multipartPutFile("/user", new ArrayList<>(), picture("photo.jpg", 0xff000000).getPath(), token).status_code);
	}

	/** A small JPEG of one colour in the app's cache folder. */
	public static File picture(String name, int color) {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		return f;
	}

	/** Opens the screen, which the user leaves and comes back to before any answer came. */
	public static <T extends Activity> ActivityController<T> leftAndBack(Class<T> screen, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), screen);
		return Robolectric.buildActivity(screen, intent).create().start().postCreate(null).resume().pause().stop().restart().resume().visible();
	}

	/**
	 * A list scrolled fast, its photos no longer in memory: a row asks for the photo of the first item
	 * that has one, is reused at once for the first item without one, and another row shows the first
	 * item again. When that row has the photo, the reused row still shows the placeholder.
	 */
	public static void assertReusedRowKeepsItsPlaceholder(AdapterView<?> list, int image, Function<Object, String> photo) {
		int pictured = -1, plain = -1;
		for (int i = list.getCount() - 1; i >= 0; i--) {
			Object item = list.getAdapter().getItem(i);
			if (item != null && photo.apply(item).isEmpty()) plain = i;
			else if (item != null) pictured = i;
		}
		ImageCacheManager.init();
		View reused = list.getAdapter().getView(pictured, null, list);
		list.getAdapter().getView(plain, reused, list);
		ImageView again = list.getAdapter().getView(pictured, null, list).findViewById(image);
		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(again.getDrawable()).getCreatedFromResId() != R.drawable.profile_placeholder;
		});
		assertEquals(R.drawable.profile_placeholder, shadowOf(((ImageView) reused.findViewById(image)).getDrawable()).getCreatedFromResId());
	}
}
