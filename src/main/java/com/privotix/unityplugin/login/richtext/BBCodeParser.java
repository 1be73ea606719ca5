/*
 * Turns a string with a small BBCode-like markup into styled Android text. parse copies the input
 * into a SpannableStringBuilder and runs one pass per tag kind in a fixed order: bold, italic,
 * underline, link, color. Each pass finds a tag pair with a regex, attaches a span to the enclosed
 * text, deletes the tag markers, and restarts matching on the shortened builder until no match
 * remains. All passes edit the same builder, so spans placed by an earlier pass move along as
 * later passes delete characters. Errors inside a pass are swallowed and logged only when
 * Utile.isDebug() is true, and any tags not yet handled stay as literal text.
 */
package com.privotix.unityplugin.login.richtext;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;

import com.privotix.unityplugin.Utile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BBCodeParser {
    public static final String TAG = "BBCodeParser";

    // Supported tags: [b]bold[/b], [i]italic[/i], [u]underline[/u],
    // [url=target]link text[/url] and [RRGGBB]colored[-].
    public static SpannableStringBuilder parse(String plain, Context context) {
        SpannableStringBuilder text = new SpannableStringBuilder(plain);

        // (?s) lets . match newlines, so a tag pair may cross lines; the lazy .*? pairs each
        // opener with the nearest closer, so "[b]a[/b][b]c[/b]" gives two matches, not one
        // covering both.
        parseTag(text, "(?s)\\[b\\](.*?)\\[/b\\]", new StyleSpan(Typeface.BOLD));
        parseTag(text, "(?s)\\[i\\](.*?)\\[/i\\]", new StyleSpan(Typeface.ITALIC));
        parseUnderlineTag(text, "(?s)\\[u\\](.*?)\\[/u\\]");
        parseUrlTag(text, "(?s)\\[url=(.*?)\\](.*?)\\[/url\\]", context);
        // Color tags take exactly six hex digits; "[fff]" or "[ff0000ff]" do not match and are
        // left as text.
        parseColorTag(text, "(?s)\\[([a-fA-F0-9]{6})\\](.*?)\\[-\\]");

        return text;
    }

    /**
     * Attaches formattedKey's style to each tag body and strips a three-character opener and a
     * four-character closer, so it fits only single-letter tags such as [b] and [i].
     */
    private static void parseTag(SpannableStringBuilder text, String regexPattern, Object formattedKey) {
        try {
            Pattern p = Pattern.compile(regexPattern);
            Matcher m = p.matcher(text);

            while( m.find() ) {
                Object copyFormattedKey;

                // A span object can only be attached once, so style spans are copied per match
                if( formattedKey instanceof StyleSpan ) {
                    copyFormattedKey = new StyleSpan(((StyleSpan)formattedKey).getStyle());
                } else {
                    copyFormattedKey = formattedKey;
                }

                // Worked example: "a[b]xy[/b]c" matches 1..10 with body 4..6; the span goes on
                // 4..6, the closer 6..10 is removed first so the opener's offsets stay valid, then
                // 1..4 is removed, leaving "axyc" with the span shifted to 1..3.
                text.setSpan(copyFormattedKey, m.start(1), m.end(1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.replace(m.end(0)-4, m.end(0), "");
                text.replace(m.start(0), m.start(0)+3, "");

                // The builder has changed length, so matching restarts from the beginning; bodies
                // already handled no longer carry tags and are not matched again.
                m = p.matcher(text);
            }
        } catch (Throwable e) {
            // On failure the loop stops; tags already handled stay converted and the rest remain
            // literal.
            if (Utile.isDebug()) {
                Log.d(TAG, "parseTag, Exception:" + e.toString());
            }
        }
    }

    /**
     * Same strip-and-restart loop as parseTag, with a new UnderlineSpan for each match.
     */
    private static void parseUnderlineTag(SpannableStringBuilder text, String regexPattern) {
        try {
            Pattern p = Pattern.compile(regexPattern);
            Matcher m = p.matcher(text);

            while( m.find() ) {
                text.setSpan(new UnderlineSpan(), m.start(1), m.end(1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.replace(m.end(0)-4, m.end(0), "");
                text.replace(m.start(0), m.start(0)+3, "");

                m = p.matcher(text);
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Log.d(TAG, "parseUnderlineTag, Exception:" + e.toString());
            }
        }
    }

    /**
     * Group 1 is the link target and group 2 the visible text; the whole tag is replaced by the
     * visible text.
     */
    private static void parseUrlTag(SpannableStringBuilder text, String regexPattern, final Context context) {
        try {
            Pattern p = Pattern.compile(regexPattern);
            Matcher m = p.matcher(text);

            while (m.find()) {
                // The target is copied into a String before the builder is edited, and this
                // match's click handler captures it.
                final String url = text.subSequence(m.start(1), m.end(1)).toString();
                int textStart = m.start(2);
                int textEnd = m.end(2);

                ClickableSpan clickable = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // With a null context the link text is still marked but clicks do nothing;
                        // a failure to start the view activity is caught below.
                        if (context != null) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                context.startActivity(intent);
                            } catch (Throwable e) {
                                if (Utile.isDebug()) {
                                    Log.d(TAG, "parseUrlTag, onClick, Exception:" + e.toString());
                                }
                            }
                        }
                    }
                };

                text.setSpan(clickable, textStart, textEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Replaces the whole match with a subsequence of the builder holding the link
                // text, so "[url=x]go[/url]" becomes "go".
                text.replace(m.start(), m.end(), text.subSequence(textStart, textEnd));

                m = p.matcher(text);
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Log.d(TAG, "parseUrlTag, Exception:" + e.toString());
            }
        }
    }

    private static void parseColorTag(SpannableStringBuilder text, String regexPattern) {
        try {
            Pattern p = Pattern.compile(regexPattern);
            Matcher m = p.matcher(text);

            while (m.find()) {

                // The regex guarantees group 1 is six hex digits, so "#" plus the group is a
                // #RRGGBB value that Color.parseColor accepts.
                int color = Color.parseColor("#" + m.group(1));

                text.setSpan(new ForegroundColorSpan(color), m.start(2), m.end(2), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The three-character "[-]" closer is removed first; the opener is then removed by
                // its length, six digits plus two brackets, which is 8 characters for "[ff0000]".
                text.replace(m.end(0)-3, m.end(0), "");
                text.replace(m.start(0), m.start(0)+m.group(1).length()+2, "");

                m = p.matcher(text);
            }
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Log.d(TAG, "parseColorTag, Exception:" + e.toString());
            }
        }
    }
}
