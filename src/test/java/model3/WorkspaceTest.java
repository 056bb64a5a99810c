package model3;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A reader test's setting: a folder for its files, a fresh database and a workspace made from it. */
abstract class WorkspaceTest {

    @TempDir
    Path dir;
    SBdb db;
    SBdb ws;

    @BeforeEach
    void open() throws Exception {
        db = TestDb.open();
        // Readers write through ws, which is built on db; only db is closed afterwards.
        ws = new SBdb(db);
    }

    @AfterEach
    void close() throws Exception {
        TestDb.close(db);
    }

    List<Well> wells() {
        // Each call uses a fresh iterator, so wells() can be called more than once.
        List<Well> list = new ArrayList<>();
        ws.getWellIterator().forEachRemaining(list::add);
        return list;
    }
}
