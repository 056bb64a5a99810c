package model3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.valdetix.model3.Discipline;

import util.InvalidFieldException;
import util.SBException;

/** One interpretation of a well: its zones, events, biostratigraphic comments, env zones and comments. */
public class WellInterp {

    private final Well well;
    private final SBdb.Interp interp;
    private final List<IGDIntervalZone> zones = new ArrayList<>();
    private final List<WellEvent> events = new ArrayList<>();
    private final List<Biocom> biocoms = new ArrayList<>();
    private final List<IGDIntervalEnv> envs = new ArrayList<>();
    private final List<Intcom> intcoms = new ArrayList<>();

    public WellInterp(Well well, SBdb.Interp interp) {
        this.well = well;
        this.interp = interp;
    }

    private void checkSample(Sample sample, String what) throws SBException {
        if (sample != null && !well.getSamples().contains(sample)) {
            throw new SBException(what + " sample " + sample + " is not a sample of well " + well.getWellName());
        }
    }

    private void checkWell(Well w, String what) throws SBException {
        if (w != well) {
            throw new SBException(what + " for well " + w.getWellName() + " given to an interpretation of well "
                    + well.getWellName());
        }
    }

    public void insertBiocom(Biocom biocom) throws SBException {
        checkSample(biocom.getTop(), "Biostratigraphic comment");
        biocoms.add(biocom);
    }

    /**
     * Sets the text of the biocom of that discipline on the top sample (the given one when it is
     * that biocom, else the latest such), or inserts one when there is none. A separator that is
     * not null appends the text to the old text after it instead of replacing it.
     */
    public Biocom updateBiocom(Biocom biocom, int wellID, Discipline disc, Sample top, Sample base, String analystAbr,
            String separator, String text) throws InvalidFieldException, SBException {
        if (StringUtils.isBlank(text)) {
            throw new InvalidFieldException("Biostratigraphic comment blank");
        }
        if (wellID != well.getWellID()) {
            throw new SBException("Biostratigraphic comment for well " + wellID + " given to well "
                    + well.getWellName());
        }
        checkSample(top, "Biostratigraphic comment");
        checkSample(base, "Biostratigraphic comment base");
        Biocom found = null;
        if (biocom != null && biocom.getTop() == top && biocom.getDisc() == disc && biocoms.contains(biocom)) {
            found = biocom;
        }
        for (int i = biocoms.size() - 1; i >= 0 && found == null; i--) {
            if (biocoms.get(i).getTop() == top && biocoms.get(i).getDisc() == disc) {
                found = biocoms.get(i);
            }
        }
        if (found == null) {
            found = new Biocom(disc, analystAbr, top, text);
            biocoms.add(found);
        } else {
            found.setText(separator != null && found.getText() != null ? found.getText() + separator + text : text);
        }
        if (base != null) {
            found.setBase(base);
        }
        return found;
    }

    /** Adds the event unless the same event is already recorded at that sample; false when it was. */
    public boolean insertEvent(WellEvent event) throws SBException {
        checkSample(event.getSample(), "Event");
        for (WellEvent e : events) {
            if (e.sameAs(event)) {
                return false;
            }
        }
        return events.add(event);
    }

    public IGDIntervalZone addZone(IGDIntervalZone.Builder builder, Well well)
            throws InvalidFieldException, SBException {
        checkWell(well, "Zone");
        checkSample(builder.getTop(), "Zone top");
        checkSample(builder.getBase(), "Zone base");
        IGDIntervalZone zone = builder.build();
        zones.add(zone);
        return zone;
    }

    /** The live list: removing through its iterator drops the zone from the interpretation. */
    public List<IGDIntervalEnv> getEnvs() {
        return envs;
    }

    public List<Intcom> getIntcoms(int type) {
        return intcoms.stream().filter(c -> c.getType() == type).toList();
    }

    public Intcom addIntcom(Well well, Intcom.Builder builder) throws InvalidFieldException, SBException {
        checkWell(well, "Interpretation comment");
        Intcom intcom = builder.build();
        intcoms.add(intcom);
        return intcom;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(interp != null ? interp.name() + " (" + interp.id() + ")" : "(none)");
        for (var items : List.of(Map.entry("Zone", zones), Map.entry("Event", events), Map.entry("Biocom", biocoms),
                Map.entry("Env zone", envs), Map.entry("Comment", intcoms))) {
            for (Object item : items.getValue()) {
                sb.append("\n    ").append(items.getKey()).append(": ").append(item);
            }
        }
        return sb.toString();
    }
}
