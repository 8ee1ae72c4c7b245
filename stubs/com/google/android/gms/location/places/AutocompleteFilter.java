/*
 * Stand-in for com.google.android.gms.location.places.AutocompleteFilter (Google Places API for
 * Android, not served here): the kind of place a search is narrowed to.
 */
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private final int typeFilter;

    private AutocompleteFilter(int typeFilter) {
        this.typeFilter = typeFilter;
    }

    public int getTypeFilter() {
        return typeFilter;
    }

    public static final class Builder {
        private int typeFilter;

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(typeFilter);
        }
    }
}
