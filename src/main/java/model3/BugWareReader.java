/*
 * Loads one BugWare text file into a workspace well. The constructor first calls scanForEnvs,
 * which reads the whole file, checks the "BUGWARE" first line and collects every ')' environment
 * line into an EnvScheme. It then reads the file a second time. parseWell takes the header
 * key/value lines up to the first "@@@@" line. parseSample is then called repeatedly, and each
 * call reads one sample block up to a '.' line, a "@@@@" line or the end of the file, turning it
 * into taxon occurrences, comments, lithology, events and an environment term. Per-sample age and
 * stage names build up in two lists that addChrono turns into chronostratigraphic zones at the
 * end, while dataTypes, specID and envScheme are shared by every step.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.well.analysis.Situation;
import com.valdetix.model3.well.sample.SampleType;
import com.valdetix.util.depth.DepthUnits;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.status.MergeStatus;

public final class BugWareReader
{

    /**
     * The caller's set, changed in place by addDataType and handed to well.updateStatus at the end
     * of the constructor, so it must be modifiable.
     */
    private final Set<Integer> dataTypes;
    /**
     * Depth-unit character used for the well header, for every depth string parsed and as each
     * sample's display units.
     */
    private final char units;
    /**
     * Built by scanForEnvs before the main read; a null result makes the constructor stop without
     * parsing.
     */
    private EnvScheme envScheme;
    int waterDepthUpper = 0, waterDepthLower = 0, topWaterDepthProx = 0, topWaterDepthDist = 0, baseWaterDepthProx = 0, baseWaterDepthDist = 0;
    Sample envSample = null, topEnvSample = null, baseEnvSample = null;
    /**
     * Set once by the constructor; they decide how '!' and '$' lines, and the condition column of
     * taxon lines, are stored.
     */
    boolean useBiostratComments, ignoreSemiQuant, useSampleLithology, primaryCommentsAreEvents;
    /**
     * Type given to events created and attached by parseEvents.
     */
    EventType eventType;
    SBdb ws;
    /**
     * Next species id offered to ws.getTaxon; it starts at 1 and only grows.
     */
    int specID = 1;
    private static final Logger LOGGER = Logger.getLogger( BugWareReader.class.getName() );

    /**
     * Header values from parseWell, read by every later parseSample call; analystName starts as ""
     * so that the abbreviation helpers get a non-null string when the header has no PALEONTOLOGIST
     * line.
     */
    private static class SourceDetails
    {
        String analystName = "";
        String sourceName;
        Date analysisDate;
        int analystID;
    }

    /**
     * Pairs a sample with an age or stage name; the record is created with a null name when the
     * sample's '@' line is read, and a later AGE or STAGE line in the same block fills the name
     * in.
     */
    private static class ChronoRecord
    {
        Sample sample;
        String unitName;

        ChronoRecord(Sample sample, String unitName)
        {
            this.sample = sample;
            this.unitName = unitName;
        }
    }

    /**
     * A string that holds a space or is longer than five characters becomes its initials, so
     * "Micro Lab" gives "ML" and "Analyst" gives "A". A blank string, or a single word of at most
     * five characters such as "ABC", is returned unchanged.
     */
    public static String getAbrFromAnalystString(String analyst){
        String abr = "";
        //check its not already an abbreviation
        if (!StringUtils.isBlank(analyst) && (analyst.contains(" ") || analyst.length() > 5)) {
            //create abbreviation from initials
            String [] tok = analyst.split(" ");
            for (String token : tok) {
                // Repeated spaces give empty tokens from split; skipping them keeps "Micro  Lab"
                // at "ML".
                if (token.length() > 0) {
                    abr = abr+token.charAt(0);
                }
            }
        } else {
            //abbreviation already exists in string
            abr = analyst;
        }
        return abr;
    }

    /**
     * A single instance per reader, filled by parseWell and read by each parseSample call.
     */
    private SourceDetails sourceDetails = new SourceDetails();

    /**
     *  Creates and initializes the input file stream etc
     * and starts off the whole parsing process.
     *
     * @param useBiostratComments - add as biostratigraphic comment otherwise primary zone note
     * @param primaryCommentsAreEvents Treat primary comments as events
     * @param eventType
     * @param useSampleLithology primary comments are actually lithology
     * @param ignoreSemiQuant Ignore Semi-quantitative codes
     * @param useSampleTops use tops as Stratdata samples rather than bases
     * @throws SBException, InvalidFieldException
     */
    public BugWareReader(SBdb ws, String fileName, Set<Integer> dataTypes, char discID, char units,
                         boolean useBiostratComments, boolean primaryCommentsAreEvents, EventType eventType,
                         boolean useSampleLithology, boolean ignoreSemiQuant, boolean useSampleTops)
        throws SBException, SQLException, InvalidFieldException
    {
        // The fields must be set before scanForEnvs, which uses ws and the envScheme field.
        this.dataTypes = dataTypes;
        this.units = units;
        this.useBiostratComments = useBiostratComments;
        this.primaryCommentsAreEvents = primaryCommentsAreEvents;
        this.eventType = eventType;
        this.useSampleLithology = useSampleLithology;
        this.ignoreSemiQuant = ignoreSemiQuant;
        this.ws = ws;
        // Each list gets one record per sample, in file order, and the records stay in that order
        // for addChrono's run grouping.
        List<ChronoRecord> //list of ages for addChrono
            ages = new LinkedList<ChronoRecord>(),
            stages = new LinkedList<ChronoRecord>();
        // First full pass over the file, run only to build the environment scheme before any
        // sample refers to it.
        envScheme = scanForEnvs(fileName);
        if (envScheme == null)
        {
            // scanForEnvs has already reported why the file cannot be read
            return;
        }
        // Second, main pass; try-with-resources closes the reader on every path.
        try (BufferedReader in = new BufferedReader(new FileReader(fileName)))
        {
            try
            {
                String buff = in.readLine();
                // Leading blank lines are skipped so that the format check looks at the first line
                // with content.
                while (buff != null && buff.isBlank())
                {
                    buff = in.readLine();
                }
                if (buff == null)
                {
                    throw new SBException("File is blank");
                }
                //strip byte-order mark
                buff = buff.replace("\ufeff", "");
                // Only a warning here, but scanForEnvs has already read the first line of the same
                // file and refuses it when it does not start with "BUGWARE". The blank-line skip and
                // the length check above therefore apply only to this second read.
                if (buff.length() < 8 || !buff.substring(0, 7).equals("BUGWARE"))
                {
                    LOGGER.log(Level.WARNING, "WARNING: Bugware file type questionable");
                }
                com.valdetix.model3.well.WellHeader wellHeader = new com.valdetix.model3.well.WellHeader();
                // Well code is the file's base name: the text after the last separator up to the
                // last dot, or all of it when it has no dot.
                String wellCode = StringUtils.substringBeforeLast(fileName.substring(fileName.lastIndexOf(File.separatorChar) + 1), ".");
                wellHeader.setWellName(wellCode);
                wellHeader.setWellCode(Well.makeCode(wellCode));
                wellHeader.setUnits(DepthUnits.getUnits(units));
                // The well is registered first, and its interpretations and samples are loaded
                // before any parse step adds to them.
                WsWell well = ws.addWellToWorkspace(0, fileName, wellHeader);
                well.loadInterps();
                well.getSamples();

                // parseWell consumes the header up to and including its "@@@@" line; its return
                // value is not used.
                parseWell(in, sourceDetails, well, useSampleTops);          //parse header
                // Resetting buff to "" makes the sample loop run at least once.
                buff = "";
                // Each call reads one sample block; the loop ends when a call returns a "@@@@"
                // line, or null at the end of the file.
                while (buff != null && !buff.trim().startsWith("@@@@"))
                {
                    buff = parseSample(discID, in, sourceDetails, well, envScheme, useSampleTops, ages, stages);  //parse each sample
                }
                //update well TD
                if (well.getSamples().size() > 0)
                {
                    // TD becomes the depth, in metres, of the last sample in the well's list, and
                    // this replaces any larger value parseSample may have set from a base depth.
                    well.getHeader().setTD(well.getSamples().get(well.getSamples().size() - 1).getDepth('M'));
                }
                if (!ages.isEmpty())
                {
                    // Ages become zones at the "Period" hierarchy level and stages at the "Age"
                    // level, both in hierarchy type 3.
                    addChrono(well, ages, IGDIntervalZone.getHierNumber(3, "Period", true));
                }
                if (!stages.isEmpty())
                {
                    addChrono(well, stages, IGDIntervalZone.getHierNumber(3, "Age", true));
                }
                // Passes every data-type code gathered during the parse to the well.
                well.updateStatus(dataTypes);
            }
            catch (IllegalStateException | IOException | SQLException | SBException eio)
            {
                // Parse errors are shown in a dialog and not rethrown; the well and anything added
                // to it before the error stay in the workspace.
                eio.printStackTrace();
                JOptionPane.showMessageDialog(null, "Problem reading file: " + eio.getMessage());
            }

        }
        catch (IOException ioe)
        {
            JOptionPane.showMessageDialog(null, "Cannot open file: " + ioe.getMessage());
        }
    }

    /**
     * Parse the header section.
     * @param in the file input stream
     * @param well the destination Well to be stored
     * @param sourceDetails output here
     * @param useSampleTops use sample tops when reading the last sample depth
     * @return last line read
     * @throws IOException, SBException
     */
    @SuppressWarnings("method")
    private String parseWell(BufferedReader in, SourceDetails sourceDetails, Well well, boolean useSampleTops)
            throws IOException, SBException
    {
        // First header line; parseWell is called right after the "BUGWARE" line has been consumed.
        String buff = in.readLine();
        final WellHeader wellHeader = well.getHeader();
        // Changes go to a copy that is applied to the workspace in one step after the loop.
        com.valdetix.model3.well.WellHeader wellHeaderCopy = wellHeader.getWellHeaderCopy();
        // Formats are tried in order: month and year split by a comma first, then a slashed
        // month/day/two-digit year.
        final SimpleDateFormat[] dateFormats = {new SimpleDateFormat("M,y"), new SimpleDateFormat("MM/dd/yy")};
        // Default analysis date is the time of parsing, kept when there is no DATE line or no
        // format matches it.
        sourceDetails.analysisDate = new Date();
        while (buff != null && !buff.trim().startsWith("@@@@"))
        {
            buff = buff.trim();
            // Only lines with a colon after the first character are read as key/value; other lines
            // are skipped.
            if (buff.indexOf(':') > 0)
            {
                // The value is the text after the last colon, so "SOURCE: a:b" gives "b".
                String value = buff.substring(buff.lastIndexOf(':') + 1).trim();
                // Keys are matched by prefix on the upper-cased line, so "Date of report: ..."
                // also counts as DATE and the first matching branch wins.
                buff = buff.toUpperCase(Locale.UK);
                if (buff.startsWith("API:"))
                {
                    wellHeaderCopy.setWellCode(value);
                }
                else if (buff.startsWith("COUNTRY"))
                {
                    wellHeaderCopy.setCountry(value);
                }
                else if (buff.startsWith("AREA"))
                {
                    // AREA starts the well name, which BLOCK and WELL NUMBER extend: AREA "EI",
                    // BLOCK "330" and WELL NUMBER "2" give "EI 330-2" when the lines come in that
                    // order. Without an AREA line, the name extended is the one taken from the
                    // file name.
                    wellHeaderCopy.setWellName(value);
                }
                else if (buff.startsWith("BLOCK"))
                {
                    wellHeaderCopy.setWellName(wellHeaderCopy.getWellName() + " " + value);
                }
                else if (buff.startsWith("OCS")) //NOPMD
                {
                    wellHeaderCopy.setOcs(value);
                }
                else if (buff.startsWith("WELL NUMBER"))
                {
                    wellHeaderCopy.setWellName(wellHeaderCopy.getWellName() + "-" + value);
                }
                else if (buff.startsWith("OPERATOR"))
                {
                    wellHeaderCopy.setOperator(value);
                }
                else if (buff.startsWith("LAST SAMPLE"))
                {
                    if (value != null && value.length() != 0)
                    {
                        // Terminal depth uses the same depth-string parser as the '@' sample
                        // lines, taking the top or base as useSampleTops chooses.
                        Sample.Builder builder = Sample.parseDepthString(value.trim(), units, false, useSampleTops);
                        wellHeaderCopy.setTerminalDepth(builder.getDepth(useSampleTops));
                    }
                }
                else if (buff.startsWith("PALEONTOLOGIST"))
                {
                    sourceDetails.analystName = value;
                }
                else if (buff.startsWith("SOURCE"))
                {
                    sourceDetails.sourceName = value;
                }
                else if (buff.startsWith("DATE"))
                {
                    // The first format that parses wins; if neither does, the earlier date stays.
                    for (SimpleDateFormat df : dateFormats)
                    {
                        try
                        {
                            sourceDetails.analysisDate = df.parse(value);
                            break;
                        }
                        catch (ParseException shouldntHappen)
                        {
                            //if it does then try next one
                        }
                    }
                }
            }
            buff = in.readLine();
        }
        // Applies every header change gathered from the copy to the workspace at once.
        wellHeader.updateInWorkspace(ws, wellHeaderCopy);
        // Returns the "@@@@" line, or null if the file ended inside the header.
        return buff;
    }

    /**
     * Parse a Sample record
     *
     * @return last line read
     * @throws IOException, SBException, SQLException
     */
    String parseSample(char discID, BufferedReader in, SourceDetails sourceDetails,
                       Well well, EnvScheme envScheme,
                       boolean useSampleTops, List<ChronoRecord> ages, List<ChronoRecord> stages)
            throws IOException, SBException, SQLException
    {
        char recType = 0;
        // A null here means the end of the file, which the null return passes on to end the
        // constructor's loop.
        String buff = in.readLine();
        if (buff == null)
        {
            return null;
        }
        Sample sample = null;
        Biocom biocom = null;
        Biocom lithcom = null; //for simple lithology
        Smpdtl smpdtl = null;
        // Names from '+', '/' and '\' lines; a later taxon line in the same block whose name
        // matches one of them, ignoring case, is flagged as a marker.
        List<String> markerList = new LinkedList<String>(); //array of zone markers
        // Starts as the header analyst and is replaced by a PALEONTOLOGIST line inside the block.
        String analystString = sourceDetails.analystName;
        // Insertion order is kept and repeated lines are stored once; addFirst moves the analyst
        // line to the front.
        LinkedHashSet<String> comments = new LinkedHashSet<String>();
        AnalystHeader analyHdr = null;
        // -1 means no environment term was found in this block.
        int envTerm = -1;
        // Each keyword's index is the case number in the switch below, so the order of this array
        // and of the cases must change together.
        String[] COMMENT_TYPES =
                {
                        "SECONDARY COMMENT", // plain "COMMENT" would be ambiguous with most other comment types
                        "AGE",
                        "STAGE",
                        "PALEONTOLOGIST",
                        "LITHOLOGIC ACCESSORIES",
                        "SAMPLE TYPE",
                        "SAMPLE QUALITY",
                        "TOTAL ABUNDANCE",
                        "TIME",
                        "EVENT",
                        "ZONE"
                };
        try
        {
            // Labelled so that a '.' record can leave the loop from inside the switch.
            lines:
            while (buff != null)
            {
                buff = buff.trim();
                LOGGER.log(Level.FINE,buff);
                if (buff.length() > 0)
                {
                    // "@@@@" ends the block without being consumed, and it is returned to the
                    // constructor, which stops on it.
                    if (buff.trim().startsWith("@@@@"))
                    {
                        break;
                    }
                    boolean foundCommentRecord = false;
                    for (int i = 0; i < COMMENT_TYPES.length; i++)
                    {
                        // A match needs the keyword plus at least two more characters, which are
                        // dropped as the separator. "AGE: Miocene" skips five characters and gives
                        // "Miocene", while a bare "AGE:" is too short and falls through to the
                        // single-character dispatch as record type 'A'.
                        if (buff.toUpperCase().startsWith(COMMENT_TYPES[i]) && buff.length() >= COMMENT_TYPES[i].length() + 2)
                        {
                            buff = buff.substring(COMMENT_TYPES[i].length() + 2);
                            switch (i) {
                                case 0: // Comment
                                    comments.add(buff);
                                    break;
                                case 1: // Age
                                    LOGGER.log(Level.FINE,"Age is: " + buff);
                                    // The name goes only to the record whose sample is the current
                                    // one, compared by identity; before any '@' line no record
                                    // matches and the name is dropped.
                                    for (ChronoRecord rec : ages) {
                                        if (rec.sample == sample) {
                                            rec.unitName = buff;
                                            break;
                                        }
                                    }
                                    break;
                                case 2: //Stage
                                {
                                    LOGGER.log(Level.FINE,"Stage is: " + buff);
                                    for (ChronoRecord rec : stages) {
                                        if (rec.sample == sample) {
                                            rec.unitName = buff;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 3: //Paleontologist
                                    LOGGER.log(Level.FINE,"Paleontologist is: " + buff);
                                    if (!StringUtils.isBlank(buff)) {
                                        comments.addFirst("Analyst: " + buff);
                                        analystString = buff;
                                    }
                                    break;
                                case 4: //Lithologic accessories
                                    LOGGER.log(Level.FINE,"Lithology accessories: " + buff);
                                    break;
                                case 5: //Sample type
                                    LOGGER.log(Level.FINE,"Sample type: " + buff);
                                    // Replaces the CU type given to the sample when its '@' line
                                    // was read.
                                    sample.setType(SampleType.parseType(buff));
                                    break;
                                case 6: //Sample quality
                                    LOGGER.log(Level.FINE,"Sample quality (ignored): " + buff);
                                    break;
                                case 7: //Total abundance
                                    LOGGER.log(Level.FINE,"Total abundance (ignored): " + buff);
                                    break;
                                case 8: //Time
                                    LOGGER.log(Level.FINE,"Time (ignored): " + buff);
                                    break;
                                case 9: //Event
                                    LOGGER.log(Level.FINE,"Event: " + buff);
                                    if (!StringUtils.isBlank(buff)) {
                                        comments.add("Event: " + buff);
                                    }
                                    break;
                                // Index 10, the ZONE keyword, whose text becomes a plain comment.
                                default: //Zone
                                    comments.add(buff);
                                    break;
                            }
                            foundCommentRecord = true;
                            break;
                        }
                    }
                    // A keyword line is complete, so the single-character dispatch below is
                    // skipped.
                    if (foundCommentRecord)
                    {
                        buff = in.readLine();
                        continue;
                    }
                    // The first character is the record type and the rest is its payload.
                    recType = buff.charAt(0);
                    buff = buff.substring(1);
                    switch (recType)
                    {
                        case '&':
                        case '(':
                        case '*':
                        // These four record types become comment text unchanged.
                        case ';': //comment
                            comments.add(buff);
                            break;
                        case '.': //stop reading this sample
                            // Ends the block; the rest of the '.' line is returned, and since it
                            // does not start with "@@@@" the constructor calls again for the next
                            // block.
                            break lines;
                        case '@':
                            // Starts the sample. Comments and markers gathered earlier in the
                            // block are cleared, and a nameless age record and stage record are
                            // queued for it.
                            Sample.Builder sbuilder = Sample.parseDepthString(buff, units, false, useSampleTops);
                            sbuilder = sbuilder.type(SampleType.CU);
                            try {
                                sample = well.addSample(sbuilder, 0, null);
                            } catch (SBPermissionException pe) {
                                throw new IllegalStateException("Unexpected permission exception in workspace");
                            }
                            sample.displayUnits = units;
                            markerList.clear(); // for different well, need to reset list of marker taxa
                            comments.clear();
                            ages.add(new ChronoRecord(sample, null));
                            stages.add(new ChronoRecord(sample, null));
                            break;
                        case '-':
                        case '=':
                            // The analysis record is created on the first taxon line of the block
                            // and reused by later ones.
                            if (smpdtl == null)
                            {
                                if (sample == null)
                                {
                                    throw new SBException("Cannot read file correctly - invalid sample around line: " + buff);
                                }
                                // The analyst header is looked up by the analyst's abbreviation,
                                // the discipline and the environment scheme's id.
                                analyHdr = well.getAnalystHeader(getAbrFromAnalystString(analystString), discID, 1, true);
                                analyHdr.setEnvScheme(envScheme.getID());
                                //update default analyst name
                                if (!analystString.equalsIgnoreCase(getAbrFromAnalystString(analystString))){
                                    ws.getUser(getAbrFromAnalystString(analystString)).setName(analystString);
                                }
                                // Creation and change are both recorded as the analyst at the
                                // analysis date from the header.
                                Audit audit = new Audit(analyHdr.getAnalystUsrid(), sourceDetails.analysisDate, analyHdr.getAnalystUsrid(), sourceDetails.analysisDate);
                                smpdtl = new Smpdtl(ws, sample, analyHdr, null, "", null, null, 0, 0, 0, 0, 0, 0, 0, audit, Smpdtl.AnalysisType.ANALYSED);
                                sample.insert(smpdtl);
                                // Raises the well TD when this sample's base lies deeper.
                                if (sample.getBaseDepth('M') > well.getTD())
                                {
                                    well.getHeader().setTD(sample.getBaseDepth('M'));
                                }
                            }
                            //now the first overhead for the record is gone around each cycle through here even if
                            //there are many taxa per sample.
                            if (buff.length() < 42)
                            {
                                System.out.println("(Check abundance in line:\n \"" + buff + "\" ");
                                break;
                            }

                            Taxon taxonRef = parseTaxon(buff.substring(0, 32).trim());
                            // The same ten-character field is also stored as the occurrence
                            // comment.
                            String comment = buff.substring(32,42).trim();
                            //remember the subject abundance field is actually for 'Conditions of fossils'
                            boolean rw = false, cv = false;
                            String subjAbundString = buff.substring(32,42).trim();
                            String subjAbund = "";
                            // The reworked spellings give situation RW and the caving spellings
                            // give CV. Any other text is kept as the semi-quantitative code unless
                            // ignoreSemiQuant is set, in which case it becomes "".
                            if (subjAbundString.equalsIgnoreCase("REWORKED")){
                                rw = true;
                            } else if (subjAbundString.equalsIgnoreCase("REWORK")){
                                rw = true;
                            } else if (subjAbundString.equalsIgnoreCase("RWK")){
                                rw = true;
                            } else if (subjAbundString.equalsIgnoreCase("RW")){
                                rw = true;
                            } else if (subjAbundString.equalsIgnoreCase("CAVE")){
                                cv = true;
                            } else if (subjAbundString.equalsIgnoreCase("CAVING")){
                                cv = true;
                            } else if (subjAbundString.equalsIgnoreCase("CV")){
                                cv = true;
                            } else if (!ignoreSemiQuant){
                                subjAbund = subjAbundString;
                            }

                            int ind = 0;
                            String abundString = buff.substring(42);
                            // Needs a '[' with the first ']' at or after it; "  [12]" gives a
                            // count of 12.
                            if ((ind = abundString.indexOf('[')) >= 0 && abundString.indexOf(']') >= ind)
                            {
                                String countString = abundString.substring(abundString.indexOf('[') + 1, abundString.indexOf(']')).trim();
                                boolean q = false;
                                int counts;
                                try
                                {
                                    counts = Integer.parseInt(countString);
                                }
                                catch (NumberFormatException nfe)
                                {// try for a '?' inside the brackets
                                    // "[?]" gives count 1 flagged as not quantitative, and "[5?]"
                                    // gives count 5 with the same flag.
                                    if ("?".equals(countString)) {
                                        //some older bugware just has question mark to indicate not quantitative
                                        counts = 1;
                                        q = true;
                                    } else if (countString.contains("?")) {
                                        q = true;
                                        countString = countString.replace("?", "");
                                        counts = Integer.parseInt(countString);
                                    } else {
                                        throw new SBException("Problem parsing abundance: '" + countString
                                                + "' in line: " + buff + "\nSample: " + sample);
                                    }
                                }
                                // A zero count aborts the whole file through the constructor's
                                // catch.
                                if (counts == 0)
                                {
                                    /*While this may seem heavy handed it was easy and there shouldn't ever be a zero count*/
                                    throw new SBException("Counts for taxon: " + taxonRef.toString() + " are zero in sample: " + sample.toString());
                                }

                                //see if this taxon is in marker list
                                boolean marker = false;
                                for (Iterator<String> it = markerList.iterator(); it.hasNext();)
                                {
                                    String markerName = it.next();
                                    if (markerName.equalsIgnoreCase(taxonRef.donorString))
                                    {
                                        marker = true;
                                        break;
                                    }
                                }

                                // The reworked check comes first; a line is marked as in place
                                // only when it matched neither set of keywords.
                                Situation situation = (rw ? Situation.RW : (cv ? Situation.CV : Situation.INSITU));
                                TaxonOcc.Builder builder = new TaxonOcc.Builder(ws, taxonRef, situation, q, 0);
                                builder = builder.count(counts).subjAbund(subjAbund).marker(marker).comment(comment);
                                try {
                                    smpdtl.insertOccurrence(builder, well.getWellID(), false);
                                } catch (SBException ex) {
                                    // Adds the sample to the message so that the failing block can
                                    // be found in the file.
                                    throw new SBException(ex.getMessage()+" in Sample: "+sample.toString()); 
                                }
                                // Folds the analysis record's merge status into the sample's
                                // status.
                                sample.status = MergeStatus.merge(sample.status, smpdtl.status);
                                // Each occurrence records data type 1 and the type derived from
                                // the analysis discipline.
                                addDataType(1);
                                addDataType(SBdb.did2dtype(smpdtl.getDiscID()));
                            }
                            else
                            {
                                // Missing or misordered brackets are only logged for '-' lines,
                                // while '=' lines abort.
                                if (recType == '-') { // the original - can ignore this one
                                    LOGGER.log(Level.INFO, "(Check abundance bracketing in line:\n \"" + buff + "\" ");
                                    break;
                                } else { // what was '=' is a fatal error
                                    throw new SBException("(Check abundance bracketing in line:\n \"" + buff + "\" ");
                                }
                            }
                            break;
                        case '#':
                            break;
                        // The payload's leading digits, spaces, '-', ',' and '.' are skipped, so "
                        // 3.5 Inner shelf" gives the term "Inner shelf". If the block holds
                        // several ')' lines, the last one sets the term.
                        case ')':
                            if (envScheme != null)
                            {
                                //read environmental term following the leading numbers
                                int index;
                                for (index = 0; index < buff.length() && (Character.isDigit(buff.charAt(index)) || Character.isWhitespace(buff.charAt(index)) || buff.charAt(index) == '-' || buff.charAt(index) == ',' || buff.charAt(index) == '.'); index++)
                                {
                                }
                                if (index < buff.length())
                                {
                                    String term = buff.substring(index);
                                    if (term.toLowerCase().contains("indeterminate"))
                                    {
                                        //remove "?" and "-" used to indicate indeterminate foraminifera in Bugware
                                        term = term.replace("?", "");
                                        term = term.replace("-", "");
                                        term = term.trim();
                                    }
                                    // The term was added to the scheme by scanForEnvs, so the
                                    // lookup should find it here.
                                    envTerm = envScheme.getTermIndex(term);
                                }
                            }
                            break;
                        case '!':
                            if (sample == null)
                            {
                                throw new SBException("Biostratigraphic comment/event lies outside sample: " + buff);
                            }
                            // With the flag set the line holds comma-separated event names;
                            // otherwise it joins the sample comments.
                            if (primaryCommentsAreEvents)
                            {
                                parseEvents(buff, ws, well, sample, discID);
                            }
                            else
                            {
                                comments.add(buff);
                            }
                            break;
                        case '$':
                            if (sample == null)
                            {
                                throw new SBException("Sample lithology lies outside sample: " + buff);
                            }
                            //parse to lithology
                            if (useSampleLithology)
                            {
                                parseAddLithology(ws, sample, buff);
                            }
                            else if (useBiostratComments)
                            {
                                try
                                {
                                    // lithcom is local to this call, so only a second '$' line for
                                    // the same sample in one block extends the existing comment.
                                    if (lithcom != null && lithcom.getTopID() == sample.getSampID()) //append to comment
                                    {
                                        well.getAddInterp(ws.getInterp(0)).updateBiocom(lithcom, well.getWellID(),
                                                Discipline.MACRO, sample, null, getAbrFromAnalystString(analystString), null, lithcom.getText() + " " + buff.trim());
                                    }
                                    else
                                    {
                                        lithcom = new Biocom.Builder(ws, Discipline.MACRO, ws.getAddUserID(getAbrFromAnalystString(analystString)), sample, buff.trim()).build();                                        
                                        well.getAddInterp(ws.getInterp(0)).insertBiocom(lithcom);
                                        addDataType(SBdb.did2comType(Discipline.MACRO.getChar()));
                                    }
                                    //check if comments too long
                                    if (lithcom.getText().length() > 240)
                                    {
                                        //comments too long
                                        well.getAddInterp(ws.getInterp(0)).updateBiocom(lithcom, well.getWellID(),
                                                Discipline.MACRO, sample, null, getAbrFromAnalystString(analystString), null, lithcom.getText().substring(0, 240));
                                        System.out.println("Biostratigraphic Comments truncated");
                                    }
                                }
                                catch (InvalidFieldException e)
                                {
                                    System.out.println(e.getMessage());
                                    // Leaves the switch before the line is added to the comments.
                                    break;
                                }
                            }
                            comments.add(buff);
                            break;
                        case '+':
                        case '/':
                        case '\\':
                            // A name is cut to 32 characters, the same width as the taxon column,
                            // so markers compare against parsed taxon names.
                            if (buff.length() > 32)
                            {
                                markerList.add(buff.substring(0, 32).trim());
                            }
                            else
                            {
                                markerList.add(buff.trim());
                            }
                            break;
                        case 'n':
                            if (!StringUtils.isBlank(buff)) {
                                comments.add(buff);
                            }
                            break;
                        // Unknown record types are logged and skipped; they do not stop the parse.
                        default:
                            LOGGER.log(Level.WARNING,"Cannot parse line: " + buff);
                    }
                }
                buff = in.readLine();
            }
            // A block with no taxon lines still gets an analysis record, this time carrying the
            // header's source name, so that comments and the environment term have somewhere to
            // go.
            if (smpdtl == null)
            {
                if (sample == null) {
                    // A block with no '@' line, such as blank lines after the last '.', adds
                    // nothing.
                    LOGGER.info("Whitespace at end of file ignored");
                	return buff;
                } else {
                    analyHdr = well.getAnalystHeader(getAbrFromAnalystString(analystString), discID, 1, true);
                    analyHdr.setEnvScheme(envScheme.getID());
                    //update default analyst name
                    if (!analystString.equalsIgnoreCase(getAbrFromAnalystString(analystString))){
                        ws.getUser(getAbrFromAnalystString(analystString)).setName(analystString);
                    }
                    Audit audit = new Audit(analyHdr.getAnalystUsrid(), sourceDetails.analysisDate, analyHdr.getAnalystUsrid(), sourceDetails.analysisDate);
                    smpdtl = new Smpdtl(ws, sample, analyHdr, null, "", sourceDetails.sourceName, null, 0, 0, 0, 0, 0, 0, 0, audit, Smpdtl.AnalysisType.ANALYSED);
                    sample.insert(smpdtl);
                    if (sample.getBaseDepth('M') > well.getTD()) {
                        well.getHeader().setTD(sample.getBaseDepth('M'));
                    }
                }
            }
            // The gathered lines are stored in one step, under the abbreviation of the block's
            // analyst.
            addComment(comments.stream().toList(), well, sample, smpdtl, biocom, discID, getAbrFromAnalystString(analystString));
            if (envTerm >= 0)
            {
                // A single term read from the file sets both the proximal and the distal value.
                smpdtl.setProximal(envTerm);
                smpdtl.setDistal(envTerm);
            }
            return buff;
        }
        catch (StringIndexOutOfBoundsException ex)
        {
            // A short line that slips past the length checks is reported with its text.
            throw new SBException("at line: " + buff + "\nError message: " + ex.toString());
        }
    }


    /**
     * create taxon record in solution
     * taxon read is of format '<genus> <species>[?]
     * @param strg
     * @return the taxon
     */
    Taxon parseTaxon(String strg)
    {
        // strg is the trimmed 32-character name column of a taxon line.
        Taxon t = ws.getTaxon(strg, specID, true);
        if (t.getSpecID() == specID) {
            specID++;
        }
// if taxon already exists the existing record will be returned, otherwise a new one created with a new specID, which is here incremented
        return t;
    }

    /**
     * create lithology record in solution
     * lithology read is of format: <percent> <lithologyIn>
     * @param ws
     * @param sample to add the lithology to
     * @param buff line with format <percent> <lithologyIn>
     */
    void parseAddLithology(SBdb ws, Sample sample, String buff) throws SQLException
    {

        // Parallel arrays: the name at index j maps to the code at index j, and SLST and SLTST
        // share a code.
        String[] lithNames = {"SH", "LS", "SD", "SLT", "SST", "CMT", "MARL", "SLST", "SLTST", "ANHYD"};
        int[] lithCodes = {1055, 1030, 1008, 1005, 1064, 
            1901, 1053, 1058, 1058, 1043};
        // Splits on runs of spaces, on commas or on periods, so "Lithology: 60% SH, 40% LS" gives
        // the tokens "60%", "SH", "40%" and "LS".
        String delimiters = "\\s+|,\\s*|\\.\\s*";
        buff = buff.replaceAll("Lithology:", "").trim();
        String[] tokens = buff.split(delimiters);
        // Tokens are read in percent/name pairs; a token that is not a number is printed, and the
        // loop still moves on by two.
        for (int i = 0; i < tokens.length; i = i + 2)
        {
            try
            {
                int percent = Integer.parseInt(tokens[i].replace("%", "").trim());
                // Zero or negative percentages add nothing.
                if (percent > 0)
                {
                    int lithCode = 0;
                    if (tokens.length > i + 1)
                    {
                        String lithName = tokens[i + 1];
                        for (int j = 0; j < lithNames.length; j++)
                        {
                            if (lithName.equalsIgnoreCase(lithNames[j]))
                            {
                                lithCode = lithCodes[j];
                                break;
                            }
                        }
                        // Names missing from the table are logged and not added.
                        if (lithCode == 0)
                        {
                            LOGGER.log(Level.INFO,"Invalid code for lithology: " + lithName);
                        }
                        else
                        {
                            sample.sampleLithology.add(new SampleLithologyUnit(ws.getLithdesc().getLithology(lithCode), percent));
                            // Data type 22 marks sample lithology.
                            addDataType(22);
                        }
                    }
                }
            }
            catch (NumberFormatException ne)
            {
                System.out.println("Can't parse lithology number string: " + tokens[i]);
            }
        }
    }

    /**
     * parse event and attach to sample and well
     * @param buff with one or more events comma separated
     * @param ws
     * @param well
     * @param sample
     * @throws SQLException, SBException
     */
    private void parseEvents(String buff, SBdb ws, Well well, Sample sample, char discID)
            throws SQLException, SBException
    {
        // Drops one more leading character from the payload, then trims it; an empty result adds
        // no events.
        buff = buff.substring(1).trim();
        if (buff.length() < 1)
        {
            return;
        }
        // Names are split on commas and not trimmed, so "A, B" gives "A" and " B".
        String names[] = buff.split(",");
        for (String name : names)
        {
            // An unknown name creates a new event of the reader's eventType before it is attached.
            SBEvent sbEvent = ws.getSBEvent(name);
            if (sbEvent == null) {
                try {
                    sbEvent = ws.addSBEvent(new SBEvent.Builder().name(name).isGenerate(true).setUpType(eventType, true, null, null));
                } catch (SBPermissionException e) {
                    throw new SBException(e.getMessage());
                }
            }
            // Each name becomes a well event tied to the sample and discipline, and records data
            // type 16.
            WellEvent.Builder eventBuilder = new WellEvent.Builder().sample(sample).event(sbEvent).type(eventType).discID(Discipline.getDisc(discID));
            well.getAddInterp(ws.getInterp(0)).insertEvent(eventBuilder.build(ws));
            addDataType(16);
        }
    }

    /**
     * add comment - sometimes called whilst lines of comments are still being returned (from Buffer buff)
     *  sometimes called after all lines of comments have been processed (from List<String> buff)
     * @param buff
     */
    Biocom addComment(List<String> buff, Well well, Sample sample, Smpdtl smpdtl, Biocom biocom, char discID, String analyAbr)
            throws SQLException, SBException
    {
        // Lines are trimmed and each is followed by a newline; an empty list gives "", and then
        // nothing is stored and null is returned.
        String comment = "";
        for (String s : buff)
        {
            comment = comment + s.trim() + "\n";
        }
        if (StringUtils.isNotEmpty(comment)) {
            if (useBiostratComments)
            {
                // Text is appended to the given comment only if it already belongs to this sample;
                // otherwise a new comment is created under the discipline and the analyst's user
                // id.
                if (biocom != null && biocom.getTopID() == sample.getSampID())
                {
                    biocom.setText(biocom.getText() + "\n" + comment);
                }
                else
                {
                    biocom = new Biocom.Builder(ws, Discipline.getDisc(discID), ws.getAddUserID(analyAbr), sample, comment).build();
                    well.getAddInterp(ws.getInterp(0)).insertBiocom(biocom);
                    addDataType(SBdb.did2comType(discID));
                }
                //check if comments too long
                if (biocom.getText().length() > 1400)
                {
                    biocom.setText(biocom.getText().substring(0, 1400));
                    System.out.println("Biostratigraphic Comments truncated");
                }
            }
            else
            {
                if (smpdtl == null)
                {
                    throw new SBException("Sample record for comment blank in sample: " + (sample != null ? sample.toString() : "") + " Line: " + buff);
                }
                // A newline separates the new text from notes already present.
                if (smpdtl.getNotes() != null && smpdtl.getNotes().length() > 0)
                {
                    smpdtl.appendNote("\n");
                }
                smpdtl.appendNote(comment);
            }
            // Returns the comment that was used or created, or the argument unchanged when the
            // text went to the notes.
            return biocom;
        }
        return null;
    }

    /**
     * add Chronostrat Zones to solution
     *
     * @param hier
     * @throws SQLException, InvalidFieldException, SBException
     */
    private void addChrono(WsWell well, List<ChronoRecord> ages, int hier)
            throws SQLException, InvalidFieldException, SBException
    {
        // The interpretation is fetched before the empty check, so it is looked up even when no
        // zone is added.
        WellInterp wellInterp = well.getAddInterp(ws.getInterp(0));
        if (ages == null || ages.isEmpty())
        {
            return;
        }
        // All zones go into one scheme under hierarchy type 3, named after that type with "
        // (undefined)" and created on first use.
        String unassignedSchemeName = IGDInterval.getIGDName(3)+" (undefined)";
        /* check if unassigned scheme name exists */
        IGDScheme scheme = ws.getIGDScheme(unassignedSchemeName, 3);
        if (scheme == null)
        {         //not
            scheme = ws.addIGDScheme(3, unassignedSchemeName,""); //create and put in solution
        }
        String lastAge = "";
        Sample topSample = null, baseSample = null;
        // Consecutive records merge into one zone. A record whose name is null or equal to the
        // current one (ignoring case) extends the base; a new name closes the current zone and
        // opens another. Names "Miocene", null, "miocene", "Pliocene" on samples S1-S4 give
        // Miocene S1-S3 and Pliocene S4, and unnamed records before the first name belong to no
        // zone.
        for (ChronoRecord rec : ages)
        {
            if (rec.unitName != null && !rec.unitName.equalsIgnoreCase(lastAge))
            {
                if (topSample != null)
                {
                    IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(ws, 3, topSample, baseSample, hier, scheme.getSchID()).
                            uppInf(lastAge);
                    wellInterp.addZone(builder, well);
                    addDataType(10);
                }
                topSample = rec.sample;
                baseSample = rec.sample;
                lastAge = rec.unitName;
            }
            else
            {
                baseSample = rec.sample;
            }
        }
        // Closes the last open zone.
        if (topSample != null)
        {
            IGDIntervalZone.Builder builder = new IGDIntervalZone.Builder(ws, 3, topSample, baseSample, hier, scheme.getSchID()).
                    uppInf(lastAge);
            wellInterp.addZone(builder, well);
            addDataType(10);
        }
    }

    /**
     * Codes are added to the caller's set: 1 for occurrences, 10 for zones, 16 for events, 22 for
     * lithology, plus discipline-derived types.
     */
    void addDataType(int dType)
    {
        if (!dataTypes.contains(dType))
        {
            dataTypes.add(dType);
        }
    }
    
    
    /**
     * build environment indicator scheme from file so it can be used to interpret taxa occurences
     *@return envScheme
    **/
    EnvScheme scanForEnvs(String fileName)
    {
        try 
        {
            // The scheme is created and registered with the workspace only once per reader.
            if (envScheme == null)
            {
                envScheme = new EnvScheme(ws, 1, "BugWare Scheme");
                ws.addEnvScheme(envScheme);
            }
            List<String> envs = new ArrayList<>();
            // A separate full read of the file, closed in the finally block below.
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            try
            {
                String buff = in.readLine();
                buff = buff.replace("\ufeff", "");
                // A first line that does not start with "BUGWARE" throws here and ends in the
                // catch below, which returns null.
                if (!buff.substring(0, 7).equals("BUGWARE"))
                {
                    throw new SBException("Not a BugWare format file");
                }
                while (buff != null)
                {
                    // Collects each distinct ')' payload, in file order, but only from lines whose
                    // very first character is ')'.
                    if (buff.length() > 0 && buff.charAt(0) == ')' && !envs.contains(buff.substring(1).trim()))
                    {
                        envs.add(buff.substring(1).trim());
                    }
                    buff = in.readLine();
                }
            }
            catch (Exception eio)
            {
                JOptionPane.showMessageDialog(null, "Problem reading file: " + eio.getMessage());
                eio.printStackTrace();
                return null;
            }
            finally
            {
                in.close();
            }
            for (String env : envs)
            {
                float insertOrder = 0;
                int numberEnd = 0;
                // The leading digits, spaces and periods form the insert order, so " 2-3 Inner
                // neritic" gives 2.
                while (numberEnd < env.length() && (Character.isDigit(env.charAt(numberEnd)) || Character.isWhitespace(env.charAt(numberEnd)) || env.charAt(numberEnd) == '.'))
                {
                    numberEnd++;
                }
                if (numberEnd > 0)
                {
                    insertOrder = Float.parseFloat(env.substring(0, numberEnd).trim());
                }
                int index;
                // The term starts after the digits, spaces, '-', ',' and '.', so the same line
                // gives "Inner neritic".
                for (index = 0; index < env.length() && (Character.isDigit(env.charAt(index)) || Character.isWhitespace(env.charAt(index)) || env.charAt(index) == '-' || env.charAt(index) == ',' || env.charAt(index) == '.'); index++)
                {
                }
                if (index < env.length())
                {
                    String term = env.substring(index);
                    if (term.toLowerCase().contains("indeterminate"))
                    {
                        //remove "?" and "-" used to indicate indeterminate forminfera in Bugware
                        term = term.replace("?", "");
                        term = term.replace("-", "");
                        term = term.trim();
                    }
                    //find index order from description
                    int termIndex = 1;
                    // A term the scheme already holds is left as it is; only a failed lookup adds
                    // a row.
                    try
                    {
                        termIndex = envScheme.getTermIndex(term);
                    }
                    catch (SBException sbe)
                    {
                        
                        // The new row goes after the last term whose number in its last
                        // parentheses is not above the insert order. With "A (1)" and "B (3)",
                        // order 2 stops at B and gives termIndex 2. Terms without parentheses are
                        // passed over.
                        for (int i = 1; i <= envScheme.getNClasses(); i++)
                        {
                            String t = envScheme.getTerm(i, true);
                            if (t.contains("(") && t.contains(")"))
                            {
                                float termBugwareIndex = Float.parseFloat(t.substring(t.lastIndexOf("(") + 1, t.lastIndexOf(")")));
                                if (insertOrder < termBugwareIndex)
                                {
                                    break;
                                }
                                termIndex = i + 1;
                            }
                        }
                        // Rows are counted from zero here, one less than the term numbers used in
                        // the loop above; the insert order is stored as the row's comment, for
                        // example "2.0".
                        envScheme.insertRow(termIndex-1);
                        envScheme.setTerm(termIndex-1, term);
                        envScheme.setComment(termIndex-1, ""+insertOrder);
                    }
                }
            }
            // The returned scheme is the same object as the envScheme field, now with a row for
            // each new term.
            return envScheme;
        } 
        catch (Exception e) 
        {
            // Any failure here returns null, and the constructor then reads nothing.
            JOptionPane.showMessageDialog(null, "Can't open file for some reason - sorry");
            return null;
        }
    }
}
