// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI: only what xStats calls.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {

    /** %identifier_params%: the identifier runs to the first _. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");

    private PlaceholderAPI() {
    }

    /** Each placeholder through its expansion's onRequest; unknown ones and null answers stay as typed. */
    public static String setPlaceholders(Player player, String text) {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.enabled();
        if (papi == null) return text;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = papi.expansion(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(out).toString();
    }
}
