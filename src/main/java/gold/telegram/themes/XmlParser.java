/*
 * Turns an XML stream into a list of Theme objects with Android's pull parser, with namespace
 * processing off. parse moves the parser onto the root element and calls readThemes, which walks
 * the root's children and sends each theme element to readEntry. readEntry sends each known child
 * tag to a small reader that requires matching start and end tags around readText. Unknown
 * elements at either level go to skip, which tracks nesting depth. Each reader is entered on its
 * START_TAG and leaves the parser on the matching END_TAG, which is what lets the outer loops keep
 * going.
 */
package gold.telegram.themes;

import android.util.Xml;

import gold.telegram.themes.objects.Theme;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
    private static final String TAG = "XmlParser";
    // We don't use namespaces

    private static final String ns = null;

    private String readCat(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Same shape as the other single-field readers: require throws XmlPullParserException if
        // the parser is not on a cat start tag on entry, or not on its end tag after readText.
        parser.require(XmlPullParser.START_TAG, ns, "cat");
        String cat = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "cat");
        return cat;
    }

    private String readCountToday(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "today");
        String today = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "today");
        return today;
    }

    private String readCountTotal(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "total");
        String total = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "total");
        return total;
    }

    private String readDate(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "date");
        String date = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "date");
        return date;
    }

    // Parses the contents of a theme entry. Known tags are handed off to their respective
    // "read" methods for processing. Otherwise, skips the tag.
    private Theme readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "theme");

        // Fields with no child element stay null, so a theme without a rate child yields a Theme
        // built with a null rate; a repeated child tag overwrites the earlier value.
        String title = null;
        String date = null;
        String version = null;
        String wp = null;
        String cat = null;
        String total = null;
        String today = null;
        String rate = null;

        // The first END_TAG seen at this level is theme's own end tag, because every reader and
        // skip consumes through its child's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and whitespace between child elements are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                title = readTitle(parser);
            } else if (name.equals("date")) {
                date = readDate(parser);
            } else if (name.equals("version")) {
                version = readVersion(parser);
            } else if (name.equals("total")) {
                total = readCountTotal(parser);
            } else if (name.equals("today")) {
                today = readCountToday(parser);
            } else if (name.equals("rate")) {
                rate = readRate(parser);
            } else if (name.equals("wp")) {
                wp = readWP(parser);
            } else if (name.equals("cat")) {
                cat = readCat(parser);
            } else {
                skip(parser);
            }
        }
        return new Theme(title, date, version, wp, cat, total, today, rate);
    }

    private String readRate(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "rate");
        String rate = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "rate");
        return rate;
    }

    // Extracts the text value of the current tag.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Returns an empty string, not null, for an element with no text such as an empty rate
        // element: next lands directly on END_TAG and nothing more is consumed. When there is
        // text, nextTag moves past it onto the end tag so the caller's require check passes.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private List<Theme> readThemes(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        List<Theme> entries = new ArrayList<>();

        // The parser must already be on the root start tag, which parse sets up with nextTag.
        parser.require(XmlPullParser.START_TAG, ns, "themes");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Starts by looking for the theme tag
            String name = parser.getName();
            // Non-theme children of the root are skipped whole, so their nested tags never reach
            // readEntry.
            if (name.equals("theme")) {
                entries.add(readEntry(parser));
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "title");
        return title;
    }

    private String readVersion(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "version");
        String version = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "version");
        return version;
    }

    private String readWP(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "wp");
        String wp = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "wp");
        return wp;
    }

    /**
     * Consumes the current element and all its descendants. depth starts at 1 for the start tag
     * already under the cursor. For a, containing an empty b, the events are start b (2), end b
     * (1), end a (0), which leaves the parser on a's end tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            // Starting anywhere but on a start tag would throw off the depth count, so the method
            // fails at once.
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    // Reads XML from stream, parses it, and returns a list of entries. The list contains
    // information about each theme.
    public List<Theme> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the tag name as written, so the
            // comparisons use the literal tag text.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream itself.
            parser.setInput(in, null);
            // nextTag skips the prolog and whitespace and stops on the root start tag; it throws
            // if the first content is not a tag.
            parser.nextTag();
            return readThemes(parser);
        } finally {
            // The stream is closed whether parsing returns or throws, so callers must not reuse
            // it.
            in.close();
        }
    }
}
