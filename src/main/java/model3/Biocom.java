/*
 * A biostratigraphic comment by one discipline's analyst on a sample or a run of samples. The
 * Builder turns a user id into the analyst's abbreviation through SBdb.getUser. Package code can
 * set a base sample after construction. toString renders the whole comment on one line.
 */
package model3;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.user.Userdef;

/** A biostratigraphic comment of one discipline on a sample (optionally down to a base sample). */
public class Biocom {

    private final Discipline disc;
    private final String analyst;
    private final Sample top;
    private Sample base;
    private String text;

    Biocom(Discipline disc, String analyst, Sample top, String text) {
        this.disc = disc;
        this.analyst = analyst;
        this.top = top;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTopID() {
        return top.getSampID();
    }

    Sample getTop() {
        return top;
    }

    Discipline getDisc() {
        return disc;
    }

    /**
     * The base may stay null. toString then treats the comment, like one whose base is the top
     * itself, as lying at a single sample.
     */
    void setBase(Sample base) {
        this.base = base;
    }

    @Override
    public String toString() {
        // Line breaks and the spaces around them become " / ". For example, text "  poor\n
        // recovery " shows as "poor / recovery".
        return disc + " " + (base == null || base == top ? "at " + top : top + " to " + base)
                + (analyst != null ? " (" + analyst + ")" : "") + ": "
                + (text == null ? "" : text.strip().replaceAll("\\s*\\R\\s*", " / "));
    }

    public static class Builder {

        private final SBdb db;
        private final Discipline disc;
        private final int userID;
        private final Sample sample;
        private final String text;

        public Builder(SBdb db, Discipline disc, int userID, Sample sample, String text) {
            this.db = db;
            this.disc = disc;
            this.userID = userID;
            this.sample = sample;
            this.text = text;
        }

        public Biocom build() {
            Userdef user = db.getUser(userID);
            // An id unknown to the database still gives a readable analyst, for example "user 7".
            return new Biocom(disc, user != null ? user.getAbr() : "user " + userID, sample, text);
        }
    }
}
