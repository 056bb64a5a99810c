package com.valdetix.model3.taxon;

/**
 * A genus, the first word of its taxa's names, with the category it belongs to.
 */
public class Genus {

    private final int genID;
    private final String name;
    /**
     * Not final: a genus can be moved to another category after creation.
     */
    private Category category;

    public Genus(int genID, String name, Category category) {
        this.genID = genID;
        this.name = name;
        // Goes through the setter, so a null category passed here also becomes
        // Category.UNASSIGNED.
        setCategory(category);
    }

    public int getGenID() {
        return genID;
    }

    public String getName() {
        return name;
    }

    /** Never null: Category.UNASSIGNED until one is set. */
    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category == null ? Category.UNASSIGNED : category;
    }
}
