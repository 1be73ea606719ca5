/*
 * Tests the parsers behind the login popups. BBCodeParser turns tags into Android spans and
 * removes the tags from the text. AnnouncementData splits text into titled paragraphs. ZoneData
 * reads the zone picker's JSON, filling defaults and skipping entries that are not objects. Group
 * lookup for the preselected zone is checked with small traced examples.
 */
package com.privotix.unityplugin.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.privotix.unityplugin.login.data.AnnouncementData;
import com.privotix.unityplugin.login.data.ZoneData;
import com.privotix.unityplugin.login.richtext.BBCodeParser;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** What the popups and the zone picker read: BBCode, announcements and the zone JSON. */
@RunWith(RobolectricTestRunner.class)
public class LoginDataTest {

    /**
     * Asserts that exactly one span of the given type covers the character at that index and
     * returns it, so each check pins a style to one word.
     */
    private static <T> T span(Spanned text, int at, Class<T> type) {
        T[] spans = text.getSpans(at, at + 1, type);
        assertEquals(type.getSimpleName() + " at " + at, 1, spans.length);
        return spans[0];
    }

    @Test
    public void bbCodeTagsBecomeSpansOverTheirTextAndGoAway() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpannableStringBuilder text = BBCodeParser.parse(
                "[b]Bold[/b] [i]it[/i] [u]under[/u] [url=https://a.test/x]link[/url] [00ff00]green[-]", activity);

        // Once the tags are gone the words sit at Bold 0, it 5, under 8, link 14 and green 19,
        // which are the offsets checked below.
        assertEquals("Bold it under link green", text.toString());
        assertEquals(Typeface.BOLD, span(text, 0, StyleSpan.class).getStyle());
        assertEquals(Typeface.ITALIC, span(text, 5, StyleSpan.class).getStyle());
        span(text, 8, UnderlineSpan.class);
        // A six-digit hex tag becomes a fully opaque colour, so 00ff00 gives 0xFF00FF00.
        assertEquals(0xFF00FF00, span(text, 19, ForegroundColorSpan.class).getForegroundColor());
        // No colour span reaches back over the text before green, so the span ends at its own
        // words.
        assertEquals(0, text.getSpans(0, 18, ForegroundColorSpan.class).length);
        // Clicking the link span, even with a null view, starts a VIEW intent for the tag's URL.
        span(text, 14, ClickableSpan.class).onClick(null);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://a.test/x", open.getDataString());
    }

    @Test
    public void bbCodeLeavesEmptyUnclosedAndUnknownTagsAsTheyAre() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("", BBCodeParser.parse("", app).toString());
        // Holds an unclosed [b], a six-letter tag that is not hex together with its [-], and an
        // [url=] with no address or closing tag. All of them stay in the text as written.
        SpannableStringBuilder text = BBCodeParser.parse("[b]open [zzzzzz]x[-] [url=]y", app);
        assertEquals("[b]open [zzzzzz]x[-] [url=]y", text.toString());
        // Asking for Object catches spans of every type, so this proves no span at all was added.
        assertEquals(0, text.getSpans(0, text.length(), Object.class).length);
    }

    @Test
    public void announcementSplitsParagraphsIntoTitlesAndContents() {
        // [p] gives three paragraphs. In "A[t] one[n] two " the title is A and the content is "one
        // two", with the [n] dropped and the ends trimmed. "plain" has no [t], so its title is
        // empty. "T[t]" has a title and no content.
        AnnouncementData data = AnnouncementData.parseFromString("A[t] one[n] two [p]plain[p]T[t]");
        assertEquals(Arrays.asList("A", "", "T"), data.getTitles());
        assertEquals(Arrays.asList("one two", "plain", ""), data.getContents());

        // Even empty text yields one paragraph, with an empty title and empty content.
        AnnouncementData empty = AnnouncementData.parseFromString("");
        assertEquals(Arrays.asList(""), empty.getTitles());
        assertEquals(Arrays.asList(""), empty.getContents());
    }

    @Test
    public void zoneDataTakesDefaultsSkipsNonObjectsAndRejectsWhatIsNoObject() throws Exception {
        // The 5 in g and the 3 in z are not objects and are skipped. The group lacks g_id and n,
        // so it gets 0 and "". The zone with s of 2 cannot be selected, while the empty zone, with
        // no s, can.
        ZoneData data = ZoneData.parseFromString("{\"skip\":{\"v\":1},\"g\":[{\"z\":[{}, 3, {\"i\":7,\"s\":2}]}, 5]}");
        assertEquals(1, data.getGroups().size());
        ZoneData.ZoneGroup group = data.getGroups().get(0);
        assertEquals(0, group.id);
        assertEquals("", group.name);
        assertEquals(2, group.zones.size());
        assertTrue(group.zones.get(0).isSelectable());
        assertFalse(group.zones.get(1).isSelectable());
        // A ticked toggle without its label is not shown.
        assertTrue(data.isSkipTutorialChecked());
        assertFalse(data.hasSkipTutorial());

        // "[]" is valid JSON but an array, and "" is not JSON at all; each must throw.
        for (String bad : new String[] {"not json", "[]", ""}) {
            try {
                ZoneData.parseFromString(bad);
                fail(bad);
            } catch (JSONException expected) {
                // the text is no JSON object
            }
        }
        // The provider keeps an empty picker for text it cannot read.
        LogicDataProvider provider = new LogicDataProvider();
        // Unreadable text is swallowed here, and the cached picker data is left empty.
        provider.cacheZoneSelect("Pick", "not json");
        assertTrue(provider.getZone_select_data().isEmpty());
    }

    @Test
    public void selectedGroupIsFoundByItsIdThenByTheZoneElseTheFirst() throws Exception {
        // Group 5 holds zone 3, and group 7 holds zones 3 and 9.
        String groups = "\"g\":[{\"g_id\":5,\"z\":[{\"i\":3}]},{\"g_id\":7,\"z\":[{\"i\":3},{\"i\":9}]}]";
        // g_id 7 exists, so its index, 1, is used.
        assertEquals(1, ZoneData.parseFromString("{\"sel\":{\"g_id\":7,\"i\":3}," + groups + "}").findSelectedGroupIndex());
        // No group has id 8, so the zone decides: zone 9 is only in group 7, at index 1.
        assertEquals(1, ZoneData.parseFromString("{\"sel\":{\"g_id\":8,\"i\":9}," + groups + "}").findSelectedGroupIndex());
        // With no g_id, zone 3 is first found in group 5, at index 0.
        assertEquals(0, ZoneData.parseFromString("{\"sel\":{\"i\":3}," + groups + "}").findSelectedGroupIndex());
        // Neither id 8 nor zone 4 matches, so the first group, index 0, is used.
        assertEquals(0, ZoneData.parseFromString("{\"sel\":{\"g_id\":8,\"i\":4}," + groups + "}").findSelectedGroupIndex());
    }
}
