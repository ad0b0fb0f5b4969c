package co.callavan.xstats.core.text;

import co.callavan.xstats.core.config.Codec;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.Locale;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

/**
 * A sound cue, typed as {@code <name> [volume] [pitch]}, such as
 * {@code "block.ender_chest.open 1 0.5"}; a blank text is {@link #NONE}.
 *
 * <p>Played through the {@link Sound.Source#BLOCK BLOCK} category unless a
 * source is given, at the listener itself.
 */
public final class SoundEffect {

    /** No cue at all: what a blank text parses to. */
    public static final SoundEffect NONE = new SoundEffect("", null);

    /**
     * Any scalar config value is read through its text, so a bare word or a number parses the same
     * way as a string.
     */
    public static final Codec<SoundEffect> CODEC = new Codec<>() {

        @Override
        public SoundEffect decode(Object raw) {
            return SoundEffect.parse(raw.toString());
        }

        @Override
        public Object encode(SoundEffect value) {
            // The stored text is trimmed but keeps the author's casing, so a saved config reads
            // back as written.
            return value.text;
        }
    };

    private final String text;
    /** Null for {@link #NONE}, which plays nothing. */
    private final Sound sound;

    private SoundEffect(String text, Sound sound) {
        this.text = text;
        this.sound = sound;
    }

    public static SoundEffect parse(String text) {
        // Lowercased because keys only allow lowercase. A blank text splits to one empty part,
        // which becomes NONE.
        String[] parts = text.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (parts[0].isEmpty()) return NONE;

        if (parts.length > 3) {
            throw new IllegalArgumentException("should be a sound name, then optionally a volume and a pitch");
        }
        Key name;
        try {
            // A name without a namespace gets the minecraft namespace.
            name = Key.key(parts[0]);
        } catch (InvalidKeyException bad) {
            throw new IllegalArgumentException("isn't a sound name, such as block.ender_chest.open");
        }

        // Volume from 0 to 10 and pitch from 0.5 to 2, each 1 when left out.
        float volume = parts.length > 1 ? number(parts[1], 0F, 10F, "a volume from 0 to 10") : 1F;
        float pitch = parts.length > 2 ? number(parts[2], 0.5F, 2F, "a pitch from 0.5 to 2") : 1F;

        return new SoundEffect(text.trim(), Sound.sound(name, Sound.Source.BLOCK, volume, pitch));
    }

    private static float number(String word, float min, float max, String expected) {
        try {
            float value = Float.parseFloat(word);
            // NaN fails both comparisons, so it is rejected like any value out of range.
            if (value >= min && value <= max) return value;
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException("should have " + expected + " after the name");
    }

    /**
     * Whether the name is in the sound registry as written. A client with a
     * resource pack may still hear a sound the server never registered, so this
     * is a hint, not a guarantee.
     *
     * <p>Trusts the cue if the registry cannot be asked.
     */
    public boolean isKnown() {
        if (sound == null) return true;
        try {
            return RegistryAccess.registryAccess().getRegistry(RegistryKey.SOUND_EVENT).get(sound.name()) != null;
        } catch (RuntimeException | LinkageError cannotAsk) {
            // LinkageError also covers running where the registry classes are absent.
            return true;
        }
    }

    public boolean isNone() {
        return sound == null;
    }

    /** Plays at {@code audience}; {@link #NONE} plays nothing. */
    public void play(Audience audience) {
        if (sound != null) audience.playSound(sound, Sound.Emitter.self());
    }

    /** The same, through the given {@link Sound.Source volume category} instead of this cue's own. */
    public void play(Audience audience, Sound.Source source) {
        // Copies the cue's name, volume and pitch, and replaces only the category.
        if (sound != null) audience.playSound(Sound.sound(sound).source(source).build(), Sound.Emitter.self());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SoundEffect effect && text.equals(effect.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
