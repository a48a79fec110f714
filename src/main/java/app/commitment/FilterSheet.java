/*
 * Lets the user narrow a list of opportunities by institution, category and organization, plus an
 * optional search-match toggle, inside a bottom sheet. setOpportunities is the entry point and
 * must run first: it stores the opportunities, builds one sorted option list per facet, fills the
 * selected-id sets from the current filters, adds a section of checkbox rows per facet and shows
 * the sheet. Checkbox, ALL and ONLY clicks edit the shared selected-id sets and call updateCounts,
 * which recomputes the per-option counts and the button total. The Show button passes each set
 * that actually narrows its facet to the activity through applyFilters.
 */
package app.commitment;

import app.data.SessionStore;

import android.content.res.ColorStateList;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import us.cytador.R;
import us.cytador.activities.FindOpportunitiesActivity;
import us.cytador.models.Category;
import us.cytador.models.Institution;
import us.cytador.models.Opportunity;
import us.cytador.models.Organization;
import us.cytador.models.UserProfile;

public class FilterSheet extends SheetDialog {

    /**
     * Typed as the search activity so that clearFilters and applyFilters can be called on it when
     * the sheet closes.
     */
    FindOpportunitiesActivity findActivity;

    /**
     * One option list per section, each sorted by label then id; searchOptions is filled only when
     * a search leaves out at least one opportunity.
     */
    FilterOption[]  searchOptions;
    FilterOption[]  categoryOptions;
    FilterOption[]  institutionOptions;
    FilterOption[]  organizationOptions;

    /**
     * Raw sets of Integer ids for the checked options in each facet. The section listeners share
     * them by reference. An id missing from a set keeps opportunities carrying that id out of the
     * counts.
     */
    HashSet selectedCategoryIds;
    HashSet selectedInstitutionIds;
    HashSet selectedOrganizationIds;
    /**
     * The option whose ONLY link is showing, or null; at most one is visible at a time.
     */
    FilterOption onlyOption;

    /**
     * The full input list; matchingOpportunities is the subset accepted by hasMatches, or the same
     * array when there is no search text.
     */
    Opportunity[] allOpportunities;
    Opportunity[] matchingOpportunities;

    /**
     * True only when the institution section was built on the last setOpportunities call; when
     * false, institution ids are ignored in every count.
     */
    boolean hasInstitutionFilter;
    /**
     * When true, counts use matchingOpportunities instead of allOpportunities; it starts true for
     * a non-empty search and then follows the search checkbox.
     */
    boolean matchesOnly;
    String searchText;

    /**
     * Kept mutually exclusive with onlyOption, so an ALL link and an ONLY link are never shown
     * together.
     */
    LinearLayout expandedRow; // determines visibility of the ALL link

    /**
     * Created on the first setOpportunities call and reused after that; its label carries the live
     * total from updateCounts.
     */
    Button showButton;
    TextView showAllButton;

    public FilterSheet(@NonNull FindOpportunitiesActivity activity) {
        super(activity);

        findActivity = activity;

        setHeaderText("Filter Opportunities");
    }

    /**
     * Collects one option per distinct category id, keeping the first name and color seen, and
     * skips opportunities with no category. Example: category ids 4, 2, 4 give two options, which
     * are then sorted by label.
     */
    private FilterOption[] buildCategoryOptions() {
        HashMap<Integer, FilterOption> hash = new HashMap<>(0);
        FilterOption option;
        for (Opportunity opp: allOpportunities) {
            if (opp.category != null) {
                if (hash.get(opp.category.id) == null) {
                    option = new FilterOption(opp.category.id, opp.category.name, opp.category.color);
                    hash.put(opp.category.id, option);
                }
            }
        }
        FilterOption options[] = hash.values().toArray(new FilterOption[0]);
        Arrays.sort(options);
        return options;
    }

    /**
     * Returns allOpportunities itself when there is no search text. Otherwise it returns a new
     * array holding the items whose hasMatches accepts the text.
     */
    private Opportunity[] filterBySearch() {
        if (searchText == null || searchText.isEmpty()) {
            return allOpportunities;
        }

        ArrayList<Opportunity> items = new ArrayList<>();
        for (Opportunity item: allOpportunities) {
            if (item.hasMatches(searchText)) {
                items.add(item);
            }
        }
        return items.toArray(new Opportunity[0]);
    }

    /**
     * Builds institution options only when the profile has two or more valid institutions. With no
     * profile, or fewer institutions, it returns an empty array, and setOpportunities then skips
     * the section. The name and color come from the profile's institution, and an institution is
     * listed only if some opportunity references it. Example: profile institutions 1, 2 and 3 with
     * opportunities referencing 2 and 9 give just institution 2.
     */
    private FilterOption[] buildInstitutionOptions() {
        UserProfile profile = SessionStore.instance.getProfile();
        Institution[] institutions = profile == null? new Institution[0]: profile.getValidInstitutions();
        if (institutions.length < 2) {
            return new FilterOption[0];
        }

        HashMap<Integer, FilterOption> active = new HashMap<>(institutions.length);
        for (Institution i : institutions) {
            active.put(i.id, new FilterOption(i.id, i.name, i.bgcolor));
        }

        HashMap<Integer, FilterOption> hash = new HashMap<>(0);
        FilterOption option;
        for (Opportunity opp: allOpportunities) {
            // The hash check skips ids already added, so a repeated institution is looked up only
            // once.
            if (opp.institution != null && hash.get(opp.institution.id) == null) {
                option = active.get(opp.institution.id);
                if (option != null) {
                    hash.put(option.id, option);
                }
            }
        }

        FilterOption options[] = hash.values().toArray(new FilterOption[0]);
        Arrays.sort(options);
        return options;
    }

    /**
     * Inflates a header row and then one row per option into the same container, so the option
     * rows are siblings of the header, not its children. The SEARCH section gets no header click,
     * no ALL link and no ONLY links, and its checkbox toggles matchesOnly instead of editing a
     * set. Each row view is stored on its option so that selectOnly, selectAll and
     * applyOptionColor can find it later.
     */
    private void addSection(final String name, final FilterOption[] options, final HashSet selected, ViewGroup container) {
        final boolean isSearch = name.equals("SEARCH");

        final LinearLayout section = (LinearLayout) getLayoutInflater().inflate(R.layout.filter_sheet_section_row, container, false);
        container.addView(section);
        TextView sectionLabel = section.findViewById(R.id.filterSectionName);
        sectionLabel.setText(name);

        // Tapping a facet name shows that section's ALL link and hides any ONLY link.
        if (!isSearch) {
            sectionLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setExpandedRow(section);
                }
            });
            TextView allLink = section.findViewById(R.id.filterAll);
            allLink.setText(Html.fromHtml("<u>ALL</u>"));
            allLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAll(options, selected);
                }
            });
        }

        for (final FilterOption option : options) {
            LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.filter_sheet_option_row, container, false);
            option.rowView = row;
            container.addView(row);

            final CheckBox checkbox = row.findViewById(R.id.filterActive);
            // This runs before the listener is attached, so the initial state does not trigger
            // updateCounts.
            checkbox.setChecked(selected.contains(option.id));

            // Fires both for taps and for setChecked calls that change the state, so selectOnly
            // and selectAll also pass through here.
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isSearch) {
                        matchesOnly = isChecked;
                    } else {
                        if (isChecked) {
                            selected.add(option.id);
                        } else {
                            selected.remove(option.id);
                        }

                        // Checking or unchecking a facet option shows that option's ONLY link.
                        setHighlightedOption(option);
                    }
                    updateCounts();
                }
            });

            if (!isSearch) {
                TextView only = row.findViewById(R.id.filterOnly);
                only.setText(Html.fromHtml("<u>ONLY</u>"));
                only.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectOnly(option, options, selected);
                        setExpandedRow(section);
                    }
                });
            }

            TextView label = row.findViewById(R.id.filterValue);
            label.setText(option.label);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling runs the checkbox listener above; the extra call keeps the ONLY
                    // link on this option.
                    checkbox.toggle();
                    if (!isSearch) setHighlightedOption(option);
                }
            });
        }
    }

    /**
     * Removes each selected id before unchecking its box, so the listener's own remove does
     * nothing, and then checks the chosen option. Example: with 1, 2 and 3 selected and 2 chosen,
     * all three are removed and unchecked, then 2 is added back and rechecked, which leaves the
     * set as {2}.
     */
    private void selectOnly(FilterOption chosen, FilterOption options[], HashSet selectedIds) {
        for (final FilterOption option : options) {
            if (selectedIds.contains(option.id)) {
                selectedIds.remove(option.id);
                CheckBox check = option.rowView.findViewById(R.id.filterActive);
                check.setChecked(false);
            }
        }

        selectedIds.add(chosen.id);
        CheckBox check = chosen.rowView.findViewById(R.id.filterActive);
        check.setChecked(true);

        updateCounts();

        // Hides the ONLY link that the listener calls just showed; the ONLY click handler then
        // shows the section's ALL link.
        setHighlightedOption(null);
    }

    /**
     * Adds and checks only options that are not yet selected, so boxes that are already checked do
     * not fire their listener. It ends with neither an ONLY link nor an ALL link showing.
     */
    private void selectAll(FilterOption options[], HashSet selectedIds) {
        for (final FilterOption option : options) {
            if (!selectedIds.contains(option.id)) {
                selectedIds.add(option.id);
                CheckBox check = (CheckBox) option.rowView.findViewById(R.id.filterActive);
                check.setChecked(true);
            }
        }

        updateCounts();

        setHighlightedOption(null);

        setExpandedRow(null);
    }

    /**
     * Uses the same deduplication by id as categories and keeps the first name seen; organizations
     * get an empty color string.
     */
    private FilterOption[] buildOrganizationOptions() {
        HashMap<Integer, FilterOption> hash = new HashMap<>(0);
        FilterOption option;
        for (Opportunity opp: allOpportunities) {
            if (opp.organization != null) {
                if (hash.get(opp.organization.id) == null) {
                    option = new FilterOption(opp.organization.id, opp.organization.name, "");
                    hash.put(opp.organization.id, option);
                }
            }
        }
        FilterOption[] options = hash.values().toArray(new FilterOption[0]);
        Arrays.sort(options);
        return options;
    }

    /**
     * Passes only the inverse of matchesOnly to the activity, with no facet selections, and then
     * closes.
     */
    private void clearAndClose() {
        findActivity.clearFilters(!matchesOnly);
        dismiss();
    }

    /**
     * A facet goes into the map only when its set is non-empty and smaller than its option list.
     * Example: 2 of 5 categories checked sends categories, while 5 of 5 or 0 of 5 sends nothing
     * for that facet. The sets are passed by reference.
     */
    private void applyFilters() {
        HashMap filters = new HashMap();
        if (!selectedInstitutionIds.isEmpty() && selectedInstitutionIds.size() != institutionOptions.length) {
            filters.put("institutions", selectedInstitutionIds);
        }
        if (!selectedCategoryIds.isEmpty() && selectedCategoryIds.size() != categoryOptions.length) {
            filters.put("categories", selectedCategoryIds);
        }
        if (!selectedOrganizationIds.isEmpty() && selectedOrganizationIds.size() != organizationOptions.length) {
            filters.put("organizations", selectedOrganizationIds);
        }

        findActivity.applyFilters(filters, !matchesOnly);

        dismiss();
    }

    /**
     * One selectable row: its id and label, a color (empty for organizations and search), the
     * count last set by updateCounts, and the row view set by addSection. Options sort by label
     * and then by id, so equal names still come out in a fixed order.
     */
    static class FilterOption implements Comparable {
        Integer id;
        Integer count;
        String label;
        String bgColor;

        public FilterOption(Integer id, String label, String bgColor) {
            this.id = id;
            this.label = label;
            this.bgColor = bgColor;
        }

        LinearLayout rowView;

        public int compareLabelThenId(FilterOption o) {
            int diff = label.compareTo(o.label);
            if (diff == 0) { diff = id.compareTo(o.id); }
            return diff;

        }

        @Override
        public int compareTo(Object obj) {
            return compareLabelThenId((FilterOption) obj);
        }
    }

    /**
     * Moves the visible ALL link to the given section, or hides it when the row is null. A
     * non-null row also hides the ONLY link. The two methods call each other only with null, which
     * returns right after hiding, so the calls do not loop.
     */
    private void setExpandedRow(LinearLayout row) {
        if (expandedRow != null) {
            expandedRow.findViewById(R.id.filterAll).setVisibility(View.GONE);
        }
        expandedRow = row;
        if (expandedRow == null) {
            return;
        }

        expandedRow.findViewById(R.id.filterAll).setVisibility(View.VISIBLE);

        setHighlightedOption(null);
    }

    /**
     * Works like setExpandedRow but for ONLY links: it shows the link on the given option's row
     * and hides any ALL link.
     */
    private void setHighlightedOption(FilterOption option) {
        if (onlyOption != null) {
            onlyOption.rowView.findViewById(R.id.filterOnly).setVisibility(View.GONE);
        }
        onlyOption = option;
        if (onlyOption == null) {
            return;
        }

        onlyOption.rowView.findViewById(R.id.filterOnly).setVisibility(View.VISIBLE);

        setExpandedRow(null);
    }

    /**
     * Skips options whose row was never built. A zero count gets darkgrey and any other count gets
     * lightgrey; the color goes to the count text, the label and the checkbox tint, and the count
     * is written as a plain integer.
     */
    private void applyOptionColor(FilterOption option) {
        if (option.rowView == null) {
            return;
        }

        int color = getContext().getResources().getColor(option.count == 0 ? R.color.darkgrey : R.color.lightgrey);

        TextView countView = option.rowView.findViewById(R.id.filterCount);
        if (countView != null) {
            countView.setText(String.format(Locale.US, "%d", option.count));
            countView.setTextColor(color);
        }
        TextView valueView = option.rowView.findViewById(R.id.filterValue);
        if (valueView != null) {
            valueView.setTextColor(color);
        }
        CheckBox activeBox = option.rowView.findViewById(R.id.filterActive);
        if (activeBox != null) {
            activeBox.setButtonTintList(ColorStateList.valueOf(color));
        }
    }

    /**
     * Does nothing for an empty list, and the sheet is then not shown. A facet key that is missing
     * or empty in currentFilters counts as all options selected. The scroll content is rebuilt on
     * every call, while the Show and Show All buttons are created only once.
     */
    public void setOpportunities(Opportunity opportunities[], HashMap currentFilters, String searchText) {
        if (opportunities.length == 0) {
            return;
        }

        allOpportunities = opportunities;

        this.searchText = searchText;
        // Starts in match-only mode whenever there is search text.
        this.matchesOnly = !searchText.isEmpty();

        matchingOpportunities = filterBySearch();

        institutionOptions = buildInstitutionOptions();
        categoryOptions = buildCategoryOptions();
        organizationOptions = buildOrganizationOptions();

        // apply selections
        selectedInstitutionIds = (HashSet) currentFilters.get("institutions");
        // A missing or empty saved set is replaced with every option id, so the boxes start all
        // checked.
        if (selectedInstitutionIds == null || selectedInstitutionIds.isEmpty()) {
            selectedInstitutionIds = new HashSet(0);
            for (FilterOption o: institutionOptions) {
                selectedInstitutionIds.add(o.id);
            }
        }

        selectedCategoryIds = (HashSet) currentFilters.get("categories");
        if (selectedCategoryIds == null || selectedCategoryIds.isEmpty()) {
            selectedCategoryIds = new HashSet(0);
            for (FilterOption o: categoryOptions) {
                selectedCategoryIds.add(o.id);
            }
        }

        selectedOrganizationIds = (HashSet) currentFilters.get("organizations");
        if (selectedOrganizationIds == null || selectedOrganizationIds.isEmpty()) {
            selectedOrganizationIds = new HashSet(0);
            for (FilterOption o: organizationOptions) {
                selectedOrganizationIds.add(o.id);
            }

        }

        // The footer button from the base class closes the sheet without applying anything.
        setButtonText("Cancel");

        NestedScrollView scroller = contentLayout.findViewById(R.id.sheetContent);
        scroller.removeAllViews();
        LinearLayout content = (LinearLayout) getLayoutInflater().inflate(R.layout.filter_sheet_section_container, scroller, false);
        scroller.addView(content);

        // The search section appears only when the search hid something. Example: 10 opportunities
        // with 7 matches give omittedCount 3, and the row shows "omits 3" where a count would go.
        int omittedCount = allOpportunities.length - matchingOpportunities.length;
        if (!this.searchText.isEmpty() && omittedCount > 0) {
            searchOptions = new FilterOption[1];
            searchOptions[0] = new FilterOption(0, this.searchText, "");
            // The search listener never reads this set; it is passed only because addSection
            // requires one.
            HashSet searchIds = new HashSet(0);
            addSection("SEARCH", searchOptions, searchIds, content);

            TextView value = searchOptions[0].rowView.findViewById(R.id.filterCount);
            value.setText("omits " + Integer.toString(omittedCount));

            CheckBox box = searchOptions[0].rowView.findViewById(R.id.filterActive);
            // The box started unchecked and matchesOnly is true here, so this fires the listener
            // and its updateCounts call.
            box.setChecked(matchesOnly);
        }

        // Reset before the sections are built, because the institution section may be skipped on
        // this call.
        hasInstitutionFilter = false;
        if (institutionOptions.length > 0) {
            addSection("INSTITUTIONS", institutionOptions, selectedInstitutionIds, content);
            hasInstitutionFilter = true;
        }
        addSection("CATEGORIES", categoryOptions, selectedCategoryIds, content);
        addSection("ORGANIZATIONS", organizationOptions, selectedOrganizationIds, content);

        // The buttons sit in contentLayout outside the scroll view, so clearing the scroller on
        // later calls leaves them in place.
        if (showButton == null) {
            int color = SessionStore.instance.getBrandColor(activity);

            showButton = (Button) getLayoutInflater().inflate(R.layout.filter_sheet_show_button, contentLayout, false);
            showButton.setBackgroundColor(color);
            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyFilters();
                }
            });
            contentLayout.addView(showButton);

            color = SessionStore.instance.getContrastColor(activity);
            showAllButton = (TextView) getLayoutInflater().inflate(R.layout.filter_sheet_show_all, contentLayout, false);
            showAllButton.setTextColor(color);
            showAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearAndClose();
                }
            });
            contentLayout.addView(showAllButton);
        }
        // Show All is offered only when some filter was already in effect.
        showAllButton.setVisibility(currentFilters.isEmpty()? View.GONE : View.VISIBLE);

        updateCounts();

        super.show();
    }

    /**
     * Computes faceted counts: each section's options count the opportunities that pass the other
     * sections' selections while ignoring their own, so an unchecked option still shows its count.
     * A missing field never excludes an opportunity. Example: an opportunity in category 4 from
     * organization 7 counts toward category 4 only if 7 is selected, and toward organization 7
     * only if 4 is selected.
     */
    public void updateCounts() {
        // update matches
        Opportunity[] testOpportunities = matchesOnly? matchingOpportunities : allOpportunities;

        // institutions
        if (hasInstitutionFilter) {
            HashMap<Integer, FilterOption> matches = new HashMap<>(institutionOptions.length);
            FilterOption counter = null;
            for (FilterOption option : institutionOptions) {
                option.count = 0;
                matches.put(option.id, option);
            }
            for (Opportunity opp : testOpportunities) {
                if (opp.category != null && !selectedCategoryIds.contains(opp.category.id)) { continue; }
                if (opp.organization != null && !selectedOrganizationIds.contains(opp.organization.id)) { continue; }

                if (opp.institution != null) {
                    counter = matches.get(opp.institution.id);
                    // Institution ids that are not among the options are not counted.
                    if (counter != null) { counter.count = counter.count + 1; }
                }
            }
            for (FilterOption option: institutionOptions) {
                applyOptionColor(option);
            }
        }

        // categories
        HashMap<Integer, FilterOption> matches = new HashMap<>(categoryOptions.length);
        FilterOption counter = null;
        for (FilterOption option: categoryOptions) {
            option.count = 0;
            matches.put(option.id, option);
        }
        for (Opportunity opp: testOpportunities) {
            // Institution selections apply only when that section exists.
            if (hasInstitutionFilter && opp.institution != null && !selectedInstitutionIds.contains(opp.institution.id)) { continue; }
            if (opp.organization != null && !selectedOrganizationIds.contains(opp.organization.id)) { continue; }

            if (opp.category != null) {
                counter = matches.get(opp.category.id);
                if (counter != null) { counter.count = counter.count + 1; }
            }
        }
        for (FilterOption option: categoryOptions) {
            applyOptionColor(option);
        }

        // organizations
        matches = new HashMap<>(organizationOptions.length);
        counter = null;
        for (FilterOption option: organizationOptions) {
            option.count = 0;
            matches.put(option.id, option);
        }
        for (Opportunity opp: testOpportunities) {
            if (hasInstitutionFilter && opp.institution != null && !selectedInstitutionIds.contains(opp.institution.id)) { continue; }
            if (opp.category != null && !selectedCategoryIds.contains(opp.category.id)) { continue; }

            if (opp.organization != null) {
                counter = matches.get(opp.organization.id);
                if (counter != null) { counter.count = counter.count + 1; }
            }
        }
        for (FilterOption option : organizationOptions) {
            applyOptionColor(option);
        }

        // The total requires an opportunity to pass all three facets; a total of 1 reads "Show 1
        // Opportunity" and a total of 3 reads "Show 3 Opportunities".
        int count = 0;
        for (Opportunity opp : testOpportunities) {
            if (hasInstitutionFilter && opp.institution != null && !selectedInstitutionIds.contains(opp.institution.id)) { continue; }
            if (opp.category != null && !selectedCategoryIds.contains(opp.category.id)) { continue; }
            if (opp.organization != null && !selectedOrganizationIds.contains(opp.organization.id)) { continue; }

            count++;
        }
        // On the first setOpportunities call the button does not exist yet when the search box
        // fires, so that earlier count skips the label.
        if (showButton != null) {
            showButton.setText(String.format(Locale.US, "Show %d Opportunit%s", count, (count == 1 ? "y" : "ies")));
        }
    }
}
