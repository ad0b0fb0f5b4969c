// Stand-in for Bukkit's org.bukkit.entity.TextDisplay: only what xStats calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

public interface TextDisplay extends Display {
    void text(Component text);

    void setLineWidth(int width);

    void setAlignment(TextAlignment alignment);

    enum TextAlignment {
        CENTER, LEFT, RIGHT
    }
}
