package co.callavan.xstats.core.text;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Modifying;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Making a list read in chat: how to split it into pages, and the footer that
 * moves between them.
 *
 * <p>All arithmetic happens once, and the result travels as a {@link Page}, so
 * rendering and the paging commands agree on the split.
 *
 * <p>Every limit is passed in rather than read from anything.
 */
public final class ChatPages {

    /**
     * The default footer template: {@code <page>} and {@code <pages>}, and links
     * to the previous and next page, each shown only when there is one.
     */
    public static final String FOOTER =
            "<gray>Page <page> of <pages></gray>"
            + "<has_previous> <click:run_command:'<previous>'><hover:show_text:'<previous>'><highlight>« Previous</highlight></hover></click></has_previous>"
            + "<has_next> <click:run_command:'<next>'><hover:show_text:'<next>'><highlight>Next »</highlight></hover></click></has_next>";

    /**
     * {@code <has_next>} and {@code <has_previous>} show or swallow what they
     * wrap, so a first or last page does not end on a dead link.
     */
    private static final Tag HIDDEN = (Modifying) (current, depth) -> Component.empty();

    /**
     * Applies no style, so wrapped content renders unchanged.
     */
    private static final Tag SHOWN = Tag.styling((builder) -> {});

    private ChatPages() {
    }

    /**
     * One page of a listing.
     *
     * <p>{@link #total} is the size of the whole listing, of which {@link #items}
     * holds only this page.
     */
    public record Page<T>(List<T> items, int number, int pages, long total) {

        /**
         * pages is at least 1, so an empty listing reads as page 1 of 1 with no neighbours.
         */
        public boolean hasNext() {
            return number < pages;
        }

        public boolean hasPrevious() {
            return number > 1;
        }
    }

    public static int pages(long total, int perPage) {
        // Ceiling division, for example 45 items at 10 per page gives (45 + 9) / 10 = 5 pages.
        // Zero items gives 1 page. perPage must be positive, because zero throws
        // ArithmeticException.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1, (total + perPage - 1) / perPage));
    }

    /** Where a page starts, counted from the first item; a {@code long} so it can serve as a query offset. */
    public static long offset(int page, int perPage) {
        // Page 3 at 10 per page gives 20, and a page of 0 or below counts as page 1. The cast
        // comes before the multiply, so a large page does not overflow int.
        return (long) (Math.max(1, page) - 1) * perPage;
    }

    /**
     * The page a command asked for, of a listing already in hand. A page past the
     * end, or before the start, is clamped to the nearest one that exists.
     */
    public static <T> Page<T> of(List<T> items, int requested, int perPage) {
        int pages = pages(items.size(), perPage);
        // With 5 pages, a request for 9 gives page 5 and a request for 0 gives page 1.
        int page = Math.max(1, Math.min(requested, pages));
        // from never exceeds the list size, so an empty list gives subList(0, 0).
        int from = (page - 1) * perPage;
        // The copy detaches the page from the caller's list. List.copyOf throws on null elements.
        return new Page<>(List.copyOf(items.subList(from, Math.min(items.size(), from + perPage))), page, pages, items.size());
    }

    /**
     * A page whose items were already cut to {@link #offset}, out of a listing
     * of {@code total} items.
     */
    public static <T> Page<T> of(List<T> items, long total, int page, int perPage) {
        // Nothing is clamped here. The page number and items are trusted as the query returned
        // them.
        return new Page<>(items, page, pages(total, perPage), total);
    }

    /**
     * The footer's tags for one page: {@code <page>} and {@code <pages>},
     * {@code <next>} and {@code <previous>} already turned into the command a
     * click runs (clamped, so a last page's link does not run a page past the
     * end). The caller supplies {@code template}, with {@code {page}} where the
     * page number goes.
     */
    public static TagResolver footer(Page<?> page, String template) {
        // The links are clamped as well as hidden. On page 5 of 5, next still points at page 5.
        return TagResolver.resolver(
                Placeholders.text("page", page.number()),
                Placeholders.text("pages", page.pages()),
                command("next", template, Math.min(page.pages(), page.number() + 1)),
                command("previous", template, Math.max(1, page.number() - 1)),
                TagResolver.resolver("has_next", page.hasNext() ? SHOWN : HIDDEN),
                TagResolver.resolver("has_previous", page.hasPrevious() ? SHOWN : HIDDEN)
        );
    }

    private static TagResolver command(String name, String template, int page) {
        // Every occurrence of {page} is replaced.
        return Placeholders.click(name, template.replace("{page}", Integer.toString(page)));
    }

    /**
     * Renders a page as chat lines: each item through {@code line}, then the
     * {@code footer} message - unless there is only one page or the footer is
     * empty, and then it is just the items.
     */
    public static <T> List<Component> lines(Page<T> page, Function<? super T, Component> line, Message footer, String template) {
        // The +1 leaves room for the footer line.
        List<Component> lines = new ArrayList<>(page.items().size() + 1);
        for (T item : page.items()) lines.add(line.apply(item));
        // Only with more than one page, so a single page does not end on "Page 1 of 1".
        if (page.pages() > 1 && !footer.isEmpty()) lines.add(footer.chat(footer(page, template)));
        return lines;
    }
}
