/*
 * Reads and writes a taxon's image sets, which come from four places: TXIMAGE rows, occurrence
 * rows in TAXONOCC, files in the configured image folder and specimen images. getImages merges all
 * four, and getTaxonImageSet builds one set from the first two. typeImageSetCount caches how many
 * type-flagged sets each taxon has. preLoadTypeImageCache fills it in bulk, hasTypeImage fills it
 * one taxon at a time, and the write methods adjust it afterwards so later checks skip the
 * database. Each write or delete ends by notifying the registered listeners with the taxon ID.
 */
package com.valdetix.model3.image;

import com.valdetix.model3.taxon.Taxon;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import model3.SBdb;
import model3.Sample;
import model3.Smpdtl;
import model3.Well;
import model3.WellHeader;
import model3.exception.SuppressedSQLException;

import org.apache.commons.lang3.StringUtils;

import util.SB;
import util.SBException;
import util.listener.WeakListenerList;

public class TaxonImageServiceDbImpl implements TaxonImageService {

    private static final Logger LOGGER = Logger.getLogger(TaxonImageServiceDbImpl.class.getName());

    private final SBdb sbdb;

    // A local cache with the number of type images for each taxon.
    private final HashMap<Integer, Integer> typeImageSetCount = new HashMap<>();
    /**
     * Set only after a successful load, so a load that threw can run again on the next call.
     */
    private boolean typeImageCachePreLoaded = false;

    public TaxonImageServiceDbImpl(SBdb sbdb) {
        this.sbdb = sbdb;
    }

    public void preLoadTypeImageCache() {
        // Load all spec_id and number of type-flagged images and put them in 
        // a local cache.
        if (!typeImageCachePreLoaded) {
            LOGGER.log(Level.INFO, "Pre-loading type image cache");
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                // The LEFT JOIN gives every species at least one row, with a null type when it has
                // no images, so every species gets a key. For example, rows (Y, 2) and (N, 1) for
                // one species merge to 2 + 0 = 2.
                String sql = "SELECT s.spec_id, t.type, count(t.image_set_id) AS nset FROM "
                        + sbdb.DBTableName("species")
                        + " s LEFT JOIN "
                        + sbdb.DBTableName("tximage")
                        + " t "
                        + " ON t.spec_id=s.spec_id"
                        + " GROUP BY s.spec_id, t.type ";

                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    // A null type from the join counts as not a type image and adds 0.
                    boolean isType = StringUtils.equalsIgnoreCase(rs.getString("type"), "Y");
                    typeImageSetCount.merge(rs.getInt("spec_id"), isType ? rs.getInt("nset") : 0, Integer::sum);
                }
                // Add number of unreferenced type images too.
                for (int specID : typeImageSetCount.keySet()) {
                    TaxonImageSet unreferencedImageSet = getUnreferencedImageSet(specID);
                    if (unreferencedImageSet != null) {
                        typeImageSetCount.merge(specID, 1, Integer::sum);
                    }
                }
                typeImageCachePreLoaded = true;
            } catch (SQLException e) {
                throw SuppressedSQLException.withoutRollback(e);
            }
        }
    }

    @Override
    public boolean hasTypeImage(int specID) {
        // A cached 0 is answered here too, so a taxon found to have no type images is not queried
        // again.
        if (typeImageSetCount.containsKey(specID)) {
            return typeImageSetCount.get(specID) > 0;
        }
        // The cached value doesn't exist, so load it from the TXIMAGE table.
        String sql = "SELECT count(image_set_id) AS nset FROM "
                + sbdb.DBTableName("tximage")
                + " WHERE spec_id="
                + specID
                + " AND image_set_id > 0 and type='Y'";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            int nSet = 0;
            // count() returns a single row, so nSet ends as that count.
            while (rs.next()) {
                nSet = rs.getInt("nset");
            }
            if (nSet > 0) {
                typeImageSetCount.put(specID, nSet);
                return true;
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
        // Also check if there are unreferenced images
        TaxonImageSet unreferencedImageSet = getUnreferencedImageSet(specID);
        if (unreferencedImageSet != null) {
            typeImageSetCount.merge(specID, 1, Integer::sum);
            return true;
        }
        // There are no type image sets, make this explicit in the local cache.
        typeImageSetCount.put(specID, 0);
        return false;
    }

    @Override
    public int getTypeImageSetID(int specID) {
        // There is no ORDER BY, so the result is the first positive ID in whatever order the
        // database returns. The method returns 0 when no type row has a positive ID.
        String sql = "SELECT image_set_id FROM " + sbdb.DBTableName("TXIMAGE") + " WHERE spec_id=" + specID + " AND type='Y'";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int imageSetID = rs.getInt("image_set_id");
                if (imageSetID > 0) {
                    return imageSetID;
                }
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
        return 0;
    }

    /**
     * Return a list of TaxonImageSet objects--one for each set of image for
     * this taxon. Each TaxonImageSet has one or more ImageRecord object--which
     * holds the details of the location of the image, its caption etc.
     *
     * @param specID A spec_id from the SPECIES table.
     * @return A list of image sets.
     */
    @Override
    public List<TaxonImageSet> getImages(int specID) {
        LinkedList<TaxonImageSet> list = new LinkedList<>();
        // Pull in any species-level images from the TXIMAGE table.
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // 'Y' sorts after 'N', so DESC lists type sets first.
            String sql = "SELECT image_set_id, type FROM " + sbdb.DBTableName("TXIMAGE")
                    + " WHERE spec_id=" + specID + " ORDER BY type DESC";
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int imageSetID = rs.getInt("image_set_id");
                boolean isType = SB.getDBChar(rs, "type") == 'Y';
                list.add(new TaxonImageSet(imageSetID, specID, isType));
            }
            // Pull in any image sets linked to occurrences.
            sql = "SELECT well_id,samp_id,analy_id,image_set_id FROM "
                    + sbdb.DBTableName("TAXONOCC")
                    + " WHERE spec_id="
                    + specID
                    + " AND image_set_id IS NOT NULL";
            rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int wellID = rs.getInt("well_id"),
                        sampID = rs.getInt("samp_id"),
                        analyID = rs.getInt("analy_id"),
                        imageSetID = rs.getInt("image_set_id");
                boolean isType = false;
                try {
                    Well well = sbdb.getWell(wellID);
                    Sample sample;
                    // The sample is taken from the well's loaded samples when it has them.
                    // Otherwise it is loaded directly from the database.
                    if (well.hasSamplesLoaded()) {
                        sample = well.getSample(sampID);
                    } else {
                        sample = Sample.load(sbdb, wellID, sampID, well.getSectionType(), null);
                    }
                    Smpdtl smpdtl = sample.getSmpdtl(analyID);
                    if (smpdtl == null) {
                        // When the sample has no detail for this analyst, a detail is built from
                        // the well's analyst header.
                        smpdtl = new Smpdtl(sbdb, wellID, sample, well.getAnalystHeader(analyID, true));
                    }
                    // A matching TXIMAGE set is replaced by the occurrence image, keeping its type flag.
                    for (TaxonImageSet existingSet : list) {
                        if (existingSet.getImageSetID() == imageSetID) {
                            if (existingSet.isType()) {
                                isType = true;
                            }
                            // Breaking straight after the removal matters. Without it, the
                            // for-each would go on over a modified list and throw
                            // ConcurrentModificationException.
                            list.remove(existingSet);
                            break;
                        }
                    }
                    // The replacement goes to the end of the list, so a promoted set loses its
                    // type-first position.
                    list.add(new OccurrenceImage(imageSetID, specID, well, sample, smpdtl, isType));
                } catch (SBException sbe) {
                    // The occurrence is skipped and logged at FINE level. The other sets are still
                    // returned.
                    LOGGER.log(Level.FINE, "Error getting taxon image: ", sbe);
                } catch (WellHeader.MissingWellException e) {
                    // Skip occurrences whose well is missing.
                }
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }

        // Folder files come after the table and occurrence sets, and specimen images are added
        // last.
        TaxonImageSet unreferencedImages = getUnreferencedImageSet(specID);
        if (unreferencedImages != null) {
            list.add(unreferencedImages);
        }

        TaxonImageSet slideStoreImageSet = null;
        try {
            slideStoreImageSet = getSlideStoreImageSet(specID);
            if (slideStoreImageSet != null) {
                list.add(slideStoreImageSet);
            }

            return list;
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    @Override
    public TaxonImageSet getTaxonImageSet(int imageSetID) {
        TaxonImageSet taxonImageSet = null;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "SELECT spec_id,type FROM " + sbdb.DBTableName("TXIMAGE") + " WHERE image_set_id=" + imageSetID;
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // If several TXIMAGE rows share the ID, the last row read wins.
            while (rs.next()) {
                int specID = rs.getInt("spec_id");
                boolean isType = SB.getDBChar(rs, "type") == 'Y';
                taxonImageSet = new TaxonImageSet(imageSetID, specID, isType);
            }
            // Pull in any image sets linked to occurrences.
            sql = "SELECT well_id,samp_id,analy_id,spec_id FROM "
                    + sbdb.DBTableName("TAXONOCC")
                    + " WHERE image_set_id="
                    + imageSetID;
            ResultSet rs2 = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs2.next()) {
                int wellID = rs2.getInt("well_id"),
                        sampID = rs2.getInt("samp_id"),
                        analyID = rs2.getInt("analy_id"),
                        specID = rs2.getInt("spec_id");
                boolean isType = false;
                try {
                    Well well = sbdb.getWell(wellID);
                    Sample sample;
                    if (well.hasSamplesLoaded()) {
                        sample = well.getSample(sampID);
                    } else {
                        sample = Sample.load(sbdb, wellID, sampID, well.getSectionType(), null);
                    }
                    Smpdtl smpdtl = sample.getSmpdtl(analyID);
                    if (smpdtl == null) {
                        smpdtl = new Smpdtl(sbdb, wellID, sample, well.getAnalystHeader(analyID, true));
                    }
                    // An existing image set is replaced by the occurrence image, keeping its type flag.
                    if (taxonImageSet != null) {
                        // The flag comes from the TXIMAGE row or from an earlier occurrence row,
                        // so it carries through every replacement.
                        isType = taxonImageSet.isType();
                    }
                    // The last occurrence row wins. The method returns null when neither table has
                    // the ID.
                    taxonImageSet = new OccurrenceImage(imageSetID, specID, well, sample, smpdtl, isType);
                } catch (SBException sbe) {
                    LOGGER.log(Level.FINE, "Error getting taxon image: ", sbe);
                }
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
        return taxonImageSet;
    }

    private TaxonImageSet getSlideStoreImageSet(int specID) throws SQLException {
        TaxonImageSet.SlideStoreImageSet imageSet = null;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // The WHERE clause on s.spec_id drops the join rows that have no matching specimen. In
            // effect, only images tied to this taxon's specimens remain.
            String sql = "SELECT i.specimen_image_id, i.comments, s.specimen_id, s.slidecell_id FROM "
                    + sbdb.DBTableName("SPECIMEN_IMAGE")
                    + " i LEFT JOIN "
                    + sbdb.DBTableName("SPECIMEN")
                    + " s ON i.specimen_id = s.specimen_id"
                    + " WHERE s.spec_id=" + specID;

            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                // Created on the first row, so a taxon with no specimen images gets null and adds
                // nothing to the list.
                if (imageSet == null) {
                    imageSet = new TaxonImageSet.SlideStoreImageSet(specID);
                }

                int specimenImageID = rs.getInt("specimen_image_id");
                String caption = rs.getString("comments");
                int specimenID = rs.getInt("specimen_id");
                int slideCellID = rs.getInt("slidecell_id");

                imageSet.addSlideStoreImageRecord(new TaxonImageSet.SlideStoreImageSet.SlideStoreImageRecord(specimenImageID, caption, specimenID, slideCellID));
            }
        }

        return imageSet;
    }

    private TaxonImageSet getUnreferencedImageSet(int specID) {
        String imageFolder;
        try {
            // The method returns null when the folder setting cannot be read, is not set, or the
            // taxon is not found. A folder that is set but does not exist throws instead.
            imageFolder = sbdb.getImageFolder();
        } catch (SQLException ex) {
            LOGGER.log(Level.WARNING, "Error getting preference for unreferenced images folder", ex);
            return null;
        }
        if (imageFolder == null) {
            return null;
        }

        Taxon taxon = sbdb.getTaxonService().findTaxon(specID).orElse(null);
        if (taxon == null) {
            LOGGER.log(Level.WARNING, "Can't get unreferenced images, no taxon found with ID " + specID);
            return null;
        }
        String imgPrefix = subsFileNameChars(taxon.toString(false, false));
        File dir = new File(imageFolder);
        if (!dir.exists()) {
            // This unchecked exception is not caught in this class, so it also escapes getImages,
            // hasTypeImage and preLoadTypeImageCache.
            throw new IllegalStateException("Specified image folder '" + dir.getPath() + "' does not exist.\n"
                    + "Set image storage option in Control Panel config menu.");
        }
        File f[] = dir.listFiles();
        List<ImageRecord> imageRecords = new ArrayList<>();
        for (int i = 0; i < f.length; i++) {
            // The prefix is built with the platform's separator and compared case-insensitively.
            if (f[i].getPath().toLowerCase().startsWith((imageFolder + File.separator + imgPrefix + "_").toLowerCase())) {
                // The record ID is the file's position in the directory listing, so it depends on
                // what else is in the folder.
                imageRecords.add(new ImageRecord(i, f[i].getPath(), f[i].getPath()));
            }
        }
        if (!imageRecords.isEmpty()) {
            return new TaxonImageSet.Unreferenced(specID, imageRecords);
        }
        return null;
    }

    private static String subsFileNameChars(String name) {
        // A double quote becomes a single quote and every other listed character becomes '-', e.g.
        // a/b"c becomes a-b'c. This keeps the prefix comparable with names that were saved as
        // files.
        char[] ILLEGAL_CHARACTERS = {'/', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};
        String newName = "";
        for (char c : name.toCharArray()) {
            for (char ill : ILLEGAL_CHARACTERS) {
                if (ill == c) {
                    c = ill == '\"' ? '\'' : '-';
                    break;
                }
            }
            newName += c;
        }
        return newName;
    }

    public void setTaxonImageSetType(int specID, TaxonImageSet imageSet, boolean isType) {
        if (imageSet.getImageSetID() == 0) {
            return; // can't change 'not in imageset' to type
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            String sql = "SELECT image_set_id FROM " + sbdb.DBTableName("TXIMAGE") + " WHERE image_set_id=" + imageSet.getImageSetID();
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // Setting the flag on a set with no row inserts a 'Y' row. Setting it on a set that
            // has a row, or clearing it on a set with no row, goes to the UPDATE below. Clearing
            // it on a set that has a row is decided by occurrence use.
            boolean exists = rs.next(), update = false;
            if (!exists && isType) {
                // insert
                sql = "INSERT INTO " + sbdb.DBTableName("TXIMAGE") + " (spec_id, image_set_id, type) VALUES (" + specID + "," + imageSet.getImageSetID() + ",'Y')";
                stmt.executeUpdate(sbdb.modQuery(sql));
            } else if ((exists && isType) || (!exists && !isType)) {
                // update
                update = true;
            } else if (exists && !isType) {
                // if used on an occurrence delete the row, otherwise update it
                sql = "SELECT image_set_id FROM " + sbdb.DBTableName("TAXONOCC") + " WHERE image_set_id=" + imageSet.getImageSetID();
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    // A set still used on an occurrence loses its TXIMAGE row entirely. It stays
                    // reachable through TAXONOCC, where getImages reads it as not a type set.
                    sql = "DELETE FROM " + sbdb.DBTableName("TXIMAGE") + " WHERE image_set_id=" + imageSet.getImageSetID();
                    stmt.executeUpdate(sbdb.modQuery(sql));
                } else {
                    update = true;
                }
            }
            if (update) {
                // The UPDATE also matches on spec_id, so it only touches this taxon's row for the
                // set.
                sql = "UPDATE " + sbdb.DBTableName("TXIMAGE") + " SET type='" + (isType ? "Y" : "N")
                        + "' WHERE spec_id=" + specID + " AND image_set_id=" + imageSet.getImageSetID();
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
            // All statements are committed together. If any fails,
            // SuppressedSQLException.withRollback is thrown and both the object and the cache are
            // left unchanged.
            sbdb.commit();
        } catch (SQLException e) {
            throw SuppressedSQLException.withRollback("Error setting type image", e, sbdb);
        }
        // Read before setType, because the cache adjustment depends on whether the flag actually
        // changed.
        boolean wasType = imageSet.isType();
        imageSet.setType(isType);
        // Update the local cache to avoid a DB round-trip.
        if (typeImageSetCount.containsKey(specID)) {
            int previousValue = typeImageSetCount.get(specID);
            // The cached count moves by one when the set's flag changes and never drops below 0,
            // e.g. 2 becomes 3 on set and 1 on clear.
            typeImageSetCount.put(specID, wasType == isType ? previousValue : isType ? previousValue + 1 : previousValue > 0 ? previousValue - 1 : 0);
        } else if (isType) {
            typeImageSetCount.put(specID, 1);
        }
        notifyListeners(specID);
    }

    @Override
    public void addTaxonImageSet(int specID, TaxonImageSet taxonImageSet) {
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // The set is stored with its own type flag as 'Y' or 'N'.
            String sql = "INSERT INTO " + sbdb.DBTableName("TXIMAGE")
                    + " (spec_id,image_set_id,type) VALUES (" + specID + ","
                    + taxonImageSet.getImageSetID() + ","
                    + (taxonImageSet.isType() ? "'Y'" : "'N'") + ")";
            stmt.executeUpdate(sbdb.modQuery(sql));
            sbdb.commit();
        } catch (SQLException e) {
            throw SuppressedSQLException.withRollback("Error storing taxon image row", e, sbdb);
        }
        if (taxonImageSet.isType()) {
            // Only a count that is already cached is bumped. An uncached taxon is left for
            // hasTypeImage to load.
            typeImageSetCount.computeIfPresent(specID, (mapKey, previousValue) -> previousValue + 1);
        }
        notifyListeners(specID);
    }

    @Override
    public void deleteTaxonImageSet(int specID, TaxonImageSet imageSet) {
        // Only the local cache is adjusted here.
        typeImageSetCount.computeIfPresent(specID, (mapKey, previousValue) -> imageSet.isType() ? previousValue - 1 : previousValue);
        // No database rows are touched here; listeners are still told the taxon's images changed.
        notifyListeners(specID);
    }

    // Listener concerns

    private WeakListenerList<TaxonImageListener> listenerList = new WeakListenerList<>();

    public void addListener(TaxonImageListener l) {
        listenerList.addListener(l);
    }

    public void removeListener(TaxonImageListener l) {
        listenerList.deleteListener(l);
    }

    @Override
    public void notifyListeners(int specID) {
        // Every listener in the list receives the same taxon ID.
        listenerList.stream().forEach(l -> l.imagesForTaxonUpdated(specID));
    }

}
