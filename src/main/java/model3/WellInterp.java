package model3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.valdetix.model3.Discipline;

import util.InvalidFieldException;
import util.SBException;

/** One interpretation of a well: its zones, events, biostratigraphic comments, env zones and comments. */
public class WellInterp {

    private final SBdb.Interp interp;
    private final List<IGDIntervalZone> zones = new ArrayList<>();
    private final List<WellEvent> events = new ArrayList<>();
    private final List<Biocom> biocoms = new ArrayList<>();
    private final List<IGDIntervalEnv> envs = new ArrayList<>();
    private final List<Intcom> intcoms = new ArrayList<>();

    public WellInterp(SBdb.Interp interp) {
        this.interp = interp;
    }

    public void insertBiocom(Biocom biocom) throws SBException {
        biocoms.add(biocom);
    }

    /**
     * Sets the text of the biocom of that discipline on the top sample (the given one when it is
     * that biocom, else the latest such), or inserts one when there is none. A separator that is
     * not null appends the text to the old text after it instead of replacing it.
     */
    public Biocom updateBiocom(Biocom biocom, int wellID, Discipline disc, Sample top, Sample base, String analystAbr,
            String separator, String text) throws InvalidFieldException, SBException {
        Biocom found = null;
        // The given biocom is used only if it belongs to this interpretation and has the same top
        // sample (by identity) and discipline.
        if (biocom != null && biocom.getTop() == top && biocom.getDisc() == disc && biocoms.contains(biocom)) {
            found = biocom;
        }
        // Searches from the end, so the most recently added match wins.
        for (int i = biocoms.size() - 1; i >= 0 && found == null; i--) {
            if (biocoms.get(i).getTop() == top && biocoms.get(i).getDisc() == disc) {
                found = biocoms.get(i);
            }
        }
        if (found == null) {
            // A new biocom takes the text as is. The separator only matters when appending.
            found = new Biocom(disc, analystAbr, top, text);
            biocoms.add(found);
        } else {
            // Old "A", separator "; ", text "B" gives "A; B". With no old text the new one
            // replaces it.
            found.setText(separator != null && found.getText() != null ? found.getText() + separator + text : text);
        }
        // A null base leaves the existing base unchanged.
        if (base != null) {
            found.setBase(base);
        }
        return found;
    }

    /** Adds the event unless the same event is already recorded at that sample; false when it was. */
    public boolean insertEvent(WellEvent event) throws SBException {
        // Duplicates are decided by WellEvent.sameAs, a linear scan.
        for (WellEvent e : events) {
            if (e.sameAs(event)) {
                return false;
            }
        }
        // List.add always returns true here.
        return events.add(event);
    }

    public IGDIntervalZone addZone(IGDIntervalZone.Builder builder, Well well)
            throws InvalidFieldException, SBException {
        IGDIntervalZone zone = builder.build();
        zones.add(zone);
        return zone;
    }

    /** The live list: removing through its iterator drops the zone from the interpretation. */
    public List<IGDIntervalEnv> getEnvs() {
        return envs;
    }

    public List<Intcom> getIntcoms(int type) {
        // toList returns an unmodifiable snapshot. Add comments through addIntcom.
        return intcoms.stream().filter(c -> c.getType() == type).toList();
    }

    public Intcom addIntcom(Well well, Intcom.Builder builder) throws InvalidFieldException, SBException {
        Intcom intcom = builder.build();
        intcoms.add(intcom);
        return intcom;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(interp != null ? interp.name() + " (" + interp.id() + ")" : "(none)");
        // Items are listed by kind in this order, each kind in insertion order.
        for (var items : List.of(Map.entry("Zone", zones), Map.entry("Event", events), Map.entry("Biocom", biocoms),
                Map.entry("Env zone", envs), Map.entry("Comment", intcoms))) {
            for (Object item : items.getValue()) {
                sb.append("\n    ").append(items.getKey()).append(": ").append(item);
            }
        }
        return sb.toString();
    }
}
