/*
 * Unit checks of QaConstrain.satisfy for each constrain type, QaComparator.compare for each value
 * and math type, and the QaGroup summaries, with no database or server.
 */
package com.evvavia.bots.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class QaRulesTest {

    /**
     * List.of gives an immutable list, so it is copied into an ArrayList.
     */
    static ArrayList<String> columns(String... names) {
        return new ArrayList<>(List.of(names));
    }

    @Test
    public void constrainTypesAndMathTypes() {
        HashMap<String, Object> row = new HashMap<>();
        row.put("a", 5);
        row.put("b", 3L);
        row.put("c", null);
        row.put("s", "abc");
        HashMap<Integer, QaConstrain> constrains = new HashMap<>();
        // Single: value against a number; null tests; strings count by length.
        assertTrue(new QaConstrain("a", 1, null, 2, 4.0, null, null).satisfy(constrains, row));
        assertFalse(new QaConstrain("a", 1, null, 4, 4.0, null, null).satisfy(constrains, row));
        assertTrue(new QaConstrain("c", 1, null, 0, null, null, null).satisfy(constrains, row));
        assertFalse(new QaConstrain("c", 1, null, 3, 0.0, null, null).satisfy(constrains, row));
        // "abc" counts as 3, so operator 6 against 3.0 holds.
        assertTrue(new QaConstrain("s", 1, null, 6, 3.0, null, null).satisfy(constrains, row));
        // Relation: column against the first other column; two missing values are equal.
        assertTrue(new QaConstrain("a", 2, columns("b"), 2, null, null, null).satisfy(constrains, row));
        assertFalse(new QaConstrain("a", 2, columns("b"), 4, null, null, null).satisfy(constrains, row));
        // "d" is not a key of the row at all, so it reads as missing just like the null "c".
        assertTrue(new QaConstrain("c", 2, columns("d"), 6, null, null, null).satisfy(constrains, row));
        assertTrue(new QaConstrain("a", 2, columns("c"), 7, null, null, null).satisfy(constrains, row));
        // Multi: all or at least one of the columns null or not null.
        assertTrue(new QaConstrain("a", 3, columns("b", "s"), 11, null, null, null).satisfy(constrains, row));
        assertFalse(new QaConstrain("a", 3, columns("c"), 10, null, null, null).satisfy(constrains, row));
        assertTrue(new QaConstrain("a", 3, columns("c"), 12, null, null, null).satisfy(constrains, row));
        assertTrue(new QaConstrain("c", 3, columns("a"), 13, null, null, null).satisfy(constrains, row));
        // Condition: the result constrain counts only where the condition holds.
        constrains.put(1, new QaConstrain("a", 1, null, 2, 4.0, null, null));
        constrains.put(2, new QaConstrain("b", 1, null, 4, 1.0, null, null));
        constrains.put(3, new QaConstrain("b", 1, null, 4, 4.0, null, null));
        // With constrain 1 holding, the first two cases turn on the result alone. They show that 2
        // fails for b=3 and 3 holds, so the third case shows that a failed condition also makes
        // satisfy false.
        assertFalse(new QaConstrain("a", 4, null, null, null, 1, 2).satisfy(constrains, row));
        assertTrue(new QaConstrain("a", 4, null, null, null, 1, 3).satisfy(constrains, row));
        assertFalse(new QaConstrain("a", 4, null, null, null, 2, 3).satisfy(constrains, row));
        // Group and none always pass; an unknown type never does.
        assertTrue(new QaConstrain("a", 5, columns("b"), 20, null, null, null).satisfy(constrains, row));
        // Type 5 is reported as a group, which is why satisfy lets it pass per row.
        assertTrue(new QaConstrain("a", 5, columns("b"), 20, null, null, null).isGroup());
        assertTrue(new QaConstrain("a", 0, null, null, null, null, null).satisfy(constrains, row));
        assertFalse(new QaConstrain("a", 9, null, null, null, null, null).satisfy(constrains, row));
    }

    @Test
    public void comparatorMathTypes() {
        // The entity has a total of 3 values, 2 of them not null, with an average of 15.
        QaEntity entity = new QaEntity();
        entity.count(10);
        entity.count(20);
        entity.count(null);
        HashMap<Integer, QaEntity> qaData = new HashMap<>();
        // Plain: total 3 against 5; the report when the rule holds, 1 otherwise.
        assertEquals(-1, new QaComparator(0, 0, 0, 0, -1, 5).compare(entity, null, qaData));
        // The same total and limit give 1 under math type 2, where math type 0 gave the report -1.
        assertEquals(1, new QaComparator(0, 2, 0, 0, -1, 5).compare(entity, null, qaData));
        // Increase against the previous value: average 15 after 10 is 50%.
        assertEquals(0, new QaComparator(5, 6, 0, 0, 0, 0.6).compare(entity, 10.0, qaData));
        assertEquals(1, new QaComparator(5, 6, 0, 0, 0, 0.4).compare(entity, 10.0, qaData));
        assertEquals(1, new QaComparator(5, 6, 0, 0, 0, 0.6).compare(entity, null, qaData));
        // Decrease: average 15 after 20 is 25%.
        assertEquals(0, new QaComparator(5, 7, 0, 0, 0, 0.2).compare(entity, 20.0, qaData));
        // 15 after 10 is an increase, so the decrease check against 0.2 returns 1.
        assertEquals(1, new QaComparator(5, 7, 0, 0, 0, 0.2).compare(entity, 10.0, qaData));
        // Ratio to another constrain's entity: 2 not-nulls over its total of 4.
        QaEntity other = new QaEntity();
        for (int i = 0; i < 4; i++) {
            other.count(i);
        }
        qaData.put(9, other);
        // Math type 12 with 0.5 returns the report -1, and math type 10 returns 1. Ratio constrain
        // 8 has no entity in qaData, which also gives 1.
        assertEquals(-1, new QaComparator(2, 12, 9, 0, -1, 0.5).compare(entity, null, qaData));
        assertEquals(1, new QaComparator(2, 10, 9, 0, -1, 0.5).compare(entity, null, qaData));
        assertEquals(1, new QaComparator(2, 12, 8, 0, -1, 0.5).compare(entity, null, qaData));
    }

    @Test
    public void groupSummaries() {
        QaGroup rows = new QaGroup(20);
        QaGroup minimums = new QaGroup(23);
        Object[][] data = {{"x", 1}, {"x", 2}, {"y", 3}, {null, 4}};
        for (Object[] pair : data) {
            rows.count(pair[0], pair[1]);
            minimums.count(pair[0], pair[1]);
        }
        rows.summarize();
        minimums.summarize();
        // Rows per key: x 2, y 1; the null key is dropped.
        assertEquals(2, rows.getTotal());
        assertEquals(1.0, rows.getMin(), 0);
        assertEquals(2.0, rows.getMax(), 0);
        assertEquals(1.5, rows.getAvg(), 0);
        // Minimum per key: x 1, y 3.
        assertEquals(1.0, minimums.getMin(), 0);
        assertEquals(3.0, minimums.getMax(), 0);
        // 2.0 is the mean of the per-key minimums 1 and 3.
        assertEquals(2.0, minimums.getValue(5), 0);
    }
}
