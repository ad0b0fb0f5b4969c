package co.callavan.xstats.web;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

/**
 * The configured TRUSTED proxies, and which header carries the client's IP.
 *
 * <p>A forwarded IP is believed ONLY from a hop named in the config. Addresses are given as
 * single IPs or as ranges.
 */
final class Proxies {

  /** The default client-IP header. */
  static final String FORWARDED_FOR = "x-forwarded-for";

  /**
   * Matches when the first bits bits of both addresses agree. Addresses of different lengths, IPv4
   * against IPv6, never match.
   */
  private record Range(byte[] address, int bits) {
    boolean contains(byte[] other) {
      if (other.length != address.length) return false;
      int whole = bits / 8;
      for (int i = 0; i < whole; i++) {
        if (address[i] != other[i]) return false;
      }
      int partial = bits % 8;
      if (partial == 0) return true;
      int mask = (0xFF << (8 - partial)) & 0xFF;
      return (address[whole] & mask) == (other[whole] & mask);
    }
  }

  /** IPv4 literals and IPv6 SHAPED ones: never a name, never a resolver call. */
  private static final java.util.regex.Pattern IPV4 =
      java.util.regex.Pattern.compile("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}");
  private static final java.util.regex.Pattern IPV6 =
      java.util.regex.Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

  private static final java.util.regex.Pattern HEADER =
      java.util.regex.Pattern.compile("[A-Za-z0-9-]{1,64}");

  private final List<Range> ranges;
  private final String header;

  private Proxies(List<Range> ranges, String header) {
    this.ranges = ranges;
    this.header = header;
  }

  static Proxies of(List<String> entries, String header, java.util.logging.Logger logger) {
    var parsed = new java.util.ArrayList<Range>();
    for (var entry : entries) {
      var text = entry.strip();
      int slash = text.indexOf('/');
      var address = literal(slash < 0 ? text : text.substring(0, slash));
      int bits = -1;
      if (address != null) {
        try {
          // A bare address covers itself alone: 32 bits for IPv4, 128 for IPv6.
          bits = slash < 0 ? address.length * 8 : Integer.parseInt(text.substring(slash + 1));
        } catch (NumberFormatException e) {
          bits = -1;
        }
      }
      // bits must lie in 0..length*8. A /0 covers every address of that family.
      if (address == null || bits < 0 || bits > address.length * 8) {
        logger.warning("config.yml: web.trusted-proxies: \"" + text
            + "\" isn't an IP address or a range such as 173.245.48.0/20; it's ignored.");
        continue;
      }
      parsed.add(new Range(address, bits));
    }
    // Only a plain header name is accepted; anything else falls back to X-Forwarded-For.
    var name = header == null ? "" : header.strip().toLowerCase(Locale.ROOT);
    if (!HEADER.matcher(name).matches()) {
      logger.warning("config.yml: web.client-ip-header: \"" + header
          + "\" isn't a header name; using X-Forwarded-For.");
      name = FORWARDED_FOR;
    }
    return new Proxies(List.copyOf(parsed), name);
  }

  /** The literal's bytes, or null. Only address literals are parsed, never names. */
  static byte[] literal(String text) {
    // The pattern check comes first, so getByName only ever parses a literal and never looks up a
    // name. The IPv6 pattern requires just one colon.
    if (text == null || !(IPV4.matcher(text).matches() || IPV6.matcher(text).matches())) return null;
    try {
      return InetAddress.getByName(text).getAddress();
    } catch (UnknownHostException | SecurityException e) {
      return null;
    }
  }

  String header() {
    return header;
  }

  boolean any() {
    return !ranges.isEmpty();
  }

  boolean trusted(byte[] peer) {
    if (peer == null) return false;
    for (var range : ranges) {
      if (range.contains(peer)) return true;
    }
    return false;
  }

  /** Whether an address literal lies in a trusted range; a hostname never does. */
  boolean trusted(String host) {
    // A hostname parses to null, and trusted(null) is false.
    return trusted(literal(host));
  }
}
