package co.callavan.xstats.core.config;

import co.callavan.xstats.config.XSConfig;
import co.callavan.xstats.config.XSConfig.StatSettings;
import co.callavan.xstats.config.XSConfig.Unit;
import co.callavan.xstats.core.db.StorageSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ConfigSpecTest {

    @TempDir
    Path dir;
    private final List<String> warnings = new ArrayList<>();
    private final Logger logger = Logger.getAnonymousLogger();

    {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private Path file() {
        return dir.resolve("config.yml");
    }

    private XSConfig load(String yaml) throws IOException {
        Files.writeString(file(), yaml);
        return XSConfig.SPEC.load(file(), logger);
    }

    @Test
    void mapsKeepOrderAndFillFromTheTemplateEnumsTakeAnyCaseUnknownKeysGo() throws IOException {
        XSConfig config = load("""
                stats:
                  zeta: {source: jump, unit: TIME}
                  beta:
                  alpha: {name: A, source: deaths, periods: true}
                periods: {week-starts: SuNdAy}
                storage: {type: MySQL}
                bogus: 1
                web: {shiny: red, port: 9000}
                """);
        assertEquals(List.of(), warnings);
        assertEquals(List.of("zeta", "beta", "alpha"), List.copyOf(config.stats().keySet()));
        assertEquals(new StatSettings("", "jump", Unit.TIME, 0, false, true, true), config.stats().get("zeta"));
        assertEquals(new StatSettings("", "", Unit.AUTO, 0, false, true, true), config.stats().get("beta"));
        assertEquals(new StatSettings("A", "deaths", Unit.AUTO, 0, true, true, true), config.stats().get("alpha"));
        assertEquals(DayOfWeek.SUNDAY, config.periods().weekStarts());
        assertEquals(StorageSettings.Type.MYSQL, config.storage().type());
        assertEquals(9000, config.web().port());

        String written = Files.readString(file());
        assertTrue(written.indexOf("  zeta:") < written.indexOf("  beta:")
                && written.indexOf("  beta:") < written.indexOf("  alpha:"), written);
        for (String part : List.of("unit: time", "week-starts: sunday", "type: mysql", "port: 9000")) {
            assertTrue(written.contains(part), part);
        }
        assertFalse(written.contains("bogus") || written.contains("shiny"), written);
    }

    @Test
    void anUnreadableFileKeepsTheDefaultsAndIsLeftAlone() throws IOException {
        for (String text : List.of("web: [unclosed\nport: 1", "just some text")) {
            warnings.clear();
            assertSame(XSConfig.DEFAULTS, load(text));
            assertEquals(text, Files.readString(file()));
            assertEquals(1, warnings.size());
            assertTrue(warnings.getFirst().startsWith("config.yml couldn't be read"), warnings.getFirst());
        }
    }

    @Test
    void theWrittenFileReadsBackTheSameWithNoWarnings() throws IOException {
        XSConfig again = null;
        for (String yaml : List.of("", """
                theme: {prefix: "yes"}
                server-name: "null"
                web: {cors-origins: ["on", 8], branding: {tagline: " a \\"quoted\\" \\\\ line\\n# not: a comment\\t\\a"}}
                """)) {
            warnings.clear();
            load(yaml);
            String written = Files.readString(file());
            again = XSConfig.SPEC.load(file(), logger);
            assertEquals(List.of(), warnings);
            assertEquals(written, Files.readString(file()));
        }
        assertEquals("yes", again.theme().prefix());
        assertEquals("null", again.serverName());
        assertEquals(List.of("on", "8"), again.web().corsOrigins());
        assertEquals(" a \"quoted\" \\ line\n# not: a comment\t\u0007", again.web().branding().tagline());
    }
}
