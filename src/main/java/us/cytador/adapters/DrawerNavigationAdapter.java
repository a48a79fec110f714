/*
 * Supplies the rows of the navigation drawer from one ordered list of items, some of which can be
 * inserted or removed at run time. Each optional entry has a visibility flag, and a chain of index
 * helpers derives where each optional entry sits from the flags of the entries above it. Every
 * show/hide method uses the index helpers while the flags still describe the current list, then
 * flips its flag and calls notifyDataSetChanged. getCount, getView and idForPosition all read the
 * private item list, not the base ArrayAdapter's storage.
 */
package us.cytador.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import us.cytador.R;
import us.cytador.activities.BaseActivity;
import us.cytador.utils.FontUtils;

public class DrawerNavigationAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final ArrayList<DrawerNavigationItem> sidebarItems;
    /**
     * These flags must always match which optional items are actually in sidebarItems, since every
     * index helper computes positions from them.
     */
    private boolean showingTeamImpacts;
    private boolean showingFormsAndSurveys;
    private boolean showingRequestVTO;
    private String requestVTOTitle = "";
    private boolean showingAddPastCommitment;


    public DrawerNavigationAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        sidebarItems = new ArrayList<>();
        // Default order is home 0, opps 1, commits 2, stats 3, impact 4, addpast 5, tutorial 6,
        // about 7, settings 8, privacy 9, logout 10.
        sidebarItems.add(new DrawerNavigationItem("home", DrawerNavigationItem.typeNav, context.getResources().getString(R.string.sidebar_home),R.drawable.ico_home_wht));
        sidebarItems.add(new DrawerNavigationItem("opps", DrawerNavigationItem.typeNav, context.getResources().getString(R.string.sidebar_opps),R.drawable.opportunities_btn));
        sidebarItems.add(new DrawerNavigationItem("commits", DrawerNavigationItem.typeNav, context.getResources().getString(R.string.sidebar_commits),R.drawable.commitments_btn));
        sidebarItems.add(new DrawerNavigationItem("stats", DrawerNavigationItem.typeNav, context.getResources().getString(R.string.sidebar_stats),R.drawable.goalsstats_btn));
        sidebarItems.add(new DrawerNavigationItem("impact", DrawerNavigationItem.typeNav, context.getResources().getString(R.string.sidebar_impact),R.drawable.impact_btn));
        sidebarItems.add(new DrawerNavigationItem("addpast", DrawerNavigationItem.typeNav, context.getResources().getString(R.string.sidebar_addpast), R.drawable.addopps_btn));

        // Forms & Surveys is hidden by default
        sidebarItems.add(new DrawerNavigationItem("tutorial", DrawerNavigationItem.typeSubnav, context.getResources().getString(R.string.sidebar_tutorial), 0));
        sidebarItems.add(new DrawerNavigationItem("about", DrawerNavigationItem.typeSubnav, context.getResources().getString(R.string.sidebar_about),0));
        sidebarItems.add(new DrawerNavigationItem("settings", DrawerNavigationItem.typeSubnav, context.getResources().getString(R.string.sidebar_settings),0));
        sidebarItems.add(new DrawerNavigationItem("privacy", DrawerNavigationItem.typeSubnav, context.getResources().getString(R.string.sidebar_privacy),0));
        sidebarItems.add(new DrawerNavigationItem("logout", DrawerNavigationItem.typeSubnav, context.getResources().getString(R.string.sidebar_logout),0));
        showingFormsAndSurveys = false;
        // Team Impacts is shown by default
        showingTeamImpacts = true;
        // Request VTO is hidden by default
        showingRequestVTO = false;
        // Add Past Commitment is shown by default
        showingAddPastCommitment = true;
    }

    /**
     * Surveys are inserted at fixed position 3, directly before stats.
     */
    private int surveysIndex() {
        return 3;
    }

    /**
     * With surveys hidden, team impacts sits at 4; with surveys shown, every later entry moves
     * down one, so it sits at 5.
     */
    private int teamImpactsIndex() {
        if (showingFormsAndSurveys){
            return surveysIndex()+2;
        }
        return surveysIndex()+1;
    }

    /**
     * Request VTO goes straight after team impacts, or takes its slot when team impacts is hidden.
     */
    private int requestVTOIndex() {
        if (showingTeamImpacts){
            return teamImpactsIndex() + 1;
        }
        return teamImpactsIndex();
    }

    private int addPastIndex() {
        if (showingRequestVTO){
            return requestVTOIndex() + 1;
        }
        return requestVTOIndex();
    }

    /**
     * The +2 steps over add-past and tutorial. With the defaults, addPastIndex is 5 and this
     * returns 7, the position of about in the initial list.
     */
    private int aboutIndex() {
        if (showingAddPastCommitment){
            return addPastIndex() + 2;
        }
        return addPastIndex() + 1;
    }

    public void showTeamImpacts() {
        if (showingTeamImpacts) return;
        // The index is computed while showingTeamImpacts is still false, which is the position the
        // new item should occupy.
        sidebarItems.add(teamImpactsIndex(),
                new DrawerNavigationItem("impact",
                        DrawerNavigationItem.typeNav,
                        context.getResources().getString(R.string.sidebar_impact),
                        R.drawable.impact_btn));
        showingTeamImpacts = true;
        notifyDataSetChanged();
    }

    public void hideTeamImpacts() {
        if (!showingTeamImpacts) return;
        // teamImpactsIndex does not depend on showingTeamImpacts, so it still points at the item
        // being removed.
        sidebarItems.remove(teamImpactsIndex());
        showingTeamImpacts = false;
        notifyDataSetChanged();
    }

    public void showFormsAndSurveys() {
        if (showingFormsAndSurveys) return;
        sidebarItems.add(surveysIndex(),
                new DrawerNavigationItem("surveys",
                        DrawerNavigationItem.typeNav,
                        context.getResources().getString(R.string.sidebar_surveys),
                        R.drawable.ic_assignment_white_24dp));
        showingFormsAndSurveys = true;
        notifyDataSetChanged();
    }

    public void hideFormsAndSurveys() {
        if (!showingFormsAndSurveys) return;
        sidebarItems.remove(surveysIndex());
        showingFormsAndSurveys = false;
        notifyDataSetChanged();
    }

    public void showRequestVTO() {
        if (showingRequestVTO) return;
        // The title comes from the last value stored by updateRequestVTOTitle, so setting the
        // title before showing the item takes effect.
        sidebarItems.add(requestVTOIndex(),
                new DrawerNavigationItem("requestvto",
                        DrawerNavigationItem.typeNav,
                        requestVTOTitle,
                        R.drawable.addopps_btn));
        showingRequestVTO = true;
        notifyDataSetChanged();
    }

    public void hideRequestVTO() {
        if (!showingRequestVTO) return;
        sidebarItems.remove(requestVTOIndex());
        showingRequestVTO = false;
        notifyDataSetChanged();
    }

    /**
     * The title is stored even when the item is hidden, so a later showRequestVTO picks it up.
     */
    public void updateRequestVTOTitle(String title) {
        this.requestVTOTitle = title;
        if (!showingRequestVTO) return;
        // The existing item is edited in place; its id, type and icon stay unchanged.
        DrawerNavigationItem dni = sidebarItems.get(requestVTOIndex());
        dni.title = title;
        sidebarItems.set(requestVTOIndex(), dni);
        notifyDataSetChanged();
    }

    public void showAddPastCommitment() {
        if (showingAddPastCommitment) return;
        sidebarItems.add(addPastIndex(),
                new DrawerNavigationItem("addpast",
                        DrawerNavigationItem.typeNav,
                        context.getResources().getString(R.string.sidebar_addpast),
                        R.drawable.addopps_btn));
        showingAddPastCommitment = true;
        notifyDataSetChanged();
    }

    public void hideAddPastCommitment() {
        if (!showingAddPastCommitment) return;
        sidebarItems.remove(addPastIndex());
        showingAddPastCommitment = false;
        notifyDataSetChanged();
    }

    /**
     * There is no visibility check here, because about is always present; its position moves with
     * the optional items above it.
     */
    public void updateAboutTitle(String title) {
        DrawerNavigationItem dni = sidebarItems.get(aboutIndex());
        dni.title = title;
        sidebarItems.set(aboutIndex(), dni);
        notifyDataSetChanged();
    }

    /**
     * An out-of-range position makes sidebarItems.get throw; an empty string is returned only for
     * a null entry.
     */
    public String idForPosition(int position){
        DrawerNavigationItem dni = sidebarItems.get(position);
        if (dni != null) return dni.id;
        return "";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The context must be an Activity here, and a BaseActivity for the font call below, or
        // these casts fail.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        DrawerNavigationItem dni = sidebarItems.get(position);

        View vi;
        // Each call inflates a new row and does not reuse convertView; blank-type or null items
        // get a layout with no text.
        if(dni == null || dni.type == DrawerNavigationItem.typeBlank){
            vi = inflater.inflate(R.layout.list_item_drawer_blank, parent, false);
        } else{
            // Only nav-type items show an icon; subnav items are built with icon 0 and use a
            // layout whose icon is not set.
            if (dni.type == DrawerNavigationItem.typeNav) {
                vi = inflater.inflate(R.layout.list_item_drawer_navigation, parent, false);
                ((ImageView) vi.findViewById(R.id.navIcon)).setImageResource(dni.icon);
            } else {
                vi = inflater.inflate(R.layout.list_item_drawer_subnavigation, parent, false);
            }

            TextView navTextView = (TextView)vi.findViewById(R.id.navText);
            if (navTextView != null) {
                navTextView.setText(dni.title);
                FontUtils.setSingleCustomFont((BaseActivity)context, "fonts/Roboto-Regular.ttf", navTextView, "roboto");
            }
        }

        return vi;
    }

    @Override
    public int getCount() {
        return sidebarItems.size();
    }
}
