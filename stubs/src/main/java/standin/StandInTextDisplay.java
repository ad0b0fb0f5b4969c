// Stand-in for the server's text display entity (org.bukkit.entity.TextDisplay): keeps what it is set to show.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;

/**
 * Only stores what it is set to; unlike a server entity, nothing is shown to players when these
 * values change.
 */
public final class StandInTextDisplay extends StandInEntity implements TextDisplay {

    private volatile Component text = Component.empty();
    volatile Billboard billboard = Billboard.FIXED;
    volatile TextAlignment alignment = TextAlignment.CENTER;
    volatile int lineWidth = 200;

    StandInTextDisplay(StandInServer server, Location location) {
        super(server, location);
    }

    /** What it shows. */
    public Component text() {
        return text;
    }

    @Override
    public void text(Component text) {
        this.text = text == null ? Component.empty() : text;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    @Override
    public void setAlignment(TextAlignment alignment) {
        this.alignment = alignment;
    }

    @Override
    public void setLineWidth(int width) {
        this.lineWidth = width;
    }
}
