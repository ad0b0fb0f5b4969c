package co.callavan.xstats.web;

import co.callavan.xstats.XStats;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes the {@code site/} folder in the plugin's data folder — the website, ready to copy
 * to any static host, with a {@code config.json} naming the API it reads from.
 */
public final class Export {

  private Export() {}

  /** Write the website and return where it went. */
  public static Path run(XStats plugin) throws IOException {
    // Files in site/ are rewritten on every run. Stale copies of names no longer in Site.names()
    // are left in place.
    var site = plugin.getDataFolder().toPath().resolve("site");
    Files.createDirectories(site);
    for (var file : Site.names()) {
      Files.write(site.resolve(file), Site.read(plugin.getClass().getClassLoader(), file));
    }
    Files.writeString(
        site.resolve("config.json"),
        new Json().object().field("api", api(plugin)).end() + "\n",
        StandardCharsets.UTF_8);
    return site;
  }

  /** The API that config.json names: web.public-url without trailing slashes, or "" for none. */
  public static String api(XStats plugin) {
    var api = plugin.config().web().publicUrl().strip();
    // Any public URL that is not a plain http(s) address without whitespace, quotes, angle
    // brackets or backslashes becomes "", so config.json names no API.
    if (!api.matches("https?://[^\\s\"'<>\\\\]+")) api = "";
    while (api.endsWith("/")) api = api.substring(0, api.length() - 1);
    return api;
  }
}
