/*
 * Parses a paging Link header into first, next, last and prev URLs, keeping "" for any that are
 * absent; only the next URL is exposed.
 */
package com.solnonia.vtlib.network;

import android.text.TextUtils;
import android.util.Log;

public class PageLinks {

    private String firstLink = "";
    private String lastLink = "";
    private String nextLink = "";
    private String prevLink = "";
    private boolean hasLinks;

    // parses an HTTP Link header into its first/last/next/prev links
    public PageLinks(String link) {
        if (TextUtils.isEmpty(link)) {
            hasLinks = false;
        } else {
            // Splits on commas that are not followed by a ">" before any "<", so a comma inside a
            // bracketed URL does not break the entry.
            String[] linkArray = link.split(",(?![^<>]*>)");

            for (String l : linkArray) {
                String[] partArray = l.split(";");

                // An entry with parameters besides rel has more than two parts and is skipped with
                // a warning.
                if (partArray.length != 2) {
                    Log.w(PageLinks.class.getSimpleName(), "Invalid Link: " + l);
                } else {
                    String linkPart = partArray[0].trim();
                    String rev = partArray[1].trim();

                    //check links for proper format
                    if (linkPart.length() < 2 || !rev.startsWith("rel=\"")) {
                        Log.w(PageLinks.class.getSimpleName(), "Invalid Link: " + l);
                        continue;
                    }

                    // Drops the first and last characters, the enclosing angle brackets. For <u2>;
                    // rel="next" this gives ref "u2", and the next line gives rel "next".
                    String ref = linkPart.substring(1, linkPart.length() - 1);
                    String rel = rev.split("=")[1].replace("\"", "");

                    // A later entry with the same rel overwrites an earlier one; unknown rel
                    // values are only logged.
                    switch (rel) {
                        case "first":
                            firstLink = ref;
                            break;
                        case "next":
                            nextLink = ref;
                            break;
                        case "last":
                            lastLink = ref;
                            break;
                        case "prev":
                            prevLink = ref;
                            break;
                        default:
                            Log.w(PageLinks.class.getSimpleName(), String.format("Invalid Link: %s; rel = %s", l, rel));
                            break;
                    }
                }
            }

            // True when at least one of the four links was found, so a header made only of invalid
            // entries leaves it false.
            hasLinks = !firstLink.isEmpty() || !nextLink.isEmpty() || !lastLink.isEmpty() || !prevLink.isEmpty();
        }
    }

    public String getNextLink() {
        return nextLink;
    }
}
