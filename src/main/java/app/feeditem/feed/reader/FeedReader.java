/*
 * Fetches a feed's link with a conditional GET and, on a 200, parses the document's items straight
 * into the Feed. read owns the connection and maps every outcome to a ReadResult. parse walks the
 * XML once, keyed on the local names that each subclass supplies through rootName and itemName, so
 * one walk serves RSS 2.0, RSS 1.0 and Atom. parseDate and parseDuration turn element text into
 * values and give null for text they cannot read.
 */
package app.feeditem.feed.reader;

import android.content.Context;
import android.util.Xml;

import app.feeditem.util.Logger;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads a feed's link over HTTP and parses it. The stored Etag and Last-Modified go with the
 * request; a 304 answer is NoChange. A document whose root is not the reader's format is Failed.
 */
public abstract class FeedReader {

    /**
     * parseDate tries these in this order, and the first pattern that parses the start of the text
     * wins, since DateFormat.parse(String) need not use the whole text.
     */
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd"};

    protected final Context context;

    protected FeedReader(Context context) {
        this.context = context;
    }

    /** The local name of the format's root element. */
    protected abstract String rootName();

    /** The local name of the format's item element. */
    protected abstract String itemName();

    public ReadResult read(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (feed.getEtag() != null) {
                // Sending the stored validators lets the server answer 304 with no body when
                // nothing has changed.
                connection.setRequestProperty("If-None-Match", feed.getEtag());
            }
            if (feed.getLastModified() != null) {
                connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ReadResult(ReadResult.Status.NoChange, null);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new ReadResult(ReadResult.Status.Failed, null);
            }
            try (InputStream in = connection.getInputStream()) {
                if (!parse(in, feed)) {
                    return new ReadResult(ReadResult.Status.Failed, null);
                }
            }
            // Validators are stored only after a successful parse; a header the answer lacks comes
            // back null and clears the stored value.
            feed.setEtag(connection.getHeaderField("ETag"));
            feed.setLastModified(connection.getHeaderField("Last-Modified"));
            return new ReadResult(ReadResult.Status.Success, feed);
        } catch (Exception e) {
            Logger.error(e);
            return new ReadResult(ReadResult.Status.Failed, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean parse(InputStream in, Feed feed) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getName returns local names, so a prefixed element such as
        // content:encoded arrives as encoded.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        // Moves to the root element; a root with any other local name makes read return Failed.
        parser.nextTag();
        if (!rootName().equals(parser.getName())) {
            return false;
        }
        List<FeedItem> items = new ArrayList<>();
        FeedItem item = null;
        String channelTitle = null;
        // inAuthor marks being inside an author element that has child elements. inImage marks the
        // channel image, whose own title must not become the feed title.
        boolean inAuthor = false;
        boolean inImage = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            // Elements read with nextText are consumed through their end tag, so they never reach
            // this branch.
            if (event == XmlPullParser.END_TAG) {
                if (itemName().equals(name) && item != null) {
                    if (item.getGuid() == null) {
                        // An item with no guid, id or about attribute still gets a guid this way
                        // when it has a link.
                        item.setGuid(item.getLink());
                    }
                    items.add(item);
                    item = null;
                } else if ("author".equals(name)) {
                    inAuthor = false;
                } else if ("image".equals(name)) {
                    inImage = false;
                }
                continue;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (itemName().equals(name)) {
                item = new FeedItem();
                // The about attribute, present on RSS 1.0 items, becomes the first guid; a later
                // guid or id element replaces it.
                item.setGuid(parser.getAttributeValue(null, "about"));
                continue;
            }
            // Outside an item, only the channel image URL and the first title outside the image
            // are read.
            if (item == null) {
                if ("image".equals(name)) {
                    inImage = true;
                } else if ("url".equals(name) && inImage) {
                    feed.setImageLink(parser.nextText().trim());
                } else if ("title".equals(name) && channelTitle == null && !inImage) {
                    channelTitle = parser.nextText().trim();
                }
                continue;
            }
            switch (name) {
                case "title":
                    item.setTitle(parser.nextText().trim());
                    break;
                case "link":
                    // RSS links hold their URL as text, while Atom links carry it in href. Only
                    // enclosure, alternate or rel-less links are used, so rel self is ignored.
                    String href = parser.getAttributeValue(null, "href");
                    String rel = parser.getAttributeValue(null, "rel");
                    if (href == null) {
                        item.setLink(parser.nextText().trim());
                    } else if ("enclosure".equals(rel)) {
                        item.setEnclosureLink(href);
                        item.setEnclosureType(parser.getAttributeValue(null, "type"));
                    } else if (rel == null || "alternate".equals(rel)) {
                        item.setLink(href);
                    }
                    break;
                case "description":
                case "summary":
                case "content":
                case "encoded":
                    String text = parser.nextText().trim();
                    // The first non-empty text among these four elements wins, so an item with
                    // both summary and content keeps whichever comes first.
                    if (item.getDescription() == null || item.getDescription().isEmpty()) {
                        item.setDescription(text);
                    }
                    break;
                case "author":
                    // An author in no namespace is read as plain text; a namespaced one holds a
                    // name child, which inAuthor picks up.
                    if (parser.getNamespace().isEmpty()) {
                        item.setAuthor(parser.nextText().trim());
                    } else {
                        inAuthor = true;
                    }
                    break;
                case "name":
                case "creator":
                    // A creator element always sets the author, while a name counts only inside an
                    // author element; the last one read wins.
                    if (inAuthor || "creator".equals(name)) {
                        item.setAuthor(parser.nextText().trim());
                    }
                    break;
                case "pubDate":
                case "published":
                case "updated":
                case "date":
                    // The first date that parses is kept; text that parses to null leaves the slot
                    // open for a later date element.
                    Date date = parseDate(parser.nextText().trim());
                    if (item.getPubDate() == null) {
                        item.setPubDate(date);
                    }
                    break;
                case "guid":
                case "id":
                    item.setGuid(parser.nextText().trim());
                    break;
                case "enclosure":
                    item.setEnclosureLink(parser.getAttributeValue(null, "url"));
                    item.setEnclosureType(parser.getAttributeValue(null, "type"));
                    break;
                case "duration":
                    item.setEnclosureDuration(parseDuration(parser.nextText().trim()));
                    break;
                case "thumbnail":
                    item.setThumbnailUrl(parser.getAttributeValue(null, "url"));
                    break;
                default:
                    break;
            }
        }
        // The feed's title and item list are replaced outright, with null when no channel title
        // was found.
        feed.setTitle(channelTitle);
        feed.setFeedItems(items);
        return true;
    }

    static Date parseDate(String text) {
        for (String format : DATE_FORMATS) {
            try {
                // A new formatter is made per call because SimpleDateFormat keeps state and must
                // not be shared between threads. Locale.US lets English day and month names parse
                // whatever the device locale.
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException ignored) {
                // try the next format
            }
        }
        return null;
    }

    /** "1:02:03", "02:03" or seconds, in seconds. */
    static Integer parseDuration(String text) {
        try {
            int seconds = 0;
            for (String part : text.split(":")) {
                // Each colon-separated part multiplies the running total by 60 before adding:
                // "1:02:03" gives (1×60+2)×60+3 = 3723, and "02:03" gives 123. An empty or
                // non-numeric part gives null.
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
