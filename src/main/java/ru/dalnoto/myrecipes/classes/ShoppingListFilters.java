package ru.dalnoto.myrecipes.classes;

/**
 * How Shopping.loadFromDB gives the shopping list: summed by ingredient, or item by item by recipe.
 */
public class ShoppingListFilters {
    /**
     * Shopping.loadFromDB compares only with this value, so any other value lists by recipe.
     */
    public static final int FILTER_BY_INGREDIENTS = 0;
    public static final int FILTER_BY_RECIPES = 1;
}
