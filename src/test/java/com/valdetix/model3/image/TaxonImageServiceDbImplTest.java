/*
 * Tests TaxonImageServiceDbImpl, which gathers a taxon's image sets from four sources: tximage
 * rows, taxon occurrences, files in the image folder whose names start with the taxon name, and
 * specimen images. It also caches, per taxon, whether a type image set exists. setUp fills a fresh
 * database and a temporary folder, named by the IMAGEFOLDER value stored through Lastval, before
 * the service is built. The tests cover the order and kinds of sets, type-flag changes with
 * listener calls and cache updates, file-name matching and a missing folder.
 */
package com.valdetix.model3.image;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import model3.Lastval;
import model3.SBdb;
import model3.TestDb;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaxonImageServiceDbImplTest {

    @TempDir
    Path dir;
    SBdb db;
    TaxonImageServiceDbImpl service;

    @BeforeEach
    void setUp() throws Exception {
        db = TestDb.open();
        // Taxon 1 has tximage rows 10 and 12 marked Y and 11 and 15 marked N; taxonocc rows carry
        // set ids 12, 13 and 15 in well 5, and 14 in well 99, which has no wells row.
        sql("INSERT INTO species VALUES (1, 1, 'Globigerina bulloides'), (2, 1, 'Genus sp/1')",
                "INSERT INTO tximage VALUES (1, 10, 'Y'), (1, 11, 'N'), (1, 12, 'Y'), (1, 15, 'N')",
                "INSERT INTO wells VALUES (5, 'Well A', 'WA', 'M', 'W', 1000)",
                "INSERT INTO sample VALUES (5, 7, 100, 100, NULL, 'S1')",
                "INSERT INTO analy_hdr (well_id, analy_id, usr_id, disc, analy_no) VALUES (5, 3, 1, 'F', 1), (5, 4, 1, 'P', 1)",
                "INSERT INTO smpdtl (well_id, samp_id, analy_id, notes) VALUES (5, 7, 3, 'n')",
                "INSERT INTO taxonocc VALUES (5, 7, 3, 1, 12), (5, 7, 4, 1, 13), (99, 1, 1, 1, 14), (5, 7, 3, 1, 15)",
                "INSERT INTO specimen VALUES (50, 1, 500)",
                "INSERT INTO specimen_image VALUES (60, 50, 'cap')");
        // Two names match taxon 1 in different case, one lacks the underscore after the name, one
        // matches taxon 2 after its slash becomes a dash, and Other_1.jpg matches no taxon.
        for (String f : new String[] {"Globigerina bulloides_1.jpg", "GLOBIGERINA BULLOIDES_2.png",
                "Globigerina bulloides3.jpg", "Genus sp-1_a.jpg", "Other_1.jpg"}) {
            Files.writeString(dir.resolve(f), "x");
        }
        Lastval.putString(db, "IMAGEFOLDER", dir.toString());
        db.commit();
        service = new TaxonImageServiceDbImpl(db);
    }

    @AfterEach
    void tearDown() throws SQLException {
        TestDb.close(db);
    }

    private void sql(String... statements) throws SQLException {
        try (Statement st = db.getDatabase().createStatement()) {
            for (String s : statements) {
                st.executeUpdate(s);
            }
        }
    }

    /**
     * Gives the type column of the tximage row with that id, or null when there is none, so a test
     * can tell an update from a delete.
     */
    private String typeOf(int imageSetID) throws SQLException {
        try (Statement st = db.getDatabase().createStatement();
             ResultSet rs = st.executeQuery("SELECT type FROM tximage WHERE image_set_id=" + imageSetID)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void getImagesGivesAllFourKindsOfSet() {
        List<TaxonImageSet> sets = service.getImages(1);
        // TXIMAGE 10 (Y) and 11 (N) stay; 12 and 15 are replaced by their occurrences; 13 is new; well 99 skipped.
        assertEquals(List.of(10, 11, 12, 13, 15, 0, 0), sets.stream().map(TaxonImageSet::getImageSetID).toList());
        // The first five sets keep their tximage flags: 10 Y, 11 N, 12 Y, 13 without a row so
        // false, 15 N.
        assertEquals(List.of(true, false, true, false, false), sets.subList(0, 5).stream().map(TaxonImageSet::isType).toList());
        OccurrenceImage occ = (OccurrenceImage) sets.get(2);
        assertEquals("Well A", occ.getWell().getWellName());
        assertEquals(7, occ.getSample().getSampID());
        assertEquals(3, occ.getSmpdtl().getHeader().getAnalyID());
        assertEquals(4, ((OccurrenceImage) sets.get(3)).getSmpdtl().getHeader().getAnalyID());
        // The sixth set holds the two matching files and reports itself as a type set.
        TaxonImageSet.Unreferenced unref = (TaxonImageSet.Unreferenced) sets.get(5);
        assertEquals(2, unref.getImageRecords().size());
        assertTrue(unref.isType());
        var slide = ((TaxonImageSet.SlideStoreImageSet) sets.get(6)).getSlideStoreImageRecords();
        assertEquals(List.of(new TaxonImageSet.SlideStoreImageSet.SlideStoreImageRecord(60, "cap", 50, 500)), slide);
        assertTrue(service.hasTypeImage(1));
        // Sets 10 and 12 are both marked Y; the id returned is 10.
        assertEquals(10, service.getTypeImageSetID(1));
    }

    @Test
    void getTaxonImageSetKeepsTheFoundSetsTypeFlag() {
        // 12 and 15 come back as occurrence sets carrying their own row's flag; 99 has no set and
        // gives null.
        assertTrue(service.getTaxonImageSet(12).isType());
        TaxonImageSet set = service.getTaxonImageSet(15);
        assertInstanceOf(OccurrenceImage.class, set);
        assertFalse(set.isType());
        assertFalse(service.getTaxonImageSet(11).isType());
        assertNull(service.getTaxonImageSet(99));
    }

    @Test
    void setTaxonImageSetTypeInsertsUpdatesOrDeletes() throws SQLException {
        List<Integer> told = new ArrayList<>();
        TaxonImageListener listener = told::add;
        service.addListener(listener);
        dir.resolve("Genus sp-1_a.jpg").toFile().delete(); // so spec 2 starts with no type set
        service.preLoadTypeImageCache(); // spec 2 cached as 0 through the LEFT JOIN
        sql("INSERT INTO tximage VALUES (2, 20, 'Y')");
        assertFalse(service.hasTypeImage(2), "a cached 0 answers without a query");
        // Set 21 has no tximage row, so making it a type inserts one with Y and raises taxon 2's
        // cached state, and the listener is told taxon 2.
        service.setTaxonImageSetType(2, new TaxonImageSet(21, 2, false), true);  // insert
        assertEquals("Y", typeOf(21));
        assertTrue(service.hasTypeImage(2));
        service.setTaxonImageSetType(2, new TaxonImageSet(21, 2, true), false);  // update to N
        assertEquals("N", typeOf(21));
        assertFalse(service.hasTypeImage(2));
        service.setTaxonImageSetType(1, new TaxonImageSet(11, 1, false), true);  // update to Y
        assertEquals("Y", typeOf(11));
        TaxonImageSet occ = service.getTaxonImageSet(12);
        service.setTaxonImageSetType(1, occ, false);                            // used on an occurrence: delete
        assertNull(typeOf(12));
        // Besides deleting the row, the call clears the flag on the passed set object.
        assertFalse(occ.isType());
        service.setTaxonImageSetType(1, new TaxonImageSet(30, 1, false), false); // no row, none made
        assertNull(typeOf(30));
        service.setTaxonImageSetType(1, new TaxonImageSet(0, 1, false), true);   // not an image set: ignored
        // Notices arrive in call order: taxon 2 twice, then taxon 1 three times for the four
        // taxon-1 calls.
        assertEquals(List.of(2, 2, 1, 1, 1), told);
    }

    @Test
    void typeImageCacheFollowsAddedSetsAndRepeatedTypeChanges() {
        dir.resolve("Genus sp-1_a.jpg").toFile().delete();
        service.preLoadTypeImageCache(); // spec 2 cached as 0
        TaxonImageSet set = new TaxonImageSet(22, 2, true);
        // Adding a type set through the service updates the cached state for taxon 2 at once.
        service.addTaxonImageSet(2, set);
        assertTrue(service.hasTypeImage(2));
        service.setTaxonImageSetType(2, set, true); // already a type set: the count stays 1
        service.setTaxonImageSetType(2, set, false);
        // One false call clears it again, which holds only if the repeated true call did not count
        // twice.
        assertFalse(service.hasTypeImage(2));
    }

    @Test
    void unreferencedFilesMatchTheTaxonNamePrefix() {
        // Case ignored, "_" required, illegal characters replaced ("sp/1" -> "sp-1").
        List<TaxonImageSet> sets = service.getImages(2);
        assertEquals(1, sets.size());
        var records = ((TaxonImageSet.Unreferenced) sets.get(0)).getImageRecords();
        // An unreferenced record's picPath is the file's full path inside the image folder.
        assertEquals(List.of(dir.resolve("Genus sp-1_a.jpg").toString()), records.stream().map(ImageRecord::picPath).toList());
    }

    @Test
    void missingImageFolderIsRefused() throws SQLException {
        Path missing = dir.resolve("nope");
        // The service built in setUp reads the new folder value on this call and refuses it.
        Lastval.putString(db, "IMAGEFOLDER", missing.toString());
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> service.getImages(1));
        assertTrue(e.getMessage().startsWith("Specified image folder '" + missing + "' does not exist."), e.getMessage());
    }
}
