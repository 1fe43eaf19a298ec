// Stand-in for the Paper API (stubs/): only the colour-code translation that KeyAll calls.
package org.bukkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatColor {

    private ChatColor() {
    }

    /** Turns altColorChar followed by a colour or format code into the section sign and the code. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        Matcher codes = Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-orx])",
                Pattern.CASE_INSENSITIVE).matcher(textToTranslate);
        StringBuilder out = new StringBuilder();
        while (codes.find()) {
            codes.appendReplacement(out, "\u00a7" + codes.group(1).toLowerCase());
        }
        return codes.appendTail(out).toString();
    }
}
