/*
 * Drives the upload screen for each service button against local servers held in the static
 * services field. setUp routes this JVM's HTTP and HTTPS traffic through the services' proxy port
 * and writes a picture whose path goes into settings.uploadUrl. Each test opens
 * WebuploaderActivity from the final screen, answers its dialogs in the order the screen shows
 * them, signs in by fetching and posting the sign-in form itself, and then checks what the
 * services stored. The services object is built only once per JVM, so its albums, photos and texts
 * pile up across tests. For that reason the checks read the entry just added: the last one, or the
 * one keyed by a new album id.
 */
package com.torsaria.dofcamera;

import static com.torsaria.dofcamera.PicturesPreviewTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.PhotoServicesStandIn;

/**
 * Uploads from the final screen's service buttons to the stand-in of the photo services, which the
 * test JVM reaches as its HTTP and HTTPS proxy, trusting its certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Static, so it survives between test methods; the null check in setUp builds and registers it
     * only on the first run.
     */
    static PhotoServicesStandIn services;
    File picture;
    byte[] bytes;
    AppSettings settings;

    @Before
    public void setUp() throws Exception {
        AppStartTest.newProcess();
        if (services == null) {
            services = new PhotoServicesStandIn(new File("target"));
            // Registers the app's own keys and secrets, so that the services accept its requests
            // and verify its signatures; registerApp stores a null secret, as given for Facebook
            // and Twitpic, as an empty string.
            services.registerApp(services.facebook, WebuploaderActivity.FACEBOOK_APP_ID, null);
            services.registerApp(services.flickr, WebuploaderActivity.FLICKR_KEY, WebuploaderActivity.FLICKR_SECRET);
            services.registerApp(services.google, WebuploaderActivity.GOOGLE_CLIENT_ID, WebuploaderActivity.GOOGLE_SECRET);
            services.registerApp(services.twitter, WebuploaderActivity.TWITTER_KEY, WebuploaderActivity.TWITTER_SECRET);
            services.registerApp(services.twitpic, WebuploaderActivity.TWITPIC_KEY, null);
        }
        // Both schemes point at the proxy port, so every URL connection in this JVM goes through
        // it, including the ones read() and signIn() open themselves.
        for (String scheme : new String[] { "http", "https" }) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(services.proxyPort()));
        }
        // Makes HTTPS connections that use the default socket factory trust the services'
        // self-signed certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(services.clientContext().getSocketFactory());

        // The file name upload_hdr.jpg is checked again as the Picasa Slug, and bytes is what
        // every stored photo must equal byte for byte.
        picture = PicturesPreviewTest.write(NativeImagingTest.scene(1, 0, 0), new File(PicturesPreviewTest.cameraFolder(), "upload_hdr.jpg"));
        bytes = Files.readAllBytes(picture.toPath());
        settings = AppSettings.getInstance(Robolectric.buildActivity(FinalViewActivity.class).get());
        settings.uploadUrl = picture.getPath();
    }

    /** The final screen's (hidden) button for the service, pressed. */
    static WebuploaderActivity open(int button) {
        // The activity is built from the intent the button's click started, so whatever that
        // intent carries reaches WebuploaderActivity.
        FinalViewActivity done = Robolectric.buildActivity(FinalViewActivity.class).setup().get();
        done.findViewById(button).performClick();
        Intent intent = shadowOf(done).getNextStartedActivity();
        return Robolectric.buildActivity(WebuploaderActivity.class, intent).setup().get();
    }

    static AlertDialog dialog(String text) throws Exception {
        // A dialog matches when its message starts with text or its title equals text, so callers
        // may pass just the start of a long message.
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && (String.valueOf(shadowOf(d).getMessage()).startsWith(text)
                    || String.valueOf(shadowOf(d).getTitle()).equals(text));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted, so the dialog or step that
        // follows can appear.
        ShadowLooper.idleMainLooper();
    }

    static void enter(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The auth prompt's Ok, signing in on the page the web view shows as its user would, and Ok on top. */
    static void signIn(WebuploaderActivity activity, String service) throws Exception {
        press(dialog("The " + service + " website will be opened"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        URL page = new URL(shadowOf(activity.webView).getLastLoadedUrl());
        // The hidden request field holds the path and query of the page the app opened; signIn on
        // the server side reads client_id, redirect_uri, state or oauth_token from it.
        Matcher request = Pattern.compile("name=\"request\" value=\"([^\"]*)\"").matcher(read((HttpURLConnection) page.openConnection()));
        assertTrue(request.find());
        HttpURLConnection form = (HttpURLConnection) new URL(page, "/signin").openConnection();
        // Redirects are not followed, so the 302 can be asserted and its Location, the app's
        // callback, fetched separately; that answer must start with "Signed in".
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        // Undoes the page's HTML escaping of & and " before encoding the value as a form field;
        // any user name with a non-empty password is accepted.
        form.getOutputStream().write(("request=" + URLEncoder.encode(request.group(1).replace("&amp;", "&").replace("&quot;", "\""), "UTF-8")
                + "&user=tester&password=secret").getBytes("UTF-8"));
        assertEquals(302, form.getResponseCode());
        assertTrue(read((HttpURLConnection) new URL(form.getHeaderField("Location")).openConnection()).startsWith("Signed in"));
        // Ok is pressed only after the callback has been reached, and the web view must then be
        // hidden again.
        activity.okButton.performClick();
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
    }

    static void uploaded(WebuploaderActivity activity) throws Exception {
        press(dialog("The picture has been successfully uploaded!"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    static List<byte[]> last(Map<String, List<byte[]>> photos) {
        // Iterating a Collections.synchronizedMap must hold its lock; reduce keeps the last value
        // in insertion order, and get() throws NoSuchElementException if nothing was stored.
        synchronized (photos) {
            return photos.values().stream().reduce((a, b) -> b).get();
        }
    }

    @Test
    public void facebookSignsInAddsAnAlbumAndLaterUploadsWithTheStoredToken() throws Exception {
        // a token the service no longer knows; Ok before signing in fails, a retry opens the page again
        settings.facebookToken = "revoked";
        WebuploaderActivity activity = open(R.id.fin_btnFacebook);
        press(dialog("The Facebook website will be opened"), DialogInterface.BUTTON_POSITIVE);
        // Pressing Ok while still unsigned, with a token the services don't know, must produce the
        // failure dialog, whose retry opens the page again.
        activity.okButton.performClick();
        press(dialog("Authentication failed. Try again?"), DialogInterface.BUTTON_POSITIVE);
        signIn(activity, "Facebook");
        enter(dialog("Please enter a message"), "Our holidays");
        AlertDialog albums = dialog("Select an album");
        // The first two items are fixed; item 1 asks for a new album's name.
        assertEquals(Arrays.asList("Default album", "Add new album"), Arrays.asList(shadowOf(albums).getItems()).subList(0, 2));
        shadowOf(albums).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        // The non-ASCII name checks that the album name reaches the Graph call intact in UTF-8.
        enter(dialog("Please enter a new name for the album:"), "Holidays \u00e9t\u00e9 2026");
        uploaded(activity);
        // The id the app remembers for the new album is the key under which the services stored
        // both the name and the photo.
        String album = settings.facebookLastAlbumId;
        assertEquals("Holidays \u00e9t\u00e9 2026", services.facebook.albums.get(album));
        assertArrayEquals(bytes, services.facebook.photos.get(album).get(0));
        // Index 0 holds because no other test here uploads to Facebook.
        assertEquals("Our holidays", services.facebook.texts.get(0));
        String token = settings.facebookToken;

        // the stored token is valid: straight to the message, the new album is offered and chosen
        AppStartTest.newProcess();
        // The settings are read again after newProcess, and the token stored by the first upload
        // must still be there.
        settings = AppSettings.getInstance(activity);
        assertEquals(token, settings.facebookToken);
        settings.uploadUrl = picture.getPath();
        WebuploaderActivity again = open(R.id.fin_btnFacebook);
        enter(dialog("Please enter a message"), "Once more");
        albums = dialog("Select an album");
        // Index 2 is the album made above, listed after the two fixed items.
        assertEquals("Holidays \u00e9t\u00e9 2026", shadowOf(albums).getItems()[2]);
        shadowOf(albums).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        uploaded(again);
        // Item 0, the default album, sends the photo to the "me" key rather than to an album id.
        assertArrayEquals(bytes, services.facebook.photos.get("me").get(0));
    }

    @Test
    public void flickrUploadsStraightWithoutPhotosetsAndLaterIntoAChosenOne() throws Exception {
        // A token the services don't know forces the sign-in page.
        settings.flickrToken = "revoked";
        WebuploaderActivity activity = open(R.id.fin_btnFlickr);
        signIn(activity, "Flickr");
        // The colon, comma and percent sign must survive URL encoding and OAuth signing, or the
        // services answer "invalid signature".
        enter(dialog("Please enter a message"), "Posted with Focus Camera, a test: 100%");
        uploaded(activity);
        assertArrayEquals(bytes, last(services.flickr.photos).get(0));
        // The "tester: " prefix is the user the services found behind the access token that signed
        // the upload.
        assertTrue(services.flickr.texts.contains("tester: Posted with Focus Camera, a test: 100%"));
        // The prefixes at and as are those of an access token and its secret, as opposed to the rt
        // and rs of a request token, so the exchange completed.
        assertTrue(settings.flickrToken.startsWith("at") && settings.flickrSecret.startsWith("as"));

        // with a photoset of the user's, the stored token lists it and the photo goes into it
        services.flickr.albums.put("set1", "Holidays");
        WebuploaderActivity again = open(R.id.fin_btnFlickr);
        enter(dialog("Please enter a message"), "Into the set");
        AlertDialog sets = dialog("Select an album");
        assertEquals("Holidays", shadowOf(sets).getItems()[0]);
        shadowOf(sets).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        uploaded(again);
        // addPhoto files the uploaded photo under the set's id as well as under its own id.
        assertArrayEquals(bytes, services.flickr.photos.get("set1").get(0));
        assertEquals("set1", settings.flickrLastAlbumId);
    }

    @Test
    public void picasaUploadThatFailsIsRetried() throws Exception {
        WebuploaderActivity activity = open(R.id.fin_btnPicasa);
        signIn(activity, "Picasa");
        enter(dialog("Please enter a message"), "Picasa");
        // The refresh prefix marks the token made at sign-in, which the app keeps and exchanges
        // for access tokens.
        assertTrue(settings.picasaToken.startsWith("refresh"));
        AlertDialog albums = dialog("Select an album");
        // the picture is gone when the upload starts
        assertTrue(picture.delete());
        shadowOf(albums).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        AlertDialog failed = dialog("There was an error during upload. Try again?");
        Files.write(picture.toPath(), bytes);
        press(failed, DialogInterface.BUTTON_POSITIVE);
        uploaded(activity);
        List<byte[]> stored = services.google.photos.get("default");
        assertArrayEquals(bytes, stored.get(stored.size() - 1));
        // The Slug header carries the file name, which the services keep as the text.
        assertEquals("upload_hdr.jpg", services.google.texts.get(services.google.texts.size() - 1));
    }

    @Test
    public void twitterUploadsToTwitpicAndTweetsTheShortenedMessage() throws Exception {
        WebuploaderActivity activity = open(R.id.fin_btnTwitter);
        signIn(activity, "Twitter");
        // Together with "Grüße " (6 characters), the message is 150 characters long.
        char[] longMessage = new char[144];
        Arrays.fill(longMessage, 'x');
        enter(dialog("Please enter a message"), "Gr\u00fc\u00dfe " + new String(longMessage));
        uploaded(activity);
        assertArrayEquals(bytes, last(services.twitpic.photos).get(0));
        String tweet = services.twitter.texts.get(services.twitter.texts.size() - 1);
        // The tweet must keep the umlaut and ß, cut the x's to 114, and end with a space and the
        // Twitpic link.
        assertTrue(tweet, tweet.matches("Gr\u00fc\u00dfe x{114} http://twitpic.com/\\w+"));
        // The Twitpic token carries a Twitter access token's prefix, because Twitpic checks the
        // user through a signed Twitter verify_credentials request.
        assertTrue(settings.twitPicToken.startsWith("at"));
    }
}
