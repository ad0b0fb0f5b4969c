package co.callavan.xstats.web;

import co.callavan.xstats.XStats;
import co.callavan.xstats.config.XSConfig;

import java.io.IOException;

/**
 * The stats website, bound to {@code web} in the config.
 *
 * <p>A failure here is logged as a warning and recorded in {@link #failed}; it is not thrown.
 */
public final class WebModule implements co.callavan.xstats.core.Module {

    private final XStats plugin;
    private final XSConfig.Web settings;
    private WebServer server;
    private volatile boolean failed;

    public WebModule(XStats plugin, XSConfig.Web settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    /** The server options the config settles, on the given port. */
    static WebServer.Options options(XSConfig.Web web, int port) {
        // The argument order must follow the Options record components; SelfTest builds the same
        // record by position.
        return new WebServer.Options(
                web.bind(), port, web.site(), web.corsOrigins(), web.requestsPerMinute(), web.maxConcurrent(),
                web.trustedProxies(), web.clientIpHeader(), web.avatars().url(), web.avatars().proxy());
    }

    /** Starts the server; when it can't, logs why and marks the module as {@link #failed}. */
    @Override
    public void enable() {
        try {
            // server is only assigned when start returns. After a failure it stays null, so
            // disable and port treat the module as not running.
            server = WebServer.start(
                    options(settings, settings.port()),
                    plugin.pages(),
                    plugin.getClass().getClassLoader(),
                    plugin.getLogger());
            // This prints server.port(), the port actually bound; it differs from the configured
            // port when that is 0.
            plugin.getLogger().info("The stats website is on " + settings.bind() + ':' + server.port()
                    + (settings.publicUrl().isBlank() ? "." : ", at " + settings.publicUrl() + "."));
        } catch (IOException | RuntimeException e) {
            failed = true;
            plugin.getLogger().warning("Couldn't start the stats website on " + settings.bind() + ':' + settings.port() + ": " + e
                    + ". Is the port free, and is the address this machine's? Fix web in config.yml (or free the port) and reload.");
        } catch (NoClassDefFoundError e) {
            // a runtime without jdk.httpserver shows up here
            failed = true;
            plugin.getLogger().warning("This Java has no built-in web server (jdk.httpserver), so the website can't run. Most Java builds include it; a trimmed-down one may not.");
        }
    }

    @Override
    public void disable() {
        // The null check lets disable run after a failed enable or twice in a row. Setting server
        // to null makes port answer 0 afterwards.
        if (server != null) {
            server.close();
            server = null;
        }
    }

    /** True after an {@link #enable} that could not start. */
    public boolean failed() {
        return failed;
    }

    /** The bound port, or 0 when no server is running. */
    public int port() {
        return server == null ? 0 : server.port();
    }
}
