package co.callavan.xstats.core.config;

import co.callavan.xstats.core.text.Message;
import co.callavan.xstats.core.text.SoundEffect;
import co.callavan.xstats.core.text.TextStyle;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A config record as a commented YAML file. Each component is a key, its name in kebab-case
 * ({@code tablePrefix} is {@code table-prefix}), with its {@link Comment} above it.
 *
 * <p>Handles nested records, String, int, boolean, {@code List<String>}, {@code Map<String, V>}
 * (kept in the file's order), enums (any case in, lower case out), {@link Message},
 * {@link TextStyle}, {@link SoundEffect}, and any type given a {@link Codec}. A missing key takes
 * its default; a bad one takes it too, with a warning that names the key and says why.
 */
public final class ConfigSpec<C extends Record> {

    /** Text safe to write without quotes: it can't read back as a number, a boolean or null. */
    private static final Pattern PLAIN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.-]*");
    private static final Set<String> RESERVED = Set.of("true", "false", "yes", "no", "on", "off", "null");

    /** Messages are kept as their MiniMessage template; blank is the empty message. */
    private static final Codec<Message> MESSAGE = new Codec<>() {
        @Override
        public Message decode(Object raw) {
            return Message.of(raw.toString());
        }

        @Override
        public Object encode(Message value) {
            return value.template();
        }
    };

    private final Class<C> type;
    private final C defaults;
    private final List<String> header;
    private final Map<Class<?>, Codec<?>> codecs;
    private final Map<Class<?>, Object> templates;
    private final int version;

    private ConfigSpec(Builder<C> builder) {
        this.type = builder.type;
        this.defaults = builder.defaults;
        this.header = List.copyOf(builder.header);
        this.codecs = Map.copyOf(builder.codecs);
        this.templates = Map.copyOf(builder.templates);
        this.version = builder.version;
    }

    public static <C extends Record> Builder<C> builder(Class<C> type, C defaults) {
        return new Builder<>(type, defaults);
    }

    /**
     * Reads the file (absent: all defaults), warns through logger for each bad value, writes the
     * complete commented file back (creating folders), and returns the config. An unreadable file
     * (I/O or YAML syntax error) logs a warning and gives the defaults, and is then not overwritten,
     * so the owner's text isn't lost.
     */
    public C load(Path file, Logger logger) {
        String name = file.getFileName().toString();
        String old = null;
        Object root = null;
        try {
            if (Files.exists(file)) {
                old = Files.readString(file);
                root = new Yaml().load(old);
                if (root != null && !(root instanceof Map)) throw new YAMLException("it holds no keys");
            }
        } catch (IOException | YAMLException ex) {
            logger.warning(name + " couldn't be read, so every value is its default until it's fixed;"
                    + " the file is left as it is. " + ex.getMessage());
            return defaults;
        }
        Consumer<String> warn = (problem) -> logger.warning(name + ": " + problem);
        C config = type.cast(read(type, root == null ? Map.of() : root, defaults, "", null, warn));

        StringBuilder out = new StringBuilder();
        for (String line : header) comment(out, "", line);
        writeRecord(out, config, "");
        if (version > 0) out.append("\nversion: ").append(version).append('\n');
        if (!out.toString().equals(old)) {
            try {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.writeString(file, out);
            } catch (IOException ex) {
                logger.warning(name + " couldn't be written: " + ex);
            }
        }
        return config;
    }

    /** The value at {@code path}, or {@code def} with a warning when raw can't be read as type. */
    private Object read(Type type, Object raw, Object def, String path, Range range, Consumer<String> warn) {
        try {
            return decode(type, raw, def, path, range, warn);
        } catch (IllegalArgumentException bad) {
            // Sections are too long to quote back, so only a single value is shown.
            Class<?> c = rawClass(type);
            String shown = raw instanceof String text ? " \"" + text + "\""
                    : raw instanceof Map || raw instanceof List ? "" : " " + raw;
            String fallback = c.isRecord() && !codecs.containsKey(c) || c == Map.class ? "s"
                    : ": " + shownDefault(encode(c, def));
            warn.accept(path + shown + " " + bad.getMessage() + ". Using the default" + fallback + ".");
            return def;
        }
    }

    private Object decode(Type type, Object raw, Object def, String path, Range range, Consumer<String> warn) {
        Class<?> c = rawClass(type);
        @SuppressWarnings("unchecked")
        Codec<Object> codec = (Codec<Object>) codecs.get(c);
        if (codec == null && c.isRecord()) {
            if (!(raw instanceof Map<?, ?> map)) throw new IllegalArgumentException("should be a section of keys");
            RecordComponent[] parts = c.getRecordComponents();
            Object[] values = new Object[parts.length];
            for (int i = 0; i < parts.length; i++) {
                String key = kebab(parts[i].getName());
                Object was = get(parts[i], def);
                Object given = map.get(key);
                // A key written with nothing after it counts as missing, so nothing is ever null.
                values[i] = given == null ? was : read(parts[i].getGenericType(), given, was,
                        path.isEmpty() ? key : path + "." + key, parts[i].getAnnotation(Range.class), warn);
            }
            try {
                return c.getDeclaredConstructor(Arrays.stream(parts).map(RecordComponent::getType)
                        .toArray(Class<?>[]::new)).newInstance(values);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Can't make " + c.getName(), ex);
            }
        }
        if (codec == null && c == Map.class) {
            if (!(raw instanceof Map<?, ?> map)) throw new IllegalArgumentException("should be a section of keys");
            // Each entry starts from the template for its type, so its missing keys are filled in.
            Type valueType = ((ParameterizedType) type).getActualTypeArguments()[1];
            Object template = templates.get(rawClass(valueType));
            Map<String, Object> entries = new LinkedHashMap<>();
            map.forEach((key, given) -> {
                Object value = given == null ? template
                        : read(valueType, given, template, path + "." + key, null, warn);
                if (value != null) entries.put(String.valueOf(key), value);
            });
            return entries;
        }
        if (codec == null && c == List.class) {
            if (raw instanceof Map) throw new IllegalArgumentException("should be a list, such as [a, b]");
            // A single value is a list of one.
            List<?> items = raw instanceof List<?> list ? list : List.of(raw);
            return items.stream().map((item) -> Objects.toString(item, "")).toList();
        }
        if (raw instanceof Map || raw instanceof List) {
            throw new IllegalArgumentException("should be a single value, not a section or a list");
        }
        if (codec != null) return codec.decode(raw);
        String text = raw.toString();
        if (c == String.class) return text;
        if (c == int.class || c == Integer.class) {
            int number;
            try {
                number = Integer.parseInt(text.strip());
            } catch (NumberFormatException notWhole) {
                throw new IllegalArgumentException("isn't a whole number");
            }
            if (range != null && (number < range.min() || number > range.max())) {
                throw new IllegalArgumentException("is out of range " + range.min() + " to " + range.max());
            }
            return number;
        }
        if (c == boolean.class || c == Boolean.class) {
            if (raw instanceof Boolean bool) return bool;
            throw new IllegalArgumentException("should be true or false");
        }
        if (c.isEnum()) {
            for (Object constant : c.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(text.strip())) return constant;
            }
            throw new IllegalArgumentException("isn't one of " + Arrays.stream(c.getEnumConstants())
                    .map((constant) -> encode(c, constant).toString()).collect(Collectors.joining(", ")));
        }
        throw new IllegalStateException("No codec for " + c.getName() + ", at " + path);
    }

    private void writeRecord(StringBuilder out, Record value, String indent) {
        for (RecordComponent part : value.getClass().getRecordComponents()) {
            // A blank line between top-level sections.
            if (indent.isEmpty()) out.append('\n');
            Comment comment = part.getAnnotation(Comment.class);
            if (comment != null) for (String line : comment.value()) comment(out, indent, line);
            write(out, indent, kebab(part.getName()), part.getGenericType(), get(part, value));
        }
    }

    private void write(StringBuilder out, String indent, String key, Type type, Object value) {
        Class<?> c = rawClass(type);
        out.append(indent).append(key).append(':');
        if (value instanceof Record record && !codecs.containsKey(c)) {
            out.append('\n');
            writeRecord(out, record, indent + "  ");
        } else if (value instanceof Map<?, ?> map && !map.isEmpty()) {
            out.append('\n');
            Type valueType = ((ParameterizedType) type).getActualTypeArguments()[1];
            map.forEach((k, v) -> write(out, indent + "  ", yaml(String.valueOf(k)), valueType, v));
        } else {
            out.append(' ').append(text(encode(c, value))).append('\n');
        }
    }

    /** A leaf value as it's written: through its codec, or an enum's name in lower case. */
    private Object encode(Class<?> c, Object value) {
        @SuppressWarnings("unchecked")
        Codec<Object> codec = (Codec<Object>) codecs.get(c);
        if (codec != null) return codec.encode(value);
        return value instanceof Enum<?> constant ? constant.name().toLowerCase(Locale.ROOT) : value;
    }

    private static String text(Object value) {
        if (value instanceof Map) return "{}";
        if (value instanceof List<?> list) {
            return list.stream().map(ConfigSpec::text).collect(Collectors.joining(", ", "[", "]"));
        }
        return value instanceof String string ? yaml(string) : String.valueOf(value);
    }

    private static String shownDefault(Object encoded) {
        if (encoded instanceof List) return text(encoded);
        return "".equals(encoded) ? "\"\"" : String.valueOf(encoded);
    }

    /** Text as a YAML scalar: bare when safe, else double-quoted with escapes. */
    private static String yaml(String text) {
        if (PLAIN.matcher(text).matches() && !RESERVED.contains(text.toLowerCase(Locale.ROOT))) return text;
        StringBuilder quoted = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '"', '\\' -> quoted.append('\\').append(ch);
                case '\n' -> quoted.append("\\n");
                case '\t' -> quoted.append("\\t");
                default -> {
                    // Control characters and the two non-characters can't appear in YAML as they are.
                    if (ch < 0x20 || ch >= 0x7F && ch < 0xA0 || ch >= 0xFFFE) {
                        quoted.append(String.format("\\u%04x", (int) ch));
                    } else {
                        quoted.append(ch);
                    }
                }
            }
        }
        return quoted.append('"').toString();
    }

    private static void comment(StringBuilder out, String indent, String line) {
        out.append(indent).append('#').append(line.isEmpty() ? "" : " " + line).append('\n');
    }

    private static String kebab(String name) {
        return name.replaceAll("([A-Z])", "-$1").toLowerCase(Locale.ROOT);
    }

    private static Class<?> rawClass(Type type) {
        return (Class<?>) (type instanceof ParameterizedType parameterized ? parameterized.getRawType() : type);
    }

    private static Object get(RecordComponent part, Object record) {
        try {
            return part.getAccessor().invoke(record);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Can't read " + part, ex);
        }
    }

    public static final class Builder<C extends Record> {
        private final Class<C> type;
        private final C defaults;
        private final List<String> header = new ArrayList<>();
        // Message, TextStyle and SoundEffect are known without being registered.
        private final Map<Class<?>, Codec<?>> codecs = new HashMap<>(Map.of(
                Message.class, MESSAGE, TextStyle.class, TextStyle.CODEC, SoundEffect.class, SoundEffect.CODEC));
        private final Map<Class<?>, Object> templates = new HashMap<>();
        private int version;

        private Builder(Class<C> type, C defaults) {
            this.type = type;
            this.defaults = defaults;
        }

        /** Comment lines at the top of the file; an empty string is an empty comment line. */
        public Builder<C> header(String... lines) {
            header.addAll(List.of(lines));
            return this;
        }

        /** How values of {@code type} are read and written, in place of any built-in way. */
        public <T> Builder<C> codec(Class<T> type, Codec<T> codec) {
            codecs.put(type, codec);
            return this;
        }

        /** Where a map entry of record type {@code type} takes the keys it leaves out. */
        public <T> Builder<C> template(Class<T> type, T template) {
            templates.put(type, template);
            return this;
        }

        /** Written as a top-level {@code version} key, for later changes to the layout; not read. */
        public Builder<C> version(int version) {
            this.version = version;
            return this;
        }

        public ConfigSpec<C> build() {
            return new ConfigSpec<>(this);
        }
    }
}
