/*
 * Parses one hand-written document and checks how a theme element's child tags map onto Theme
 * fields.
 */
package gold.telegram.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import gold.telegram.themes.objects.Theme;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class XmlParserTest extends AppTestCase {

    @Test
    public void missingTagsStayNullEmptyTagsGiveEmptyAndUnknownTagsAreSkipped() throws Exception {
        // Only the direct theme child of the root is parsed; the theme nested inside header does
        // not count, so the size below is 1.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<themes>\n"
                + "  <header><theme><title>hidden.Theme</title></theme></header>\n"
                + "  <theme>\n"
                + "    <title>erin.Mist</title>\n"
                + "    <date></date>\n"
                + "    <version/>\n"
                + "    <extra><wp>9</wp><note>x</note></extra>\n"
                + "    <cat>4</cat>\n"
                + "  </theme>\n"
                + "</themes>";
        List<Theme> themes = new XmlParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, themes.size());
        Theme theme = themes.get(0);
        assertEquals("erin.Mist", theme.title);
        // An empty element and a self-closing one both give "", whereas an absent tag leaves its
        // field null.
        assertEquals("", theme.date);
        assertEquals("", theme.version);
        assertEquals("4", theme.cat);
        // wp appears only inside the unknown extra tag, so it is never assigned.
        assertNull("wp only inside an unknown tag", theme.wp);
        assertNull(theme.total);
        assertNull(theme.today);
        assertNull(theme.rate);
    }
}
