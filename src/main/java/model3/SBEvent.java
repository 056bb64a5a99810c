package model3;

import org.apache.commons.lang3.StringUtils;

import com.valdetix.model3.event.EventType;

/** A named biostratigraphic event of the event dictionary. */
public class SBEvent {

    private final String name;
    private final boolean generated, fixedType;
    private final EventType type;
    private final Double age;
    private final String comment;

    private SBEvent(Builder b) {
        this.name = b.name;
        this.generated = b.generated;
        this.type = b.type;
        this.fixedType = b.fixedType;
        this.age = b.age;
        this.comment = b.comment;
    }

    public String getName() {
        return name;
    }

    EventType getType() {
        return type;
    }

    boolean isFixedType() {
        return fixedType;
    }

    public static class Builder {

        private String name, comment;
        /**
         * Builder fields left unset give a non-generated event with no type, age or comment.
         */
        private boolean generated, fixedType;
        private EventType type;
        private Double age;

        public Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** True when the event was made by a reader from a name in a file, not entered in the dictionary. */
        public Builder isGenerate(boolean generated) {
            this.generated = generated;
            return this;
        }

        /**
         * The event's type; fixedType: every well event of this event must have this type. age: the
         * event's age in Ma, comment: a remark (both may be null).
         */
        public Builder setUpType(EventType type, boolean fixedType, Double age, String comment) {
            // All four are set together, so a second call replaces every one of them.
            this.type = type;
            this.fixedType = fixedType;
            this.age = age;
            this.comment = comment;
            return this;
        }

        public SBEvent build() {
            // The name is the event's key in the workspace, so a blank one is refused.
            // IllegalStateException is used because the builder, not an argument, is incomplete.
            if (StringUtils.isBlank(name)) {
                throw new IllegalStateException("Event name blank");
            }
            return new SBEvent(this);
        }
    }
}
