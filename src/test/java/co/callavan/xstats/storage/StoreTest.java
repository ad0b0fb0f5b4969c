/*
 * Checks Store.fold, which moves daily rows older than a cut-off day into one summed row per
 * month. Three days are saved through save, two in January and one in March. fold is then called
 * with the March day as the cut and a limit per call. The result is read back with plain SQL from
 * the prefixed xs_monthly table.
 */
package co.callavan.xstats.storage;

import co.callavan.xstats.core.db.ChangeFeed;
import co.callavan.xstats.core.db.StorageSettings;
import co.callavan.xstats.data.Calendar;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class StoreTest {

    @TempDir
    Path folder;

    @Test
    void oldDaysFoldIntoTheirMonthAndRecentOnesStay() throws Exception {
        // Opens the store in the temporary folder with default settings and the xs_ table prefix.
        Store store = Store.open(StorageSettings.defaults("xs_"), folder, "main");
        int first = (int) LocalDate.parse("2026-01-03").toEpochDay();
        int second = (int) LocalDate.parse("2026-01-20").toEpochDay();
        int recent = (int) LocalDate.parse("2026-03-01").toEpochDay();
        var player = new Store.PlayerRow(UUID.randomUUID(), 0, "Steve", 1, 1, false, false, false);
        for (int day : new int[] {first, second, recent}) {
            // Each day saves a delta of day - first + 1, so January 3 gives 1, January 20 gives 18
            // and March 1 gives 58.
            store.save(new Store.Save(List.of(player), List.of(),
                    List.of(new Store.DailyRow(0, "kills", day - first + 1)), day, 1), ChangeFeed.off());
        }

        // Only days before the cut go, oldest first, and no more than the limit at once.
        assertEquals(1, store.fold(recent, 1));
        // The second call folds the other January day, and the third finds nothing before the cut
        // and returns 0.
        assertEquals(1, store.fold(recent, 31));
        assertEquals(0, store.fold(recent, 31));
        assertArrayEquals(new long[] {0, 1, 1}, store.rowCounts());
        // Both January days land in January's one row, added together: 1 + 18.
        try (Connection connection = store.connect(); Statement statement = connection.createStatement();
             ResultSet row = statement.executeQuery("SELECT month, delta FROM xs_monthly")) {
            row.next();
            // The monthly row is keyed by Calendar.month of the January days.
            assertEquals(Calendar.month(first), row.getInt(1));
            assertEquals(19, row.getLong(2));
        }
    }
}
