package com.daldeza.samy.util;

import android.text.Html;
import android.util.Log;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlUtil
{
    private static final String TAG = HtmlUtil.class.getSimpleName();

    /**
     * Images whose src holds the marker "#expviewbase64#" are dropped; returns the whole reparsed
     * document.
     */
    public static String ReplaceImgTagsWithImageData(String html)
    {
        Document doc = Jsoup.parse(html);

        Elements images = doc.select("img");

        for (Element img : images)
        {
            String url = img.attr("src");

            // Removal does not stop the loop, so a removed image may still be logged below.
            if (url.contains("#expviewbase64#"))
            {
                img.remove();
            }
            if (!url.startsWith("data:"))
                Log.i(TAG, "GOT IMAGE URL" + url);
        }

        return doc.toString();
    }

    /**
     * Inserts a device-width viewport tag as the last child of head; Jsoup always builds a head.
     */
    public static String addViewPort(String html)
    {

        Document doc = Jsoup.parse(html);

        Elements head = doc.select("head");
        Element headElement = head.first();
        Element lastChild = headElement.children().last();

        // An empty head has no child to insert after, so the tag is appended instead.
        if (lastChild != null)
            lastChild.after("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\">");
        else
            headElement.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\">");

        return doc.toString();
    }

    /**
     * Returns the text of all ".titlebar" elements joined and trimmed; empty if none match.
     */
    public static String GetRatingTitle(String html)
    {
        Document doc = Jsoup.parse(html);

        //  Select the title bars having class "titlebar".
        Elements titleBarSelection = doc.select(".titlebar");

        //  Return HTML content of the title bars as a normal string.
        String rating_title = Html.fromHtml(titleBarSelection.html()).toString();

        return rating_title.trim();
    }

    /**
     * Returns the text of all "p.block" paragraphs joined and trimmed; empty if none match.
     */
    public static String GetRatingSubline(String html)
    {
        Document doc = Jsoup.parse(html);

        //  Select the paragraphs having class "block".
        Elements blockSelection = doc.select("p.block");

        //  Return HTML content of these paragraphs as a normal string.
        String rating_subline = Html.fromHtml(blockSelection.html()).toString();

        return rating_subline.trim();
    }

    /**
     * Returns the strings "true" or "false", not a boolean; a form with no text counts as "false".
     */
    public static String GetRatingStatus(String html)
    {
        Document doc = Jsoup.parse(html);

        //  Select the forms.
        Elements formSelection = doc.select("form");

        if (formSelection != null && formSelection.hasText())
        {
            // the ratings still needs to be entered
            return "true";
        }
        else
        {
            // the ratings are already entered
            return "false";
        }
    }

    // Turns spans into font tags and moves an inline color style into the color attribute.
    public static String replaceSpanWithFont(String html)
    {
        Document doc = Jsoup.parse(html);

        Elements spans = doc.select("span");

        // Renaming the whole selection at once keeps each element in the list for the loop below.
        spans.tagName("font");
        for (Element span : spans)
        {
            String style = span.attr("style");
            Log.e(TAG, "Style: " + style);
            if (style.contains("color"))
            {
                // Only a style of the exact form "color: #hex;" reduces to the bare color; any
                // other style text stays in the value.
                String color = style.replaceAll("color: (#[a-fA-F0-9]+);", "$1");
                span.attr("color", color);
                span.removeAttr("style");
            }
        }
        return doc.toString();
    }

    /**
     * Plain text replace of "width:320px"; the spaced form "width: 320px" is not matched.
     */
    public static String ResponsiveHeaderbar(String html)
    {
        try
        {
            String find_str = "width:320px";
            String repl_str = "width: 100%";
            return html.replace(find_str, repl_str);
        }
        catch (Exception e)
        {

        }
        // Reached only when replace throws, for example on a null html.
        return html;
    }
}
