package ru.rentelor.browser.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Drives the app as a user does: launched from its launcher intent, with the real store underneath.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String A = "https://m.youtube.com/watch?v=a";
    private static final String B = "https://m.youtube.com/watch?v=b";
    private static final int OPEN = 0, RENAME = 1, UP = 2, DOWN = 3, SHARE = 4, DELETE = 5;

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startLoadsYouTubeAndBookmarksIt() throws Exception {
        MainActivity activity = launch();
        assertEquals("https://m.youtube.com/", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("☆ В любимые", activity.bookmarkButton.getText().toString());
        activity.bookmarkButton.performClick();
        assertEquals("★ В любимых", activity.bookmarkButton.getText().toString());
        assertEquals("https://m.youtube.com/", store().all().get(0).url);
    }

    @Test
    public void bookmarkKeepsOneEntryAndButtonFollowsLoadedPage() throws Exception {
        MainActivity activity = launch();
        visit(activity, A);
        activity.bookmarkButton.performClick();
        activity.bookmarkButton.performClick();
        assertEquals(1, store().all().size());
        visit(activity, B);
        assertEquals("☆ В любимые", activity.bookmarkButton.getText().toString());
        visit(activity, A);
        assertEquals("★ В любимых", activity.bookmarkButton.getText().toString());
    }

    @Test
    public void libraryListsNewestFirstAndSearchesTitleAndUrl() throws Exception {
        seed();
        ListView list = list(openLibrary(launch()));
        assertEquals(List.of("Другая песня", "Song One"), titles(list));
        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        assertEquals("Song One", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(A, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        search(list, "SONG ONE");
        assertEquals(List.of("Song One"), titles(list));
        search(list, "V=B");
        assertEquals(List.of("Другая песня"), titles(list));
        search(list, "  ");
        assertEquals(2, titles(list).size());
    }

    @Test
    public void tapAndOpenLoadTheBookmark() throws Exception {
        seed();
        MainActivity activity = launch();
        AlertDialog library = openLibrary(activity);
        list(library).performItemClick(null, 1, 0);
        assertEquals(A, shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(library.isShowing());
        act(list(openLibrary(activity)), 0, OPEN);
        assertEquals(B, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void renameKeepsFilterAndBlankFallsBackToUrl() throws Exception {
        seed();
        ListView list = list(openLibrary(launch()));
        search(list, "v=a");
        act(list, 0, RENAME);
        answer("Новое имя");
        assertEquals(List.of("Новое имя"), titles(list));
        act(list, 0, RENAME);
        answer("   ");
        assertEquals(List.of(A), titles(list));
    }

    @Test
    public void moveSwapsNeighboursAndStopsAtEnds() throws Exception {
        seed();
        ListView list = list(openLibrary(launch()));
        act(list, 1, UP);
        assertEquals(List.of("Song One", "Другая песня"), titles(list));
        act(list, 0, UP);
        act(list, 1, DOWN);
        assertEquals(List.of("Song One", "Другая песня"), titles(list));
        act(list, 0, DOWN);
        assertEquals("Другая песня", store().all().get(0).title);
    }

    @Test
    public void shareOpensChooserWithTitleAndUrl() throws Exception {
        seed();
        MainActivity activity = launch();
        act(list(openLibrary(activity)), 1, SHARE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Song One\n" + A, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteAsksThenRemovesAndRefreshesButton() throws Exception {
        seed();
        MainActivity activity = launch();
        visit(activity, A);
        assertEquals("★ В любимых", activity.bookmarkButton.getText().toString());
        ListView list = list(openLibrary(activity));
        act(list, 1, DELETE);
        assertEquals(2, store().all().size());
        answer(null);
        assertEquals(List.of("Другая песня"), titles(list));
        assertEquals("☆ В любимые", activity.bookmarkButton.getText().toString());
    }

    @Test
    public void bookmarksSurviveRestartAsOneJsonArray() throws Exception {
        launch().bookmarkButton.performClick();
        String stored = context.getSharedPreferences("track_bookmarks", Context.MODE_PRIVATE)
                .getString("items", "");
        assertTrue(stored.startsWith("[{"));
        assertEquals("https://m.youtube.com/", store().all().get(0).url);
    }

    @Test
    public void storeRules() {
        BookmarkStore store = store();
        assertEquals("Song", store.add("  Song - YouTube ", A).title);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertEquals(B, store.add(" ", B).title);
        assertEquals("Song", store.add("Other", A).title);
        assertEquals(2, store.all().size());
    }

    @Test
    public void storedListLoading() {
        context.getSharedPreferences("track_bookmarks", Context.MODE_PRIVATE).edit()
                .putString("items", "[{\"id\":1,\"title\":\"t\",\"url\":\"u\"}]").commit();
        assertEquals(0L, store().all().get(0).createdAt);
        context.getSharedPreferences("track_bookmarks", Context.MODE_PRIVATE).edit()
                .putString("items", "[{\"id\":1,\"title\":\"t\",\"url\":\"u\"},{\"id\":2}]").commit();
        assertTrue(store().all().isEmpty());
    }

    private MainActivity launch() throws ClassNotFoundException {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("ru.rentelor.browser.pro");
        Class<? extends MainActivity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(MainActivity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private BookmarkStore store() {
        return new BookmarkStore(context);
    }

    /** A is saved first, so B is the newest. */
    private void seed() {
        BookmarkStore store = store();
        store.add("Song One - YouTube", A);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        store.add("Другая песня", B);
    }

    private static void visit(MainActivity activity, String url) {
        shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks();
        activity.webView.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog openLibrary(MainActivity activity) {
        ((ViewGroup) activity.bookmarkButton.getParent()).getChildAt(1).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ListView list(AlertDialog library) {
        return (ListView) ((ViewGroup) shadowOf(library).getView()).getChildAt(1);
    }

    private static void search(ListView list, String query) {
        ((EditText) ((ViewGroup) list.getParent()).getChildAt(0)).setText(query);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TrackBookmark) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    /** Long-presses a row and picks an item of its menu. */
    private static void act(ListView list, int row, int action) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the latest dialog's field, if given, and presses its positive button. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
