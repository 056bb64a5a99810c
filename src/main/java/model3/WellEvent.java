package model3;

import java.util.Objects;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.event.EventType;

import util.SBException;

/** An event of the dictionary recorded at a sample of a well by one discipline. */
public class WellEvent {

    private final Sample sample;
    private final SBEvent event;
    private final EventType type;
    private final Discipline disc;

    private WellEvent(Sample sample, SBEvent event, EventType type, Discipline disc) {
        this.sample = sample;
        this.event = event;
        this.type = type;
        this.disc = disc;
    }

    /** Same event name, type and discipline at the same sample. */
    boolean sameAs(WellEvent e) {
        // Sample is compared by identity. Events match by name, so two SBEvent objects with one
        // name count as the same.
        return sample == e.sample && event.getName().equals(e.event.getName()) && type == e.type && disc == e.disc;
    }

    @Override
    public String toString() {
        return event.getName() + (type != null ? " " + type : "") + " " + disc + " at " + sample;
    }

    public static class Builder {

        private Sample sample;
        private SBEvent event;
        private EventType type;
        private Discipline disc;

        public Builder() {
        }

        public Builder sample(Sample sample) {
            this.sample = sample;
            return this;
        }

        public Builder event(SBEvent event) {
            this.event = event;
            return this;
        }

        public Builder type(EventType type) {
            this.type = type;
            return this;
        }

        public Builder discID(Discipline disc) {
            this.disc = disc;
            return this;
        }

        /** The event must be one of db's; with no type of its own the well event takes the event's type. */
        public WellEvent build(SBdb db) throws SBException {
            // Type is optional. Sample, event and discipline are not.
            if (sample == null || event == null || disc == null) {
                throw new SBException("Well event needs a sample, an event and a discipline");
            }
            // An explicit type overrides the event's own, except for fixed-type events below.
            EventType t = type != null ? type : event.getType();
            // Objects.equals lets a null event type match a null type.
            if (event.isFixedType() && !Objects.equals(t, event.getType())) {
                throw new SBException("Event " + event.getName() + " is of type " + event.getType() + ", not " + t);
            }
            return new WellEvent(sample, event, t, disc);
        }
    }
}
