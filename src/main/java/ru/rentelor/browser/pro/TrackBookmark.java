package ru.rentelor.browser.pro;

/**
 * One saved page. The title is not final because BookmarkStore.rename changes it in place.
 */
final class TrackBookmark {
    final long id;
    String title;
    final String url;
    final long createdAt;

    TrackBookmark(long id, String title, String url, long createdAt) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.createdAt = createdAt;
    }
}
