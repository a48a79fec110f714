/*
 * Shows one row per team with its name and an add or remove button, letting the user pick teams
 * for a report. The selection is read from SessionStore's report teams when the adapter is built
 * and kept in addedTeams. A click on either button toggles the team in SessionStore and in
 * addedTeams, then setTeamButtons shows whichever button fits the new state. Rows alternate
 * between two background colours.
 */
package us.cytador.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.data.SessionStore;
import app.util.FontHelper;
import us.cytador.R;
import us.cytador.models.HHReportImpactItem;

public class TeamListAdapter extends ArrayAdapter<String> {
    private int layoutResourceId;
    private Context context;
    private HHReportImpactItem[] teamsList;
    /**
     * Maps a team id to a selected flag, and missing ids count as not selected. Clicks update it
     * locally, so row buttons follow it without reading SessionStore again.
     */
    private SparseBooleanArray addedTeams;

    /**
     * Even rows get translucent black with alpha 0x66, and odd rows are fully transparent.
     */
    private int[] bgColors = new int[]{0x66000000,0x00ffffff};

    public TeamListAdapter(Context context, int layoutResourceId, HHReportImpactItem[] allTeams, String[] allTeamStrings)
    {
        // The strings go only to the superclass. Row count and content come from teamsList, so the
        // two arrays are expected to line up by position.
        super(context, layoutResourceId, allTeamStrings);
        teamsList=allTeams;
        this.layoutResourceId=layoutResourceId;
        this.context = context;
        this.addedTeams = SessionStore.instance.getReportTeams(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(layoutResourceId, parent, false);

        if(teamsList[position]!=null) {
            final Integer teamID = teamsList[position].id;
            String teamName = teamsList[position].name;

            TextView teamNameView = (TextView) rowView.findViewById(R.id.teamName);

            if (teamNameView != null)
                teamNameView.setText(teamName);

            final View addTeamBtn = rowView.findViewById(R.id.addTeamBtn);
            final View delTeamBtn = rowView.findViewById(R.id.delTeamBtn);

            FontHelper.uppercaseText(addTeamBtn);
            FontHelper.uppercaseText(delTeamBtn);

            setTeamButtons(teamID, addTeamBtn, delTeamBtn);

            // One listener serves both buttons. It removes the team when selected and adds it
            // otherwise, updating SessionStore first and then the local map, and finally flips the
            // visible button.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addedTeams.get(teamID, false)) {
                        Log.i("HHINFO", teamID + " removed");
                        SessionStore.instance.deleteReportTeam(teamID, context);
                        addedTeams.put(teamID, false);
                    }
                    else {
                        Log.i("HHINFO", teamID + " added");
                        SessionStore.instance.addReportTeam(teamID, context);
                        addedTeams.put(teamID, true);
                    }

                    setTeamButtons(teamID, addTeamBtn, delTeamBtn);
                }
            };

            addTeamBtn.setOnClickListener(onClickListener);
            delTeamBtn.setOnClickListener(onClickListener);
        }

        // Example: position 3 gives 3 % 2 = 1, the transparent colour.
        rowView.setBackgroundColor(bgColors[position % bgColors.length]);

        return rowView;
    }

    /**
     * Exactly one of the two buttons is visible: remove for a selected team, add otherwise.
     */
    private void setTeamButtons(final Integer teamID, final View addTeamBtn, final View delTeamBtn) {
        // set button display
        if (addedTeams.get(teamID, false)) {
            addTeamBtn.setVisibility(View.GONE);
            delTeamBtn.setVisibility(View.VISIBLE);
        }
        else {
            addTeamBtn.setVisibility(View.VISIBLE);
            delTeamBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public int getCount() {
        if (teamsList != null)
            return teamsList.length;
        return 0;
    }
}
