/*
 * Unit tests pinning the rules of the Util string and number helpers, AttrPair's formatting,
 * temporary file naming and Profiler's printed output.
 */
package com.cytelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class UtilTest {

    @Test
    public void stringRules() {
        // Single quotes are doubled and the value is quoted; null gives an empty literal.
        assertEquals("'it''s'", Util.strLiteral("it's"));
        assertEquals("''", Util.strLiteral(null));
        // Each run of spaces and tabs becomes one space, and a trailing run is kept as one space.
        assertEquals("a b c ", Util.compress("a \t  b\t\tc  "));
        assertEquals(true, Util.nullString(""));
        assertEquals(false, Util.nullString(" "));
        // Letters are upper-cased and other characters become '_': "1a-b.c" gives _, A, _, B, _,
        // C.
        assertEquals("_A_B_C", Util.nameLiteral("1a-b.c"));
        assertEquals("AttrPair", "name=\"va lue\"", new AttrPair("name", "va lue").toString());
    }

    @Test
    public void minPositiveIgnoresNegatives() {
        // The smaller value wins, but a negative value is passed over; when both are negative, as
        // with -1 and -2, the result is -2.
        assertEquals(3, Util.minPositive(3, 7));
        assertEquals(3, Util.minPositive(7, 3));
        assertEquals(7, Util.minPositive(-1, 7));
        assertEquals(7, Util.minPositive(7, -1));
        assertEquals(-2, Util.minPositive(-1, -2));
    }

    @Test
    public void isChangedComparesNullsAndValues() {
        assertEquals(false, Util.isChanged(null, null));
        assertEquals(false, Util.isChanged("a", "a"));
        assertEquals(true, Util.isChanged("a", "b"));
        assertEquals(true, Util.isChanged(null, "b"));
        assertEquals(true, Util.isChanged("a", null));
    }

    @Test
    public void tempNamesLiveInTheTempDirectory() {
        assertEquals(System.getProperty("java.io.tmpdir"), Util.getTempDir());
        String name = Util.getTempName("pre-");
        // After the prefix come only capitals, digits and '_', ending in 13 digits, with no
        // further '-'.
        assertTrue(name, name.matches("pre-[A-Z_0-9]+\\d{13}") && !name.substring(4).contains("-"));
        assertEquals(new File(Util.getTempDir()), new File(Util.getTempFileName("x")).getParentFile());
        assertTrue(new File(Util.getTempDir()).isDirectory());
    }

    @Test
    public void profilerReportsElapsedTime() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped to capture what Profiler prints, and it is restored in finally
        // even when the test fails.
        System.setOut(new PrintStream(buf));
        try {
            Profiler p = new Profiler("work");
            Thread.sleep(20);
            p.measure();
        } finally {
            System.setOut(out);
        }
        String line = buf.toString().trim();
        assertTrue(line, line.matches("work: duration \\d+ ms\\."));
        // All digits of the line together form the duration, which must be at least the 20 ms
        // slept.
        assertTrue(line, Integer.parseInt(line.replaceAll("\\D", "")) >= 20);
    }
}
