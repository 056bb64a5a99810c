/*
 * Checks the exit codes of Main.run: 2 when the command is unknown or the argument count is wrong,
 * and 1 when the bugware file or the --settings file does not exist.
 */
package model3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @Test
    void wrongCommandOrMissingFileEndsNonZero(@TempDir Path dir) throws Exception {
        // This is a real file, so the code-2 cases fail on their arguments alone.
        Path file = Files.writeString(dir.resolve("a.bwr"), "BUGWARE 3.1\n");
        String missing = dir.resolve("none.bwr").toString();
        assertEquals(2, Main.run(new String[] {"frob", file.toString()}));
        assertEquals(2, Main.run(new String[] {"bugware"}));
        assertEquals(2, Main.run(new String[] {"bugware", file.toString(), "units"}));
        assertEquals(1, Main.run(new String[] {"bugware", missing}));
        assertEquals(1, Main.run(new String[] {"--settings", missing, "bugware", file.toString()}));
    }
}
