/*
 * Keeps categories in a list, where a lookup by mnemonic returns the first match and each added
 * category takes the next ID in sequence.
 */
package com.valdetix.model3.taxon;

import com.valdetix.model3.Discipline;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The genus categories of a workspace, held in memory.
 */
public class CategoryService {

    private final List<Category> categories = new ArrayList<>();

    public Optional<Category> findCategory(String mnemonic) {
        return categories.stream().filter(c -> c.mnemonic().equals(mnemonic)).findFirst();
    }

    public Category addCategory(String mnemonic, Discipline discipline, String name, Color colour) {
        // IDs follow the list size, so with two categories held the next one gets ID 3; a repeated
        // mnemonic is not refused.
        Category category = new Category(categories.size() + 1, mnemonic, discipline, name, colour);
        categories.add(category);
        return category;
    }
}
