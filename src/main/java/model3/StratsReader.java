/*
 * Imports a STRATS well data set into an SBdb workspace from a family of fixed-column text files,
 * whose names are made by replacing "_CAT" in the given name. All the work happens in the
 * constructor. It reads the file number from the name, builds a well header from the first line of
 * the WELD file and adds the well. Then, for each Discipline, it reads the species dictionary
 * (SPE), the samples and analyses (SDS) and the taxon occurrences (SDB), in that order, because
 * occurrences attach to analyses made from the SDS file. The caller's data-type set is updated
 * along the way and passed to the well's status update.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.well.DegreesMinutesSecondsCoordinate;
import com.valdetix.model3.well.SectionType;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.analysis.hdr.AbundanceScheme;
import com.valdetix.model3.well.analysis.hdr.AbundanceSchemeImpl;
import com.valdetix.model3.well.sample.SampleType;
import com.valdetix.util.depth.DepthParseException;
import com.valdetix.util.depth.DepthUnits;
import com.valdetix.util.depth.DepthUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import util.SBException;
import util.SBPermissionException;

public class StratsReader {

    List nonInserts;
    int donorSampleID;
    /**
     * Holds the caller's own set, not a copy, so clearing it or adding to it here changes the set
     * the caller passed in.
     */
    Set dataTypes;         //Types of data added to workspace
    boolean hasDonorSampleTypes;      //Have the donor sample types been added to the workspace's sample types
    HashMap<String, Taxon> taxa;        //Hash of readers taxa by name

    /**
     * For a SBdb a filename and a set of ints representing the types of data in a workspace, import STRATS
     * file using this file name.
     *
     * @param ws         The SBdb to pull data from
     * @param fileName   The name of the file
     * @param dataTypes  The types of data in this workspace
     * @throws SBException
     * @throws SQLException
     * @throws IOException
     * @throws DepthParseException
     */
    public StratsReader(SBdb ws, String fileName, Set dataTypes) throws SBException, SQLException, IOException, DepthParseException {
        // Every import registers and uses this fixed analyst name; per-sample analysts come from
        // the SDS file instead.
        String analyst = "SYS";
        // Stays in metres unless the WELD file supplies a header line with its own unit.
        DepthUnits units = DepthUnits.M;
        this.nonInserts = new LinkedList();
        this.donorSampleID = 1;
        this.dataTypes = dataTypes;
        this.hasDonorSampleTypes = false;
        this.taxa = new HashMap<>();

        WsWell well = null;
        String buff;
        //Two-digit years are read as falling within the 80 years before today
        DateTimeFormatter f = new DateTimeFormatterBuilder()
                .appendPattern("d/M/")
                .appendValueReduced(ChronoField.YEAR_OF_ERA, 2, 2, LocalDate.now().minusYears(80))
                .toFormatter();

        /* Add an entry for this analysist */
        ws.getAddUserID(analyst);
        //One abundance scheme per discipline, created when first needed
        AbundanceSchemeImpl abnScheme[] = new AbundanceSchemeImpl[Discipline.values().length];
        // With no wells loaded yet, the caller's set is emptied, so it ends up listing only the
        // data types found in this import.
        if(ws.getnLoadedWells() == 0){
            dataTypes.clear();
        }
         //Extract the file number
        int   fileNumber = 0;
        try{
            // The number sits between three characters after the last underscore and the last dot.
            // For "X_CAT012.txt" that is "012", giving 12. A name with no dot is refused too.
            fileNumber = Integer.parseInt(fileName.substring(fileName.lastIndexOf('_') + 4, fileName.lastIndexOf('.')));
        }
        catch(NumberFormatException | StringIndexOutOfBoundsException e){
            throw new SBException("File name does not contain a numeric file number");
        }
        System.out.println("File number: " + fileNumber);
        //****************Get the well details from the WELD file****************************************
        //Read in the 'well' data
        String wellDetailsFileName = fileName.replace("_CAT","_WELD");
        // Unlike the per-discipline files, the WELD file is required. FileNotFoundException here
        // is not caught and leaves the constructor as an IOException.
        try (BufferedReader in = new BufferedReader(new FileReader(wellDetailsFileName))) {
            buff = in.readLine();
            // An empty WELD file leaves well null, and the first SDS sample line then fails when
            // it uses the well.
            if(buff != null){
                //Create a header to store the well
                com.valdetix.model3.well.WellHeader header = new com.valdetix.model3.well.WellHeader();
                // Header fields are fixed columns: name 0-26, country 26-46, operator 52-72, field
                // 78-98, each trimmed.
                header.setWellName(buff.substring(0, 26).trim());
                header.setCountry((buff.substring(26, 46).trim()));
                header.setOperator(buff.substring(52, 72).trim());
                header.setField(buff.substring(78, 98).trim());
                try {
                    //Get the lat long in DMS and convert to Decimal
                    short long_deg = (short)Integer.parseInt(buff.substring(142, 145).trim());
                    short long_min = (short)Integer.parseInt(buff.substring(146, 148).trim());
                    float long_sec = Float.parseFloat(buff.substring(148, 153).trim());
                    char long_ind = buff.charAt(153);
                    short lat_deg = (short)Integer.parseInt(buff.substring(156, 158).trim());
                    short lat_min = (short)Integer.parseInt(buff.substring(159, 161).trim());
                    float lat_sec = Float.parseFloat(buff.substring(161, 166).trim());
                    char lat_ind = buff.charAt(166);
                    DegreesMinutesSecondsCoordinate latDMS = new DegreesMinutesSecondsCoordinate(lat_deg, lat_min, lat_sec, lat_ind);
                    DegreesMinutesSecondsCoordinate longDMS = new DegreesMinutesSecondsCoordinate(long_deg, long_min, long_sec, long_ind);
                    header.setLat_dec(latDMS.getDecimalDegrees());
                    header.setLong_dec(longDMS.getDecimalDegrees());
                } catch (NumberFormatException e) {
                    // On a bad number, the header keeps no lat/long and the import continues.
                    System.out.println("Can't parse lat/long: " + buff.substring(142));
                }

                try {
                    // Spud date is in columns 169-177 and completion date in 178-186, both read
                    // with the two-digit-year formatter. Any failure leaves both unset if the
                    // first fails, or only the completion date if the second fails.
                    LocalDate spudDate = LocalDate.parse(buff.substring(169, 177), f);
                    header.setSpudDate(spudDate);
                    LocalDate compDate = LocalDate.parse(buff.substring(178, 186), f);
                    header.setCompletionDate(compDate);

                } catch (Exception e) {
                    System.out.println("Can't parse spud/comp date: " + buff.substring(169, 186));
                }
                // The single character at column 187 must be the name of a DepthUnits constant,
                // such as "M", or valueOf throws IllegalArgumentException.
                units = DepthUnits.valueOf(buff.substring(187, 188));
                header.setUnits(units);
                // The terminal depth runs from column 189 to the end of the line. A blank field
                // parses as 0.
                double td = DepthUtils.parseDepthString(StringUtils.defaultIfBlank(buff.substring(189), "0"));
                header.setTerminalDepth(td);
                //Now add this well to the workspace
                well = ws.addWellToWorkspace( 0, fileName, header);
                // The type is set and interpretations loaded before the first status update, which
                // uses the data-type set as it stands at this point.
                well.getHeader().setType(SectionType.WELL);
                well.loadInterps();
                well.updateStatus(dataTypes);
            }
        }
        //***********************Now iterate disciplines in STRATS file**********************************
        /* Iterate disciplines */
        for (Discipline discipline : Discipline.values()) {
            //**************************Read in the species dictionary for this discipline********************************************
            String speciesFileName = fileName.replace("_CAT","_" + discipline.getChar() + "SPE");
            // The file name puts the discipline's character before "SPE", so each discipline reads
            // its own dictionary.
            try (BufferedReader in = new BufferedReader(new FileReader(speciesFileName))) {
                // Each discipline's SPE, SDS and SDB files are optional; a missing one is logged
                // and skipped. Other IO failures propagate.
                for (buff = in.readLine(); buff != null; buff = in.readLine()) {
                    if (StringUtils.isBlank(buff)) {
                        //skip if blank
                    } else {
                        // Builds "genus species author" from columns 0-21, 21-27 and 28-54. With a
                        // blank species field, the trailing space after the genus is kept and no
                        // second one is added, giving "Genus Author".
                        String taxonName = buff.substring(0, 21).trim() + " ";
                        taxonName = taxonName + buff.substring(21, 27).trim();
                        taxonName = taxonName + (taxonName.endsWith(" ") ? "" : " ");
                        taxonName = taxonName + buff.substring(28, 54).trim();
                        int specID = Integer.parseInt(buff.substring(58, 65).trim());
                        // Taxa are cached by full name for the whole reader, across all
                        // disciplines. The first specID seen for a name is the one passed to the
                        // workspace lookup.
                        Taxon taxon = taxa.get(taxonName);
                        if (taxon == null) {
                            taxon = ws.getTaxon(taxonName, specID, true);    //Get the Taxon which might be a recognised taxon or not
                            System.out.println(discipline.toString() + " Taxon: " + taxonName + " SpecID: " + specID + " Taxon: " + taxon);
                            this.taxa.put(taxonName, taxon);
                        }
                    }
                    // Runs for every line read, blank lines included, so any species file with at
                    // least one line marks this discipline's data type as present.
                    addDataType(SBdb.getDType(discipline));
                }
            } catch (FileNotFoundException e) {
                System.out.println("No species dictionary found for discipline: " + discipline.toString());
            }
            //**************************Now read in the samples for this discipline********************************************
            String sampleFileName = fileName.replace("_CAT", "_" + discipline.getChar() + "SDS");
            try (BufferedReader in = new BufferedReader(new FileReader(sampleFileName))) {
                for (buff = in.readLine(); buff != null; buff = in.readLine()) {
                    if (StringUtils.isBlank(buff)) {
                        //skip if blank
                    } else {
                        // Spaces in the nine-character depth field become zeros before parsing, so
                        // "   1234.5" is read as "0001234.5".
                        Double depth = DepthUtils.parseDepthString(buff.substring(0, 9).replace(" ", "0"));
                        String sampleAnalyst = buff.substring(10, 15).trim();
                        if (sampleAnalyst.length() == 0) {            //Fall back to the second analyst column
                            sampleAnalyst = buff.substring(16, 21).trim();
                        }
                        // Notes take columns 59-299, so a sample line must be at least 299
                        // characters long or substring throws.
                        String notes = buff.substring(59, 299).trim();
                        String sampleType;
                        // A sample type at 324-326 overrides the one at 303-305, but only when the
                        // line reaches past column 324 and that column is not blank.
                        if (buff.length() > 324 && buff.charAt(324) != ' ') {
                            sampleType = buff.substring(324, 326).trim();
                        } else {
                            sampleType = buff.substring(303, 305).trim();
                        }
                        // Analysis date is in columns 307-315. A date that will not parse throws
                        // DateTimeParseException and stops the whole import.
                        LocalDate analysisDate = LocalDate.parse(buff.substring(307, 315), f);

                        Sample sample;
                        try {
                            // A null well, from an empty WELD file, throws NullPointerException
                            // here. A sample already read at this depth and type, for another
                            // discipline, takes this discipline's analysis too.
                            sample = well.getSample(depth, sampleType, false);
                            if (sample == null) {
                                sample = well.addSample(depth, SampleType.parseType(sampleType), "");
                            }
                        } catch (SBPermissionException pe) {
                            throw new IllegalStateException("Unexpected permission exception in workspace");
                        }
                        // One analyst header is fetched per sample line, keyed on the sample's
                        // analyst and this discipline's character.
                        AnalystHeader hdr = well.getAnalystHeader(sampleAnalyst, discipline.getChar(), 1, true);
                        Audit audit = new Audit();
                        // Created and modified are both set to midnight of the analysis date in
                        // the system time zone, so they share one Date object.
                        audit.created = audit.modified = Date.from(analysisDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
                        Smpdtl smpdtl = new Smpdtl(ws, sample, hdr, null, null, null, notes, 0, 0, 0, 0f, 0f, 0f, 0f, audit, Smpdtl.AnalysisType.ANALYSED);
                        sample.addDtl(smpdtl);
                        System.out.println("Parsed sample: " + sample + ", Detail: " + smpdtl);
                    }
                }
            } catch (FileNotFoundException e) {
                System.out.println("No sample file found for discipline: " + discipline.toString());
            }

            //**************************Now read in the occurrences for this discipline********************************************
            String occFileName = fileName.replace("_CAT","_" + discipline.getChar() + "SDB");
            try (BufferedReader in = new BufferedReader(new FileReader(occFileName))) {
                for (buff = in.readLine(); buff != null; buff = in.readLine()) {
                    if (StringUtils.isBlank(buff)) {
                        //skip if blank
                        }
                        else {

                            // Occurrence lines use the same depth layout as sample lines, with the
                            // sample type in columns 10-13.
                            Double depth = DepthUtils.parseDepthString(buff.substring(0, 9).replace(" ", "0"));
                            String sampleType = buff.substring(10, 13).trim();

                            // The raw type is run through SampleType.parseType and its
                            // abbreviation is used for the lookup.
                            Sample sample = well.getSample(depth, SampleType.parseType(sampleType).getAbr(), false);
                            if(sample == null){
                                System.out.println("No sample found for depth: " + depth + " sampleType: " + sampleType);
                                // The break ends this discipline's SDB file at the first unmatched
                                // sample, so its remaining lines are not read and the loop moves
                                // on to the next discipline.
                                break;
                            }
                            Smpdtl smpdtl = sample.getAnySmpdtl(discipline.getChar(),"");
                            if(smpdtl == null){
                                System.out.println("No analysis found for sample: " + sample.toString());
                                break;
                            }
                            // Layout: specID 14-19, subjective abundance 20-22, count 22-26, cf
                            // count 28-32, aff count 34-38, situation flag at 39.
                            int specID = Integer.parseInt(buff.substring(14, 19).trim());
                            String subjAbund = buff.substring(20, 22).trim();
                            if(!StringUtils.isBlank(subjAbund)){
                                if(abnScheme[discipline.ordinal()] == null){
                                    // Created once per discipline per reader, only when that
                                    // discipline has a non-blank abundance code. Its ID is one
                                    // more than the number of schemes the service already holds,
                                    // so with 3 schemes it gets ID 4.
                                    abnScheme[discipline.ordinal()] = new AbundanceSchemeImpl(ws.getAbundanceSchemeService().getAllAbundanceSchemes().size() + 1);
                                    abnScheme[discipline.ordinal()].setName("Strats");
                                    ws.getAbundanceSchemeService().addAbundanceScheme(abnScheme[discipline.ordinal()]);
                                    abnScheme[discipline.ordinal()].addEntry(new AbundanceScheme.AbundanceSchemeEntry("Present", "P", 1, 1));
                                    abnScheme[discipline.ordinal()].addEntry(new AbundanceScheme.AbundanceSchemeEntry("Common", "C", 2, 5));
                                    abnScheme[discipline.ordinal()].addEntry(new AbundanceScheme.AbundanceSchemeEntry("Very Common", "VC", 6, 10));
                                    abnScheme[discipline.ordinal()].addEntry(new AbundanceScheme.AbundanceSchemeEntry("Abundant", "A", 11, 20));
                                    abnScheme[discipline.ordinal()].addEntry(new AbundanceScheme.AbundanceSchemeEntry("Very Abundant", "VA", 21, 50));
                                }
                                // An abundance code missing from the scheme is added as its own
                                // entry, named and coded by itself, with range 1 to 1.
                                if(abnScheme[discipline.ordinal()].getIndex(subjAbund) == -1){
                                    abnScheme[discipline.ordinal()].addEntry(new AbundanceScheme.AbundanceSchemeEntry(subjAbund, subjAbund, 1, 1));
                                }
                                smpdtl.getHeader().setAbnScheme(abnScheme[discipline.ordinal()].getAbnSchID());
                            }
                             int count = Integer.parseInt(buff.substring(22, 26).trim());
                            Situation situation = Situation.INSITU;
                            // Lines ending before column 39 keep INSITU. A 'C' there gives CV, an
                            // 'R' gives RW, and anything else gives INSITU.
                            if(buff.length() > 39){
                               switch(buff.charAt(39)){
                                   case 'C':
                                       situation = Situation.CV;
                                       break;
                                   case 'R':
                                       situation = Situation.RW;
                                       break;
                                   default:
                                       situation = Situation.INSITU;
                               }
                            }

                            boolean questionable = false;
                            int cfCounts = Integer.parseInt(buff.substring(28, 32).trim());
                            int affCounts = Integer.parseInt(buff.substring(34, 38).trim());
                            // Any cf or aff count marks the occurrence questionable and replaces
                            // the count with their sum. For example, a count of 5 with cf 2 and
                            // aff 1 is stored as 3, questionable.
                            if((cfCounts + affCounts) > 0){
                                questionable = true;
                                count = cfCounts + affCounts;
                            }

                            // The occurrence's taxon is looked up in the workspace by specID, not
                            // in this reader's name cache. If none is found, the break ends this
                            // discipline's SDB file.
                            Taxon taxon = ws.getTaxon(specID);
                            if (taxon != null) {
                                TaxonOcc.Builder builder = new TaxonOcc.Builder(ws, taxon, situation, questionable, 0).
                                        count(count).subjAbund(subjAbund);
                                System.out.println("Taxon is: " + taxon + " Count is: " + count);
                                smpdtl.insertOccurrence(builder, well.getWellID(), false);
                            } else {
                                System.out.println("No taxon found for specID: " + specID);
                                break;
                            }

                        }

                }
            } catch (FileNotFoundException e) {
                System.out.println("No sample file found for discipline: " + discipline.toString());
            }

        }
        // The final status update, after all disciplines, lets the well see every data type that
        // addDataType added during the import.
        if(well != null){
            well.updateStatus(dataTypes);
        }

    }


    /**
     * Adds the boxed type code to the caller's raw Set, which is shared through the dataTypes
     * field, and leaves it unchanged if the code is already there.
     */
    void addDataType(int dType) {
        if(!this.dataTypes.contains(dType)){
            this.dataTypes.add(dType);
        }
    }
}
